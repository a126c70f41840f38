// Stand-in for DataDroid's Request (the library is served by no registry): a request type and its
// named parameters, travelling to the RequestService inside an Intent. Two requests are equal when
// type, parameters and cache flag are, so a RequestManager finds a request again from a copy.
package com.foxykeep.datadroid.requestmanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class Request implements Parcelable {

    private final int mRequestType;
    private boolean mMemoryCacheEnabled;
    private final Bundle mParams = new Bundle();

    public Request(int requestType) {
        mRequestType = requestType;
    }

    public int getRequestType() {
        return mRequestType;
    }

    public void setMemoryCacheEnabled(boolean enabled) {
        mMemoryCacheEnabled = enabled;
    }

    public boolean isMemoryCacheEnabled() {
        return mMemoryCacheEnabled;
    }

    public Request put(String name, boolean value) {
        mParams.putBoolean(name, value);
        return this;
    }

    public Request put(String name, int value) {
        mParams.putInt(name, value);
        return this;
    }

    public Request put(String name, long value) {
        mParams.putLong(name, value);
        return this;
    }

    public Request put(String name, float value) {
        mParams.putFloat(name, value);
        return this;
    }

    public Request put(String name, double value) {
        mParams.putDouble(name, value);
        return this;
    }

    public Request put(String name, String value) {
        mParams.putString(name, value);
        return this;
    }

    public boolean getBoolean(String name) {
        return mParams.getBoolean(name);
    }

    public int getInt(String name) {
        return mParams.getInt(name);
    }

    public long getLong(String name) {
        return mParams.getLong(name);
    }

    public float getFloat(String name) {
        return mParams.getFloat(name);
    }

    public double getDouble(String name) {
        return mParams.getDouble(name);
    }

    public String getDoubleAsString(String name) {
        return String.valueOf(getDouble(name));
    }

    public String getString(String name) {
        return mParams.getString(name);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Request)) {
            return false;
        }
        Request other = (Request) o;
        if (other.mRequestType != mRequestType || other.mMemoryCacheEnabled != mMemoryCacheEnabled
                || !other.mParams.keySet().equals(mParams.keySet())) {
            return false;
        }
        for (String key : mParams.keySet()) {
            if (!Objects.equals(mParams.get(key), other.mParams.get(key))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return mRequestType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRequestType);
        dest.writeInt(mMemoryCacheEnabled ? 1 : 0);
        dest.writeBundle(mParams);
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel in) {
            Request request = new Request(in.readInt());
            request.mMemoryCacheEnabled = in.readInt() == 1;
            request.mParams.putAll(in.readBundle(Request.class.getClassLoader()));
            return request;
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}
