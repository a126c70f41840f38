/*
 * Holds one lap of a circuit session: row id, lap number, lap time and owning session id,
 * mirroring the columns of the circuit laps table. It implements Parcelable so a lap can be passed
 * inside a Parcel. writeToParcel and the private Parcel constructor must keep the same field
 * order.
 */
package ch.bribedex.sphcycling.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The generic class supporting the reading and writing of the item stored in the 
 * Table. 
 */
public class CircuitLap implements Parcelable {
	
	/**
	 * Stays -1 until setId is called, marking a lap that has no row id yet.
	 */
	private long id = -1;
	private int lapCounter = 0;
	private int lapTime = 0;
	private long sessionId = 0;
	
	public CircuitLap(){
		
	}
	
	/**
	 * Leaves lapTime at 0 and id at -1.
	 */
	public CircuitLap(int lapCounter, long sessionId){
		this.lapCounter = lapCounter;
		this.sessionId = sessionId;
	}
	
	/**
	 * Reads long, int, int, long in exactly the order writeToParcel writes them. Reordering either
	 * side shifts every later field.
	 */
	private CircuitLap(Parcel source) {
		id = source.readLong();
		lapCounter = source.readInt();
		lapTime = source.readInt();
		sessionId = source.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(lapCounter);
		dest.writeInt(lapTime);
		dest.writeLong(sessionId);
	}
	
	public static final Parcelable.Creator<CircuitLap> CREATOR = new Parcelable.Creator<CircuitLap>() {

		public CircuitLap createFromParcel(Parcel source) {
			return new CircuitLap(source);
		}

		public CircuitLap[] newArray(int size) {
			return new CircuitLap[size];
		}
	};
	

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getLapCounter() {
		return lapCounter;
	}

	public void setLapCounter(int lapCounter) {
		this.lapCounter = lapCounter;
	}

	public int getLapTime() {
		return lapTime;
	}

	public void setLapTime(int lapTime) {
		this.lapTime = lapTime;
	}

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	
}
