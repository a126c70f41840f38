/*
 * Supplies the voice task for PeriodicTaskExecutor: create() returns an AnnouncementPeriodicTask,
 * whose start() creates a TextToSpeech engine and registers a call-state listener. Speech happens
 * only after onInit() has picked a language and set isReady, and only while no call is ringing or
 * active. Each run() builds the sentence from the service's TrainingStatistics with
 * buildAnnouncement(), takes transient ducking audio focus and speaks the sentence. The
 * utterance-completed listener then gives the focus back. shutdown() unregisters the listener and
 * releases the engine, after which run() stays silent until another start() and onInit().
 */
package ch.bribedex.sphcycling.service.tasks;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.service.TrainingRecordingService;
import ch.bribedex.sphcycling.stats.TrainingStatistics;
import ch.bribedex.sphcycling.util.NumericUtils;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Builds the periodic voice announcement of the recording session: distance, time and average
 * speed (or pace), spoken by its own TextToSpeech and kept silent during phone calls.
 */
public class AnnouncementPeriodicTaskFactory implements PeriodicTaskExecutor.PeriodicTaskFactory {

	private static final String TAG = "SPH." + AnnouncementPeriodicTaskFactory.class.getSimpleName();

	@Override
	public PeriodicTaskExecutor.PeriodicTask create(Context context, int measureUnits) {
		return new AnnouncementPeriodicTask(context, measureUnits);
	}

	/**
	 * The sentence said for the statistics: total distance, total time (seconds) and average
	 * moving speed (m/s), or the pace when speed is not reported.
	 */
	static String buildAnnouncement(Context context, int measureUnits, TrainingStatistics stats) {
		// Metres become kilometres and m/s becomes km/h; any non-zero measureUnits then converts
		// both values to miles.
		double distance = stats.getTotalDistance() * 0.001;
		double speed = stats.getAverageMovingSpeed() * 3.6;
		// Example: 10000 m at 5 m/s gives 10 km and 18 km/h, or about 6.21 mi and 11.18 mph.
		if (measureUnits != 0) {
			distance *= 0.621371192;
			speed *= 0.621371192;
		}
		String speedSentence;
		// report_speed_key defaults to true, so speed is spoken unless the user turned it off in
		// favour of pace.
		if (PrefUtils.getBoolean(context, R.string.report_speed_key, true)) {
			speedSentence = context.getResources().getQuantityString(measureUnits == 0 ? R.plurals.voiceSpeedKilometersPerHour
					: R.plurals.voiceSpeedMilesPerHour, NumericUtils.getQuantityCount(speed), speed);
		} else {
			// Seconds per kilometre (or mile); no movement gives a pace of 0.
			long pace = (speed == 0) ? 0 : (long) (3600 / speed);
			// Example: 18 km/h gives 3600 / 18 = 200 s per kilometre.
			speedSentence = context.getString(measureUnits == 0 ? R.string.voice_pace_per_kilometer
					: R.string.voice_pace_per_mile, NumericUtils.getTimeAnnouncement(context, pace));
		}
		String distanceSentence = context.getResources().getQuantityString(measureUnits == 0 ? R.plurals.voiceTotalDistanceKilometers
				: R.plurals.voiceTotalDistanceMiles, NumericUtils.getQuantityCount(distance), distance);
		String sentence = context.getString(R.string.voice_template, distanceSentence,
				NumericUtils.getTimeAnnouncement(context, stats.getTotalTime()), speedSentence);
		// Every comma in the whole sentence, including any in the template, is replaced by the
		// spoken decimal separator.
		return sentence.replaceAll(",", context.getString(R.string.voice_decimal_separator));
	}

	static class AnnouncementPeriodicTask implements PeriodicTaskExecutor.PeriodicTask, TextToSpeech.OnInitListener {

		private final Context context;
		private final int measureUnits;
		private final AudioManager audioManager;
		private TextToSpeech tts;
		/**
		 * Set only by a successful onInit(); until then run() does nothing.
		 */
		private boolean isReady = false;
		/**
		 * Starts true so announcements need not wait for a first call-state callback; cleared
		 * while a call rings or is active.
		 */
		private boolean isSpeechAllowed = true;

		private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				isSpeechAllowed = (state == TelephonyManager.CALL_STATE_IDLE);
				// An announcement already playing is cut off when a call starts.
				if (!isSpeechAllowed && tts != null && tts.isSpeaking()) {
					tts.stop();
				}
			}
		};

		AnnouncementPeriodicTask(Context context, int measureUnits) {
			this.context = context;
			this.measureUnits = measureUnits;
			this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		@Override
		public void start() {
			if (tts == null) {
				// Kept across repeated start() calls; the engine calls onInit() on this task
				// later.
				tts = new TextToSpeech(context, this);
			}
			listenToPhoneState(PhoneStateListener.LISTEN_CALL_STATE);
		}

		@Override
		public void onInit(int status) {
			// tts is null here when shutdown() ran before initialization finished.
			if (status != TextToSpeech.SUCCESS || tts == null) {
				Log.e(TAG, "TTS initialization failed!");
				return;
			}
			Locale locale = context.getResources().getConfiguration().locale;
			int result = tts.isLanguageAvailable(locale);
			// Falls back to English when the device locale lacks voice data or support.
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				locale = Locale.ENGLISH;
			}
			tts.setLanguage(locale);
			tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
				@Override
				public void onUtteranceCompleted(String utteranceId) {
					// Releases the focus taken in run(); this listener is only called for
					// utterances that carry an id, which run() always sets.
					audioManager.abandonAudioFocus(null);
				}
			});
			isReady = true;
		}

		@Override
		public void run(TrainingRecordingService service) {
			TrainingStatistics stats = service.getTrainingStatistics();
			// Nothing is spoken before the engine is ready, during a call, or without statistics.
			if (!isReady || !isSpeechAllowed || stats == null) {
				return;
			}
			String announcement = buildAnnouncement(context, measureUnits, stats);
			// Ducking lets other audio keep playing quietly under the voice.
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "periodic_announcement");
			// QUEUE_FLUSH drops any announcement still queued, so an older one never plays after a
			// newer one.
			tts.speak(announcement, TextToSpeech.QUEUE_FLUSH, params);
		}

		@Override
		public void shutdown() {
			// Undoes the call-state registration made in start().
			listenToPhoneState(PhoneStateListener.LISTEN_NONE);
			if (tts != null) {
				tts.shutdown();
				tts = null;
			}
			isReady = false;
		}

		private void listenToPhoneState(int events) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// When no TelephonyManager is returned, calls never block speech.
			if (tm != null) {
				tm.listen(phoneStateListener, events);
			}
		}
	}
}
