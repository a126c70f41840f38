package ch.bribedex.sphcycling.ant;

/**
 * One message of the Elite trainer's ANT channel, with the page layout both ways. A resistance
 * page is 8 bytes: byte 0 is PAGE_RESISTANCE, bytes 1-6 are 0xFF, byte 7 is the resistance
 * (0-255, the range of the ant/util tables). The app sends it to set the resistance and the
 * trainer broadcasts it back with the resistance it applies.
 */
public class EliteChannelInfo {

	public static final int PAGE_RESISTANCE = 0x30;

	public final int deviceNumber;
	/** The 8 bytes received, or null when the message reports an error. */
	public final byte[] broadcastData;
	/** Null unless the channel failed. */
	public final String errorMessage;

	public EliteChannelInfo(int deviceNumber, byte[] broadcastData, String errorMessage) {
		this.deviceNumber = deviceNumber;
		this.broadcastData = broadcastData;
		this.errorMessage = errorMessage;
	}

	/**
	 * The resistance the trainer reports, or -1 when this message is no resistance page.
	 */
	public int getResistance() {
		if (broadcastData == null || broadcastData.length < 8 || (broadcastData[0] & 0xFF) != PAGE_RESISTANCE) {
			return -1;
		}
		return broadcastData[7] & 0xFF;
	}

	/**
	 * The page that sets the trainer's resistance; only the low byte of the value is sent.
	 */
	public static byte[] resistancePage(int resistance) {
		byte[] page = {(byte) PAGE_RESISTANCE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0};
		page[7] = (byte) resistance;
		return page;
	}
}
