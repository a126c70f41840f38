package ch.bribedex.sphcycling.ant;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.Log;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Drives the Elite trainer's ANT channel. The first message heard from the trainer sends the
 * Constants.CHANNEL_OPENED_MSG broadcast the Elite services wait for; every message reaches the
 * listener as an EliteChannelInfo. setResistanceValue() hands the trainer a resistance page
 * (see EliteChannelInfo). A slave's data goes back to the trainer once per message received, so
 * the current page is queued again after each one.
 */
public class EliteChannelController {

	private static final String TAG = "SPH." + EliteChannelController.class.getSimpleName();

	// 32768 / 8192 = 4 messages a second, on 2466 MHz.
	private static final int CHANNEL_PERIOD = 8192;
	private static final int CHANNEL_RF_FREQUENCY = 66;
	private static final int DEVICE_TYPE = 17;
	// 0 lets a slave pair with any transmission type.
	private static final int TRANSMISSION_TYPE = 0;

	public interface ChannelBroadcastListener {
		void onBroadcastChanged(EliteChannelInfo newInfo);
	}

	private final Context context;
	private final AntChannel antChannel;
	private final boolean isMaster;
	private final int deviceNumber;
	private final ChannelBroadcastListener listener;

	private boolean isOpen = false;
	private boolean isTrainerHeard = false;
	private byte[] resistancePage = null;

	public EliteChannelController(Context context, AntChannel antChannel, boolean isMaster, int deviceNumber,
			ChannelBroadcastListener listener) {
		this.context = context;
		this.antChannel = antChannel;
		this.isMaster = isMaster;
		this.deviceNumber = deviceNumber;
		this.listener = listener;
	}

	public void openChannel() {
		try {
			antChannel.setChannelEventHandler(eventHandler);
			antChannel.assign(isMaster ? ChannelType.BIDIRECTIONAL_MASTER : ChannelType.BIDIRECTIONAL_SLAVE);
			antChannel.setChannelId(new ChannelId(deviceNumber, DEVICE_TYPE, TRANSMISSION_TYPE));
			antChannel.setPeriod(CHANNEL_PERIOD);
			antChannel.setRfFrequency(CHANNEL_RF_FREQUENCY);
			antChannel.open();
			isOpen = true;
			sendResistancePage();
		} catch (RemoteException e) {
			Log.e(TAG, "Cannot open the Elite channel: " + e.getMessage());
			listener.onBroadcastChanged(new EliteChannelInfo(deviceNumber, null, "Cannot open the channel"));
		}
	}

	public void setResistanceValue(int resistance) {
		resistancePage = EliteChannelInfo.resistancePage(resistance);
		sendResistancePage();
	}

	public void close() {
		isOpen = false;
		// Releasing the channel closes it too.
		antChannel.release();
	}

	private void sendResistancePage() {
		if (isOpen && resistancePage != null) {
			try {
				antChannel.setBroadcastData(resistancePage);
			} catch (RemoteException e) {
				Log.e(TAG, "Cannot send the resistance: " + e.getMessage());
			}
		}
	}

	private final IAntChannelEventHandler eventHandler = new IAntChannelEventHandler() {

		@Override
		public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel) {
			if (messageType != MessageFromAntType.BROADCAST_DATA) {
				return;
			}
			EliteChannelInfo info = new EliteChannelInfo(deviceNumber, new BroadcastDataMessage(antParcel).getPayload(), null);
			if (!isTrainerHeard) {
				isTrainerHeard = true;
				context.sendBroadcast(new Intent(Constants.CHANNEL_OPENED_MSG).setPackage(context.getPackageName()));
			}
			if (!isMaster) {
				sendResistancePage();
			}
			listener.onBroadcastChanged(info);
		}

		@Override
		public void onChannelDeath() {
			isOpen = false;
			Log.e(TAG, "Elite channel died");
			listener.onBroadcastChanged(new EliteChannelInfo(deviceNumber, null, "Channel died"));
		}
	};
}
