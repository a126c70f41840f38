package ch.bribedex.sphcycling.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Subsession model content.
 *
 */
public final class SubsessionModel implements Parcelable {
	/**
	 * The constants are bytes, but subsessionType is an int. They widen when assigned or compared.
	 */
	public final static byte SUBSESSIONMODEL_TYPE_FREQUENCY = 1;
	public final static byte SUBSESSIONMODEL_TYPE_POWER = 2;
	public final static byte SUBSESSIONMODEL_TYPE_PAUSE_STOP = 3;
	public final static byte SUBSESSIONMODEL_TYPE_PAUSE_MOVING = 4;
	public final static byte SUBSESSIONMODEL_TYPE_FREE = 5;
	
	/**
	 * Static Parcelable.Creator
	 */
	public static final Parcelable.Creator<SubsessionModel> CREATOR = new Parcelable.Creator<SubsessionModel>() {

		@Override
		public SubsessionModel createFromParcel(Parcel source) {
			// Delegates to the private parcel constructor, so reading stays in one place.
			return new SubsessionModel(source);
		}

		@Override
		public SubsessionModel[] newArray(int size) {
			return new SubsessionModel[size];
		}
	};
	
	/**
	 * A new object starts with id and synctime at -1, rid at 0, status at 1 and toBeDeleted at 0.
	 * These values reach the parcel unchanged.
	 */
	private long id = -1;
	private long rid = 0;
	private long synctime = -1;
	/**
	 * The setters accept null. The string parcel calls pass null through.
	 */
	private String name = "";
	private String description = "";
	private int subsessionType = 0;
	private float subsessionValueMin = 0;
	private float subsessionValueMax = 0;
	private float subsessionValueBisMin = 0;
	private float subsessionValueBisMax = 0;
	private int duration = 0;
	private int status = 1;
	private int toBeDeleted = 0;
	
	/**
	 * <p>Constructor.</p>
	 */
	public SubsessionModel() {
	}
	
	/**
	 * <p>Constructor. From parcel (should only be called from CREATOR).</p>
	 * 
	 * @param parcel The parcel to construct the object from.
	 */
	private SubsessionModel(Parcel parcel) {
		// Reads must follow writeToParcel type for type and in the same order, or later fields get
		// shifted values. This order matches SubsessionModelsColumns.COLUMNS.
		id = parcel.readLong();
		rid = parcel.readLong();
		synctime = parcel.readLong();
		name = parcel.readString();
		description = parcel.readString();
		subsessionType = parcel.readInt();
		subsessionValueMin = parcel.readFloat();
		subsessionValueMax = parcel.readFloat();
		subsessionValueBisMin = parcel.readFloat();
		subsessionValueBisMax = parcel.readFloat();
		duration = parcel.readInt();
		status = parcel.readInt();
		toBeDeleted = parcel.readInt();
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep in step with the parcel constructor when fields change.
		dest.writeLong(id);
		dest.writeLong(rid);
		dest.writeLong(synctime);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeInt(subsessionType);
		dest.writeFloat(subsessionValueMin);
		dest.writeFloat(subsessionValueMax);
		dest.writeFloat(subsessionValueBisMin);
		dest.writeFloat(subsessionValueBisMax);
		dest.writeInt(duration);
		dest.writeInt(status);
		dest.writeInt(toBeDeleted);
	}
	
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the rid
	 */
	public long getRid() {
		return rid;
	}

	/**
	 * @param rid the rid to set
	 */
	public void setRid(long rid) {
		this.rid = rid;
	}

	/**
	 * @return the synctime
	 */
	public long getSynctime() {
		return synctime;
	}

	/**
	 * @param synctime the synctime to set
	 */
	public void setSynctime(long synctime) {
		this.synctime = synctime;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the subsessionType
	 */
	public int getSubsessionType() {
		return subsessionType;
	}

	/**
	 * @param subsessionType the subsessionType to set
	 */
	public void setSubsessionType(int subsessionType) {
		this.subsessionType = subsessionType;
	}

	/**
	 * @return the subsessionValueMin
	 */
	public float getSubsessionValueMin() {
		return subsessionValueMin;
	}

	/**
	 * @param subsessionValueMin the subsessionValueMin to set
	 */
	public void setSubsessionValueMin(float subsessionValueMin) {
		this.subsessionValueMin = subsessionValueMin;
	}

	/**
	 * @return the subsessionValueMax
	 */
	public float getSubsessionValueMax() {
		return subsessionValueMax;
	}

	/**
	 * @param subsessionValueMax the subsessionValueMax to set
	 */
	public void setSubsessionValueMax(float subsessionValueMax) {
		this.subsessionValueMax = subsessionValueMax;
	}

	/**
	 * @return the subsessionValueBisMin
	 */
	public float getSubsessionValueBisMin() {
		return subsessionValueBisMin;
	}

	/**
	 * @param subsessionValueBisMin the subsessionValueBisMin to set
	 */
	public void setSubsessionValueBisMin(float subsessionValueBisMin) {
		this.subsessionValueBisMin = subsessionValueBisMin;
	}

	/**
	 * @return the subsessionValueBisMax
	 */
	public float getSubsessionValueBisMax() {
		return subsessionValueBisMax;
	}

	/**
	 * @param subsessionValueBisMax the subsessionValueBisMax to set
	 */
	public void setSubsessionValueBisMax(float subsessionValueBisMax) {
		this.subsessionValueBisMax = subsessionValueBisMax;
	}

	/**
	 * @return the duration
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * @param duration the duration to set
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the toBeDeleted
	 */
	public int getToBeDeleted() {
		return toBeDeleted;
	}

	/**
	 * @param toBeDeleted the toBeDeleted to set
	 */
	public void setToBeDeleted(int toBeDeleted) {
		this.toBeDeleted = toBeDeleted;
	}
	
	
}
