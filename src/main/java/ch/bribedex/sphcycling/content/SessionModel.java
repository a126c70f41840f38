package ch.bribedex.sphcycling.content;

/**
 * A training session model, a row of the sessionmodels table. A new model has id -1 (an insert
 * lets the provider assign the _id), rid 0 (not yet on the portal) and synctime -1 (to upload).
 */
public final class SessionModel {

	/**
	 * Session id of session-model subsessions not yet linked to a session model.
	 */
	public static final long NO_SESSION_MODEL = -1;

	private long id = -1;
	private long rid = 0;
	private long synctime = -1;
	private long dataIns = 0;
	private String name = "";
	private int duration = 0;
	private int effortEstimation = 0;
	private int toBeDeleted = 0;
	private int subsessionsCount = 0;
	private long firstId = -1;
	private long lastId = -1;

	public SessionModel() {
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
		return synctime;
	}

	public void setSynctime(long synctime) {
		this.synctime = synctime;
	}

	public long getDataIns() {
		return dataIns;
	}

	public void setDataIns(long dataIns) {
		this.dataIns = dataIns;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getEffortEstimation() {
		return effortEstimation;
	}

	public void setEffortEstimation(int effortEstimation) {
		this.effortEstimation = effortEstimation;
	}

	public int getToBeDeleted() {
		return toBeDeleted;
	}

	public void setToBeDeleted(int toBeDeleted) {
		this.toBeDeleted = toBeDeleted;
	}

	public int getSubsessionsCount() {
		return subsessionsCount;
	}

	public void setSubsessionsCount(int subsessionsCount) {
		this.subsessionsCount = subsessionsCount;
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
}
