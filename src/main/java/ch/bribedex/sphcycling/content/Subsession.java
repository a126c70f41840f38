package ch.bribedex.sphcycling.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Subsession content
 *
 */
public final class Subsession implements Parcelable {
	/**
	 * Force codes 1 to 3. No field or method of this class stores or checks them.
	 */
	public final static int FORCE_STANDARD = 1;
	public final static int FORCE_JUMP = 2;
	public final static int FORCE_STAY = 3;
	
	/**
	 * Static Parcelable.Creator
	 */
	public static final Parcelable.Creator<Subsession> CREATOR = new Parcelable.Creator<Subsession>() {

		@Override
		public Subsession createFromParcel(Parcel source) {
			// Android looks up this public static field by the name CREATOR when unparceling, so
			// it must keep that name and modifier.
			return new Subsession(source);
		}

		@Override
		public Subsession[] newArray(int size) {
			// Returns an array of the given size holding only nulls, which the framework fills in.
			return new Subsession[size];
		}
	};
	
	/**
	 * A new object keeps ids at -1 and rid at 0 until set, and these values are written to the
	 * parcel as they are.
	 */
	private long id = -1;
	private long rid = 0;
	private long userId = -1;
	private long sessionId = -1;
	private long subsessionModelId = -1;
	/**
	 * The setters accept null. writeString and readString carry null through the parcel and back.
	 */
	private String name = "";
	private String description = "";
	private int subsessionType = 0;
	private float subsessionValueMin = 0;
	private float subsessionValueMax = 0;
	private float subsessionValueBisMin = 0;
	private float subsessionValueBisMax = 0;
	private int durationExpected = 0;
	private int durationReal = 0;
	private int position = 0;
	private long firstId = -1;
	private long lastId = -1;
	
	/**
	 * <p>Constructor.</p>
	 */
	public Subsession() {
	}
	
	/**
	 * <p>Constructor. From parcel (should only be called from CREATOR).</p>
	 * 
	 * @param parcel The parcel to construct the object from.
	 */
	private Subsession(Parcel parcel) {
		// A parcel holds values without field names, so these reads must follow writeToParcel
		// exactly. If a field is added, removed or moved on only one side, every later value lands
		// in the wrong field. This order also matches SubsessionsColumns.COLUMNS.
		id = parcel.readLong();
		rid = parcel.readLong();
		userId = parcel.readLong();
		sessionId = parcel.readLong();
		subsessionModelId = parcel.readLong();
		name = parcel.readString();
		description = parcel.readString();
		subsessionType = parcel.readInt();
		subsessionValueMin = parcel.readFloat();
		subsessionValueMax = parcel.readFloat();
		subsessionValueBisMin = parcel.readFloat();
		subsessionValueBisMax = parcel.readFloat();
		durationExpected = parcel.readInt();
		durationReal = parcel.readInt();
		position = parcel.readInt();
		firstId = parcel.readLong();
		lastId = parcel.readLong();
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
		// The write order must stay in step with the parcel constructor, one call per field of the
		// same type.
		dest.writeLong(id);
		dest.writeLong(rid);
		dest.writeLong(userId);
		dest.writeLong(sessionId);
		dest.writeLong(subsessionModelId);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeInt(subsessionType);
		dest.writeFloat(subsessionValueMin);
		dest.writeFloat(subsessionValueMax);
		dest.writeFloat(subsessionValueBisMin);
		dest.writeFloat(subsessionValueBisMax);
		dest.writeInt(durationExpected);
		dest.writeInt(durationReal);
		dest.writeInt(position);
		dest.writeLong(firstId);
		dest.writeLong(lastId);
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
	 * @return the userId
	 */
	public long getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * @return the sessionId
	 */
	public long getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionId the sessionId to set
	 */
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the subsessionModelId
	 */
	public long getSubsessionModelId() {
		return subsessionModelId;
	}

	/**
	 * @param subsessionModelId the subsessionModelId to set
	 */
	public void setSubsessionModelId(long subsessionModelId) {
		this.subsessionModelId = subsessionModelId;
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
	 * @return the durationExpected
	 */
	public int getDurationExpected() {
		return durationExpected;
	}

	/**
	 * @param durationExpected the durationExpected to set
	 */
	public void setDurationExpected(int durationExpected) {
		this.durationExpected = durationExpected;
	}

	/**
	 * @return the durationReal
	 */
	public int getDurationReal() {
		return durationReal;
	}

	/**
	 * @param durationReal the durationReal to set
	 */
	public void setDurationReal(int durationReal) {
		this.durationReal = durationReal;
	}

	/**
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @param position the position to set
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * @return the firstId
	 */
	public long getFirstId() {
		return firstId;
	}

	/**
	 * @param firstId the firstId to set
	 */
	public void setFirstId(long firstId) {
		this.firstId = firstId;
	}

	/**
	 * @return the lastId
	 */
	public long getLastId() {
		return lastId;
	}

	/**
	 * @param lastId the lastId to set
	 */
	public void setLastId(long lastId) {
		this.lastId = lastId;
	}
	
	
}
