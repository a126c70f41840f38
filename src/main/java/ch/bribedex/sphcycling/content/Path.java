/*
 * Holds one path record as a mutable bean, with accessors for each field and Parcelable support
 * for passing it through Android Parcels. The public constructor sets sentinel values: -1 for ids
 * and syncTime, 0 for counts and totals, empty strings for text and public privacy. isInSync reads
 * rid and syncTime. writeToParcel and the private Parcel constructor must visit the same
 * twenty-three fields in the same order.
 */
package ch.bribedex.sphcycling.content;

import android.os.Parcel;
import android.os.Parcelable;

import ch.bribedex.sphcycling.Constants;

public final class Path implements Parcelable {

  private long id;
  private long rid;
  private long syncTime;
  private long sessionId;
  private long dataIns;
  private long dataUpd;
  private String name;
  private String description;
  private int elevationGain;
  private int executionsCount;
  /**
   * timeMin, timeAvg and timeMax are ints, while the distance, speed and power totals below are
   * floats.
   */
  private int timeMin;
  private int timeAvg;
  private int timeMax;
  private float distanceTot;
  private float speedAvg;
  private float powerAvg;
  private int vote;
  private long sportSourceId;
  private int privacy;
  private long imported;
  private int toBeDeleted;
  private long firstId;
  private long lastId;

  /**
   * Uses the literal -1 for unset ids and syncTime, and Constants.PRIVACY_PUBLIC as the default
   * privacy, so a new path starts public unless setPrivacy is called.
   */
  public Path() {
    id = -1;
    rid = 0;
    syncTime = -1;
    sessionId = -1;
    dataIns = 0;
    dataUpd = 0;
    name = "";
    description = "";
    elevationGain = 0;
    executionsCount = 0;
    timeMin = 0;
    timeAvg = 0;
    timeMax = 0;
    distanceTot = 0;
    speedAvg = 0;
    powerAvg = 0;
    vote = 0;
    sportSourceId = -1;
    privacy = Constants.PRIVACY_PUBLIC;
    imported = 0;
    toBeDeleted = 0;
    firstId = -1;
    lastId = -1;
  }

  /**
   * Needs a positive rid and a syncTime other than -1. A freshly built Path has rid 0, so it
   * returns false.
   */
  public boolean isInSync() {
    return (rid > 0 && syncTime != -1);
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

  public long getSessionId() {
    return sessionId;
  }

  public void setSessionId(long sessionId) {
    this.sessionId = sessionId;
  }

  public long getDataIns() {
    return dataIns;
  }

  public void setDataIns(long dataIns) {
    this.dataIns = dataIns;
  }

  public long getDataUpd() {
    return dataUpd;
  }

  public void setDataUpd(long dataUpd) {
    this.dataUpd = dataUpd;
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

  public int getElevationGain() {
    return elevationGain;
  }

  public void setElevationGain(int elevationGain) {
    this.elevationGain = elevationGain;
  }

  public int getExecutionsCount() {
    return executionsCount;
  }

  public void setExecutionsCount(int executionsCount) {
    this.executionsCount = executionsCount;
  }
  
  public int getTimeMin() {
    return timeMin;
  }
  
  public void setTimeMin(int timeMin) {
    this.timeMin = timeMin;
  }
  
  public int getTimeAvg() {
    return timeAvg;
  }
  
  public void setTimeAvg(int timeAvg) {
    this.timeAvg = timeAvg;
  }
  
  public int getTimeMax() {
    return timeMax;
  }
  
  public void setTimeMax(int timeMax) {
    this.timeMax = timeMax;
  }

  public float getDistanceTot() {
    return distanceTot;
  }

  public void setDistanceTot(float distanceTot) {
    this.distanceTot = distanceTot;
  }

  public float getSpeedAvg() {
    return speedAvg;
  }

  public void setSpeedAvg(float speedAvg) {
    this.speedAvg = speedAvg;
  }

  public float getPowerAvg() {
    return powerAvg;
  }

  public void setPowerAvg(float powerAvg) {
    this.powerAvg = powerAvg;
  }

  public int getVote() {
    return vote;
  }

  public void setVote(int vote) {
    this.vote = vote;
  }
  
  public long getSportSourceId() {
    return sportSourceId;
  }
  
  public void setSportSourceId(long sportSourceId) {
    this.sportSourceId = sportSourceId;
  }

  public int getPrivacy() {
    return privacy;
  }

  public void setPrivacy(int privacy) {
    this.privacy = privacy;
  }

  public long getImported() {
    return imported;
  }

  public void setImported(long imported) {
    this.imported = imported;
  }

  public int getToBeDeleted() {
    return toBeDeleted;
  }

  public void setToBeDeleted(int tobeDeleted) {
    this.toBeDeleted = tobeDeleted;
  }

  public long getFirstId() {
    return firstId;
  }

  public void setFirstId(long firstId) {
    this.firstId = firstId;
  }

  public long getLastId() {
    return lastId;
  }

  public void setLastId(long lastId) {
    this.lastId = lastId;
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
    // This order defines the Parcel layout read by Path(Parcel). Ints, longs and floats differ in
    // size, so any type or order mismatch shifts every later read.
    dest.writeLong(id);
    dest.writeLong(rid);
    dest.writeLong(syncTime);
    dest.writeLong(sessionId);
    dest.writeLong(dataIns);
    dest.writeLong(dataUpd);
    // name and description may be null, because writeString and readString carry null through.
    dest.writeString(name);
    dest.writeString(description);
    dest.writeInt(elevationGain);
    dest.writeInt(executionsCount);
    dest.writeInt(timeMin);
    dest.writeInt(timeAvg);
    dest.writeInt(timeMax);
    dest.writeFloat(distanceTot);
    dest.writeFloat(speedAvg);
    dest.writeFloat(powerAvg);
    dest.writeInt(vote);
    dest.writeLong(sportSourceId);
    dest.writeInt(privacy);
    dest.writeLong(imported);
    dest.writeInt(toBeDeleted);
    dest.writeLong(firstId);
    dest.writeLong(lastId);
  }

  /**
   * Static CREATOR that Android uses to rebuild Path objects and arrays from a Parcel.
   */
  public static final Parcelable.Creator<Path> CREATOR = new Parcelable.Creator<Path>() {
    @Override
    public Path createFromParcel(Parcel in) {
      return new Path(in);
    }

    @Override
    public Path[] newArray(int size) {
      return new Path[size];
    }
  };

  /**
   * Reads back in writeToParcel order. sportSourceId, imported, firstId and lastId are longs and
   * must stay longs on both sides.
   */
  private Path(Parcel source) {
    id = source.readLong();
    rid = source.readLong();
    syncTime = source.readLong();
    sessionId = source.readLong();
    dataIns = source.readLong();
    dataUpd = source.readLong();
    name = source.readString();
    description = source.readString();
    elevationGain = source.readInt();
    executionsCount = source.readInt();
    timeMin = source.readInt();
    timeAvg = source.readInt();
    timeMax = source.readInt();
    distanceTot = source.readFloat();
    speedAvg = source.readFloat();
    powerAvg = source.readFloat();
    vote = source.readInt();
    sportSourceId = source.readLong();
    privacy = source.readInt();
    imported = source.readLong();
    toBeDeleted = source.readInt();
    firstId = source.readLong();
    lastId = source.readLong();
  }
}
