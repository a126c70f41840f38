/*
 * Every accessor first resolves the key string from its resource id, then opens the one private
 * preferences file named by Constants.SETTINGS_NAME, so readers and writers always meet on the
 * same file. Setters save through apply(), which updates the in-memory values at once and writes
 * to disk in the background.
 */
package ch.bribedex.sphcycling.util;

import android.content.Context;
import android.content.SharedPreferences;

import ch.bribedex.sphcycling.Constants;

/**
 * Reads and writes the app's settings, each named by the resource id of its R.string key, in
 * the preferences file that the screens and services listen on.
 */
public final class PrefUtils {

    private PrefUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Constants.SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An id with no string resource makes getString throw Resources.NotFoundException.
     */
    public static String getKey(Context context, int keyId) {
        return context.getString(keyId);
    }

    public static boolean getBoolean(Context context, int keyId, boolean defaultValue) {
        // Reading a key that was stored with another type throws ClassCastException rather than
        // returning the default.
        return prefs(context).getBoolean(getKey(context, keyId), defaultValue);
    }

    public static void setBoolean(Context context, int keyId, boolean value) {
        // Each setter opens its own editor, so several values set in a row are separate writes,
        // not one atomic change.
        prefs(context).edit().putBoolean(getKey(context, keyId), value).apply();
    }

    public static int getInt(Context context, int keyId, int defaultValue) {
        return prefs(context).getInt(getKey(context, keyId), defaultValue);
    }

    public static void setInt(Context context, int keyId, int value) {
        prefs(context).edit().putInt(getKey(context, keyId), value).apply();
    }

    /**
     * With this overload a missing key reads as -1, the same as a stored -1.
     */
    public static long getLong(Context context, int keyId) {
        return getLong(context, keyId, -1L);
    }

    public static long getLong(Context context, int keyId, long defaultValue) {
        return prefs(context).getLong(getKey(context, keyId), defaultValue);
    }

    public static void setLong(Context context, int keyId, long value) {
        prefs(context).edit().putLong(getKey(context, keyId), value).apply();
    }

    public static float getFloat(Context context, int keyId, float defaultValue) {
        return prefs(context).getFloat(getKey(context, keyId), defaultValue);
    }

    public static void setFloat(Context context, int keyId, float value) {
        prefs(context).edit().putFloat(getKey(context, keyId), value).apply();
    }

    public static String getString(Context context, int keyId, String defaultValue) {
        return prefs(context).getString(getKey(context, keyId), defaultValue);
    }

    public static void setString(Context context, int keyId, String value) {
        prefs(context).edit().putString(getKey(context, keyId), value).apply();
    }
}
