/*
 * Holds one equipment row as a mutable bean, with a getter and setter for each field, plus
 * Parcelable support so instances can travel in Android Parcels. The public constructor fills
 * sentinel defaults, and isInSync reads rid and syncTime. writeToParcel and the private Parcel
 * constructor must handle the same sixteen fields in the same order.
 */
package ch.bribedex.sphcycling.content;

import android.os.Parcel;
import android.os.Parcelable;

public final class Equipment implements Parcelable {

  private long id;
  private long rid;
  private long syncTime;
  private long testIndoorId;
  private long testOutdoorId;
  private long dataIns;
  private long dataCalc;
  private String name;
  private int clothingId;
  private int toolCategoryId;
  private float toolWeight;
  private float ka;
  private float cr;
  private int available;
  private int defaultChoice;
  private float wheelCirc;

  public static final int EQUIPMENTS_SPECIAL_QUANTITY = 1;
  /**
   * UNDEF_ID (-1) is the constructor default for id, syncTime, the two test ids, clothingId and
   * toolCategoryId.
   */
  public static final int UNDEF_ID = -1;
  public static final int DEFAULT_ID = -2;
  public static final int DEFAULT_RID = -1;
  public static final int DEACTIVATED = -1;
  public static final int REMOVED = -2;
  /**
   * EMPTY (0) is the starting value of both available and defaultChoice.
   */
  public static final int EMPTY = 0;
  public static final int INITIALIZED = 1;
  public static final int COMPLETE = 2;

  /**
   * Sets id-like fields to UNDEF_ID, rid, dates and measures to 0, and name to an empty string, so
   * a fresh object returns false from isInSync.
   */
  public Equipment() {
    id = UNDEF_ID;
    rid = 0;
    syncTime = UNDEF_ID;
    testIndoorId = UNDEF_ID;
    testOutdoorId = UNDEF_ID;
    dataIns = 0;
    dataCalc = 0;
    name = "";
    clothingId = UNDEF_ID;
    toolCategoryId = UNDEF_ID;
    toolWeight = 0;
    ka = 0;
    cr = 0;
    defaultChoice = EMPTY;
    available = EMPTY;
    wheelCirc = 0;
  }

  /**
   * True only when rid is positive and syncTime differs from UNDEF_ID. For example, rid 12 with
   * syncTime -1 gives false, and rid 12 with syncTime 500 gives true.
   */
  public boolean isInSync() {
    return (rid > 0 && syncTime != UNDEF_ID);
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

  public long getSyncTime() {
    return syncTime;
  }

  public void setSyncTime(long syncTime) {
    this.syncTime = syncTime;
  }

  public long getTestIndoorId() {
    return testIndoorId;
  }

  public void setTestIndoorId(long testIndoorId) {
    this.testIndoorId = testIndoorId;
  }

  public long getTestOutdoorId() {
    return testOutdoorId;
  }

  public void setTestOutdoorId(long testOutdoorId) {
    this.testOutdoorId = testOutdoorId;
  }

  public long getDataIns() {
    return dataIns;
  }

  public void setDataIns(long dataIns) {
    this.dataIns = dataIns;
  }

  public long getDataCalc() {
    return dataCalc;
  }

  public void setDataCalc(long dataCalc) {
    this.dataCalc = dataCalc;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getClothingId() {
    return clothingId;
  }

  public void setClothingId(int clothingId) {
    this.clothingId = clothingId;
  }

  public int getToolCategoryId() {
    return toolCategoryId;
  }

  public void setToolCategoryId(int toolCategoryId) {
    this.toolCategoryId = toolCategoryId;
  }

  public float getToolWeight() {
    return toolWeight;
  }

  public void setToolWeight(float toolWeight) {
    this.toolWeight = toolWeight;
  }

  public float getKa() {
    return ka;
  }

  public void setKa(float ka) {
    this.ka = ka;
  }

  public float getCr() {
    return cr;
  }

  public void setCr(float cr) {
    this.cr = cr;
  }

  public int getAvailable() {
    return available;
  }

  public void setAvailable(int available) {
    this.available = available;
  }

  public int getDefaultChoice() {
    return defaultChoice;
  }

  public void setDefaultChoice(int defaultChoice) {
    this.defaultChoice = defaultChoice;
  }

  public float getWheelCirc() {
    return wheelCirc;
  }

  public void setWheelCirc(float wheelCirc) {
    this.wheelCirc = wheelCirc;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Parcelable
  // ///////////////////////////////////////////////////////////////////////////
  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This write order is the Parcel layout read back by Equipment(Parcel). Adding or reordering a
    // field needs the same change there, or later values land in the wrong fields.
    dest.writeLong(id);
    dest.writeLong(rid);
    dest.writeLong(syncTime);
    dest.writeLong(testIndoorId);
    dest.writeLong(testOutdoorId);
    dest.writeLong(dataIns);
    dest.writeLong(dataCalc);
    // writeString accepts null, so a name set to null round-trips as null.
    dest.writeString(name);
    dest.writeInt(clothingId);
    dest.writeInt(toolCategoryId);
    dest.writeFloat(toolWeight);
    dest.writeFloat(ka);
    dest.writeFloat(cr);
    dest.writeInt(available);
    dest.writeInt(defaultChoice);
    dest.writeFloat(wheelCirc);
  }

  /**
   * Android looks up this static CREATOR to rebuild single instances and arrays from a Parcel.
   */
  public static final Parcelable.Creator<Equipment> CREATOR = new Parcelable.Creator<Equipment>() {
    @Override
    public Equipment createFromParcel(Parcel in) {
      return new Equipment(in);
    }

    @Override
    public Equipment[] newArray(int size) {
      return new Equipment[size];
    }
  };

  /**
   * Reads fields in exactly the order writeToParcel wrote them, since a Parcel carries no field
   * names, only positions and sizes.
   */
  private Equipment(Parcel source) {
    id = source.readLong();
    rid = source.readLong();
    syncTime = source.readLong();
    testIndoorId = source.readLong();
    testOutdoorId = source.readLong();
    dataIns = source.readLong();
    dataCalc = source.readLong();
    name = source.readString();
    clothingId = source.readInt();
    toolCategoryId = source.readInt();
    toolWeight = source.readFloat();
    ka = source.readFloat();
    cr = source.readFloat();
    available = source.readInt();
    defaultChoice = source.readInt();
    wheelCirc = source.readFloat();
  }

}
