/*
 * Holds one subsession entry of a session model as a mutable value object that Android can pass
 * between components through a Parcel. Its fields follow, in the same order, the columns listed in
 * SessionModelSubsessionsColumns.COLUMNS, from id and rid through adding and removing. Android
 * rebuilds an instance through CREATOR, which hands the Parcel to the private constructor, and
 * that constructor must read values in exactly the order writeToParcel wrote them. The getters and
 * setters do no checking, so any range rules for these values must be enforced by callers.
 */
package ch.bribedex.sphcycling.content;

import android.os.Parcel;
import android.os.Parcelable;

public final class SessionModelSubsession implements Parcelable {

	/**
	 * Nothing in this class reads these constants, and setAdding and setRemoving store any int, so
	 * a value other than 0 or 1 passes through unchanged.
	 */
	public static final int NOT_JUST_ADDED = 0;
	public static final int JUST_ADDED = 1;

	public static final int NOT_JUST_REMOVED = 0;
	public static final int JUST_REMOVED = 1;

	/**
	 * A new object keeps -1 in id, synctime and both model ids until a setter or a Parcel supplies
	 * a value, while rid starts at 0.
	 */
	private long id = -1;
	private long rid = 0;
	private long synctime = -1;

	private long sessionModelId = -1;
	private long subsessionModelId = -1;

	/**
	 * These start as empty strings rather than null, but a setter or a Parcel can still put null
	 * here, because Parcel writeString and readString carry null across as null.
	 */
	private String name = "";
	private String description = "";

	private int subsessionType = 0;
	private float subsessionValueMin = 0;
	private float subsessionValueMax = 0;
	private float subsessionValueBisMin = 0;
	private float subsessionValueBisMax = 0;
	private int duration = 0;
	private int position = 0;

	private int adding = 0;
	private int removing = 0;

	/**
	 * Returns 0 because the parcel holds only longs, ints, floats and strings, with no file
	 * descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Android looks up this public static field by name when unparcelling; createFromParcel
	 * delegates to the private constructor, and newArray only allocates an array of nulls of the
	 * requested size.
	 */
	public static final Parcelable.Creator<SessionModelSubsession> CREATOR = new Parcelable.Creator<SessionModelSubsession>() {
		public SessionModelSubsession createFromParcel(Parcel in) {
			return new SessionModelSubsession(in);
		}

		public SessionModelSubsession[] newArray(int size) {
			return new SessionModelSubsession[size];
		}
	};

	public SessionModelSubsession() {
	}

	/**
	 * A Parcel carries no field tags, so each read must match the type and position of its write
	 * in writeToParcel. Swapping the reads of duration and position, for example, would silently
	 * exchange those two values, and adding a field on only one side shifts every later value.
	 */
	private SessionModelSubsession(Parcel in) {
		id = in.readLong();
		rid = in.readLong();
		synctime = in.readLong();

		sessionModelId = in.readLong();
		subsessionModelId = in.readLong();

		name = in.readString();
		description = in.readString();

		subsessionType = in.readInt();
		subsessionValueMin = in.readFloat();
		subsessionValueMax = in.readFloat();
		subsessionValueBisMin = in.readFloat();
		subsessionValueBisMax = in.readFloat();
		duration = in.readInt();
		position = in.readInt();

		adding = in.readInt();
		removing = in.readInt();
	}

	/**
	 * flags is ignored; all sixteen fields are written in the same order that the Parcel
	 * constructor reads them back.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(rid);
		dest.writeLong(synctime);

		dest.writeLong(sessionModelId);
		dest.writeLong(subsessionModelId);

		dest.writeString(name);
		dest.writeString(description);

		dest.writeInt(subsessionType);
		dest.writeFloat(subsessionValueMin);
		dest.writeFloat(subsessionValueMax);
		dest.writeFloat(subsessionValueBisMin);
		dest.writeFloat(subsessionValueBisMax);
		dest.writeInt(duration);
		dest.writeInt(position);

		dest.writeInt(adding);
		dest.writeInt(removing);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getRid() {
		return rid;
	}

	public void setRid(long rid) {
		this.rid = rid;
	}

	public long getSynctime() {
		return this.synctime;
	}

	public void setSynctime(long synctime) {
		this.synctime = synctime;
	}

	public long getSessionModelId() {
		return sessionModelId;
	}

	public void setSessionModelId(long sessionModelId) {
		this.sessionModelId = sessionModelId;
	}

	public long getSubsessionModelId() {
		return subsessionModelId;
	}

	public void setSubsessionModelId(long subsessionModelId) {
		this.subsessionModelId = subsessionModelId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getSubsessionType() {
		return subsessionType;
	}

	public void setSubsessionType(int subsessionType) {
		this.subsessionType = subsessionType;
	}

	public float getSubsessionValueMin() {
		return subsessionValueMin;
	}

	public void setSubsessionValueMin(float subsessionValueMin) {
		this.subsessionValueMin = subsessionValueMin;
	}

	public float getSubsessionValueMax() {
		return subsessionValueMax;
	}

	public void setSubsessionValueMax(float subsessionValueMax) {
		this.subsessionValueMax = subsessionValueMax;
	}

	public float getSubsessionValueBisMin() {
		return subsessionValueBisMin;
	}

	public void setSubsessionValueBisMin(float subsessionValueBisMin) {
		this.subsessionValueBisMin = subsessionValueBisMin;
	}

	public float getSubsessionValueBisMax() {
		return subsessionValueBisMax;
	}

	public void setSubsessionValueBisMax(float subsessionValueBisMax) {
		this.subsessionValueBisMax = subsessionValueBisMax;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getAdding() {
		return adding;
	}

	public void setAdding(int adding) {
		this.adding = adding;
	}

	public int getRemoving() {
		return removing;
	}

	public void setRemoving(int removing) {
		this.removing = removing;
	}
}
