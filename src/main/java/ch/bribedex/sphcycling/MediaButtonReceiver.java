package ch.bribedex.sphcycling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the headset button while MainActivity has it registered, and tells MainActivity of
 * each press through the "headset_click_manager1" broadcast.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

	public static final String HEADSET_CLICK = "headset_click_manager1";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// One press gives a down and an up event: only the first down counts.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
			return;
		}
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
			Intent click = new Intent(HEADSET_CLICK);
			click.setPackage(context.getPackageName());
			context.sendBroadcast(click);
			if (isOrderedBroadcast()) {
				abortBroadcast();
			}
		}
	}
}
