/*
 * Holds one row of aggregated totals and maxima as a mutable value object that Android can pass
 * through a Parcel. Its ten fields follow, in the same order, the columns of
 * StatisticsColumns.COLUMNS, from id and syncTime through distanceMax. CREATOR hands an incoming
 * Parcel to the private constructor, which reads the values back in exactly the order
 * writeToParcel wrote them. The setters store any value without checking.
 */
package ch.bribedex.sphcycling.content;

import android.os.Parcel;
import android.os.Parcelable;

public final class Statistic implements Parcelable {

	/**
	 * A new object keeps -1 in id and syncTime until a setter or a Parcel supplies a value; the
	 * counters and totals start at zero.
	 */
	private long id = -1;
	private long syncTime = -1;
	/**
	 * The type starts as an empty string, but setType or a Parcel that carried null can leave it
	 * null.
	 */
	private String type = "";
	private int sessionCount = 0;
	private int timeTotal = 0;
	private float distanceTot = 0f;
	private float caloriesTot = 0f;
	private float energyTot = 0f;
	private int timeMax = 0;
	private float distanceMax = 0f;

	public int describeContents() {
		return 0;
	}

	/**
	 * Android finds this static field by name when unparcelling; newArray only allocates an array
	 * of nulls.
	 */
	public static final Parcelable.Creator<Statistic> CREATOR = new Parcelable.Creator<Statistic>() {
		public Statistic createFromParcel(Parcel in) {
			return new Statistic(in);
		}

		public Statistic[] newArray(int size) {
			return new Statistic[size];
		}
	};

	public Statistic() {}

	/**
	 * The reads must mirror writeToParcel in both type and position, because a Parcel has no field
	 * tags; swapping the float reads of distanceTot and caloriesTot, for example, would silently
	 * exchange those two values.
	 */
	private Statistic(Parcel in) {
		id = in.readLong();
		syncTime = in.readLong();
		type = in.readString();
		sessionCount = in.readInt();
		timeTotal = in.readInt();
		distanceTot = in.readFloat();
		caloriesTot = in.readFloat();
		energyTot = in.readFloat();
		timeMax = in.readInt();
		distanceMax = in.readFloat();
	}

	/**
	 * flags is ignored, and all ten fields are written.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(syncTime);
		dest.writeString(type);
		dest.writeInt(sessionCount);
		dest.writeInt(timeTotal);
		dest.writeFloat(distanceTot);
		dest.writeFloat(caloriesTot);
		dest.writeFloat(energyTot);
		dest.writeInt(timeMax);
		dest.writeFloat(distanceMax);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getSessionCount() {
		return sessionCount;
	}

	public void setSessionCount(int sessionCount) {
		this.sessionCount = sessionCount;
	}

	public int getTimeTotal() {
		return timeTotal;
	}

	public void setTimeTotal(int timeTotal) {
		this.timeTotal = timeTotal;
	}

	public float getDistanceTot() {
		return distanceTot;
	}

	public void setDistanceTot(float distanceTot) {
		this.distanceTot = distanceTot;
	}

	public float getCaloriesTot() {
		return caloriesTot;
	}

	public void setCaloriesTot(float caloriesTot) {
		this.caloriesTot = caloriesTot;
	}

	public float getEnergyTot() {
		return energyTot;
	}

	public void setEnergyTot(float energyTot) {
		this.energyTot = energyTot;
	}

	public int getTimeMax() {
		return timeMax;
	}

	public void setTimeMax(int timeMax) {
		this.timeMax = timeMax;
	}

	public float getDistanceMax() {
		return distanceMax;
	}

	public void setDistanceMax(float distanceMax) {
		this.distanceMax = distanceMax;
	}

}
