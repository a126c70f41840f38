package ch.bribedex.sphcycling.content;

/**
 * A portal user near this one, a row of the nearbyusers table. A new user has id -1, so an insert
 * lets the provider assign the _id; rid is the user's id on the portal.
 */
public final class NearbyUser {

	private long id = -1;
	private long rid = 0;
	private String name = "";
	private String surname = "";
	private String sportIds = "";
	private int userLevel = 0;
	private String lastUsage = "";

	public NearbyUser() {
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getSportIds() {
		return sportIds;
	}

	public void setSportIds(String sportIds) {
		this.sportIds = sportIds;
	}

	public int getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(int userLevel) {
		this.userLevel = userLevel;
	}

	public String getLastUsage() {
		return lastUsage;
	}

	public void setLastUsage(String lastUsage) {
		this.lastUsage = lastUsage;
	}
}
