package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;
import android.widget.Toast;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.SoundManager;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.TrackDataListener;
import ch.bribedex.sphcycling.service.TrainingRecordingService;
import ch.bribedex.sphcycling.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.RequestManager;

public class MainActivity extends SherlockFragmentActivity implements TrackDataListener, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {

    private static final String TAG = "SPH." + MainActivity.class.getSimpleName();
    
    private TDTrainerProviderUtils tdtrainerProviderUtils;
    private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
    /**
     * This must be initialised before any tone event reaches propagateVoiceAnnouncement, because
     * isSpeaking is called on it.
     */
    private TextToSpeech tts;
    /**
     * This is used for strings and preferences in announcements, so it must be set before any of
     * them run.
     */
    private Activity activity;

    /**
     * Propaga notifiche vocali e a schermo
     */
    private void propagateVoiceAnnouncement(int type, int value, int value2, long value3) {
    	SoundManager soundManager;
    	String voiceAnnouncementA = "";
    	
    	soundManager=new SoundManager();
    	// Unknown types are ignored. Types 19 and 25 only speak the subsession announcement, while
    	// type 6 also shows a toast. For these three, value, value2 and value3 are the subsession
    	// number, the total count and the subsession id.
    	switch (type) {
	    	case 6:
	    		showToastOnScreen(getString(R.string.screenmsg_subsession_completed),Toast.LENGTH_LONG);
	    		speakAnnouncement(createSubsessionCompletedAnnouncement(false,value,value2,value3),false,true);
	            break;
	    	case 19:
	    		speakAnnouncement(createSubsessionCompletedAnnouncement(true,value,value2,value3),false,true);
	    		break;
	    	case 25:
	    		speakAnnouncement(createSubsessionCompletedAnnouncement(true,value,value2,value3),false,true);
	    		break;
	    	case 7:
	    		showToastOnScreen(getString(R.string.screenmsg_sched_session_completed),Toast.LENGTH_LONG);
	            break;
	    	case 8:
	    		showToastOnScreen(getString(R.string.screenmsg_circuit_lap_done),Toast.LENGTH_LONG);
	    		voiceAnnouncementA = activity.getString(R.string.voicemsg_circuit_lap_done, value, value2);
	            speakAnnouncement(voiceAnnouncementA,false,true);
	            break;
	    	case 9:
	    		showToastOnScreen(getString(R.string.screenmsg_circuit_completed),Toast.LENGTH_LONG);
	    		speakAnnouncement(getString(R.string.voicemsg_circuit_completed),false,true);
	    		break;
	    	case 10:
	    		showToastOnScreen(getString(R.string.screenmsg_subsess_no_hr),Toast.LENGTH_LONG);
	    		// A tone is played only while the speech engine is silent, so a beep never talks
	    		// over a spoken announcement. It also means tts must already be set here,
	    		// otherwise this call throws.
	    		if (!tts.isSpeaking()) {soundManager.playTone(600,value);}
	    		break;
	    	case 11:
	    		// The second argument is true for the minimum-exceeded cases 11 and 13 and false
	    		// for the maximum cases 12 and 14. The toast depends on the popup preference,
	    		// which defaults to on, but the arrows and the tone do not.
	    		showSubsessionArrowsInTachymeter(true, true);	    		
	    		if (PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, true))	    			
	    			showToastOnScreen(getString(R.string.screenmsg_subsess_min_hr_exceeded),Toast.LENGTH_LONG);
	    		// The low-limit events use 600 and the high-limit events use 1100. The same
	    		// pairing holds for the speed thresholds in 17 and 18. value is passed through
	    		// unchanged as the second tone argument.
	    		if (!tts.isSpeaking()) {soundManager.playTone(600,value);}
	    		break;
	    	case 12:
	    		showSubsessionArrowsInTachymeter(true, false);
	    		if (PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, true))
	    			showToastOnScreen(getString(R.string.screenmsg_subsess_max_hr_exceeded),Toast.LENGTH_LONG);
	    		if (!tts.isSpeaking()) {soundManager.playTone(1100,value);}
	    		break;
	    	case 13:
	    		showSubsessionArrowsInTachymeter(true, true);
	    		if (PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, true))
	    			showToastOnScreen(getString(R.string.screenmsg_subsess_min_pwr_exceeded),Toast.LENGTH_LONG);
	    		if (!tts.isSpeaking()) {soundManager.playTone(600,value);}
	    		break;
	    	case 14:
	    		showSubsessionArrowsInTachymeter(true, false);
	    		if (PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, true))
	    			showToastOnScreen(getString(R.string.screenmsg_subsess_max_pwr_exceeded),Toast.LENGTH_LONG);
	    		if (!tts.isSpeaking()) {soundManager.playTone(1100,value);}
	    		break;
	    	case 15:
	    		String writtenMsg = getString(R.string.screenmsg_challenge_completed);
		    	// Only 3, 1 and 2 add a result suffix. Any other value shows the plain completion
		    	// text. This event is never spoken.
		    	if (value == 3) {
		    		writtenMsg = writtenMsg + " " + getString(R.string.voice_template_add_challenge_winning_short);
		        } else if (value == 1) {
		        	writtenMsg = writtenMsg + " " + getString(R.string.voice_template_add_challenge_losing_short);
		        } else if (value == 2) {
		        	writtenMsg = writtenMsg + " " + getString(R.string.voice_template_add_challenge_drawing_short);
		        }
	    		showToastOnScreen(writtenMsg,Toast.LENGTH_LONG);
	    		break;
	    	case 16:
	    		showToastOnScreen(getString(R.string.screenmsg_gps_coupled), Toast.LENGTH_LONG);
	    		speakAnnouncement(getString(R.string.voicemsg_gps_coupled),false,true);
	    		break;
	    	case 17:
	    		showToastOnScreen(getString(R.string.screenmsg_threshold_speed_under),Toast.LENGTH_LONG);
	    		if (!tts.isSpeaking()) {soundManager.playTone(600,value);}
	    		break;
	    	case 18:
	    		showToastOnScreen(getString(R.string.screenmsg_threshold_speed_over),Toast.LENGTH_LONG);
	    		if (!tts.isSpeaking()) {soundManager.playTone(1100,value);}
	    		break;
	    	case 2:
	    		// For the time checkpoints, value 0 to 4 selects the 25, 50, 75, 95 or 100 percent
	    		// message. Any other value shows and speaks nothing. The distance and calorie
	    		// checkpoints below follow the same mapping.
	    		switch (value) {
	    		case 0:
		    		showToastOnScreen(getString(R.string.screenmsg_time_checkpoint_25),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_time_checkpoint_25),false,true);
		    		break;    		
		    	case 1:
		    		showToastOnScreen(getString(R.string.screenmsg_time_checkpoint_50),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_time_checkpoint_50),false,true);
		    		break;
		    	case 2:
		    		showToastOnScreen(getString(R.string.screenmsg_time_checkpoint_75),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_time_checkpoint_75),false,true);
		    		break;
		    	case 3:
		    		showToastOnScreen(getString(R.string.screenmsg_time_checkpoint_95),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_time_checkpoint_95),false,true);
		    		break;
		    	case 4:
		    		showToastOnScreen(getString(R.string.screenmsg_time_checkpoint_100),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_time_checkpoint_100),false,true);
		    		break;
		    	default:
		    		break;
	    		}
	    		break;
	    	case 1:
	    		switch (value) {
		    	case 0:
		    		showToastOnScreen(getString(R.string.screenmsg_distance_checkpoint_25),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_distance_checkpoint_25),false,true);
		    		break;
		    	case 1:
		    		showToastOnScreen(getString(R.string.screenmsg_distance_checkpoint_50),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_distance_checkpoint_50),false,true);
		    		break;
		    	case 2:
		    		showToastOnScreen(getString(R.string.screenmsg_distance_checkpoint_75),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_distance_checkpoint_75),false,true);
		    		break;
		    	case 3:
		    		showToastOnScreen(getString(R.string.screenmsg_distance_checkpoint_95),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_distance_checkpoint_95),false,true);
		    		break;
		    	case 4:
		    		showToastOnScreen(getString(R.string.screenmsg_distance_checkpoint_100),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_distance_checkpoint_100),false,true);
		    		break;
		    	default:
		    		break;
	    		}
	    		break;
	    	case 3:
	    		switch (value) {
		    	case 0:
		    		showToastOnScreen(getString(R.string.screenmsg_calories_checkpoint_25),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_calories_checkpoint_25),false,true);
		    		break;
		    	case 1:
		    		showToastOnScreen(getString(R.string.screenmsg_calories_checkpoint_50),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_calories_checkpoint_50),false,true);
		    		break;
		    	case 2:
		    		showToastOnScreen(getString(R.string.screenmsg_calories_checkpoint_75),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_calories_checkpoint_75),false,true);
		    		break;
		    	case 3:
		    		showToastOnScreen(getString(R.string.screenmsg_calories_checkpoint_95),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_calories_checkpoint_95),false,true);
		    		break;
		    	case 4:
		    		showToastOnScreen(getString(R.string.screenmsg_calories_checkpoint_100),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_calories_checkpoint_100),false,true);
		    		break;
		    	default:
		    		break;
	    		}
	    		break;
	    	case 21:
	    		showToastOnScreen(getString(R.string.screenmsg_app_abandoned_partial),Toast.LENGTH_LONG);
	    		speakAnnouncement(getString(R.string.voicemsg_app_abandoned_partial),false,true);
	    		break;
	    	case 20:
	    		showToastOnScreen(getString(R.string.screenmsg_low_battery),Toast.LENGTH_LONG);
	    		speakAnnouncement(getString(R.string.voicemsg_low_battery),false,true);
	    		break;
	    	case 22:
	    		showToastOnScreen(getString(R.string.screenmsg_app_abandoned_closing),Toast.LENGTH_LONG);
	    		speakAnnouncement(getString(R.string.voicemsg_app_abandoned_closing),false,true);
	    		break;
	    	case 23:
	    		// Only value 1 counts as "on". Every other value, including 0 and negatives,
	    		// announces "off". The same rule holds for case 24.
	    		if (value==1) {
		    		showToastOnScreen(getString(R.string.screenmsg_automatic_pause_on),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_automatic_pause_on),false,true);
	    		}
	    		else {
	    			showToastOnScreen(getString(R.string.screenmsg_automatic_pause_off),Toast.LENGTH_LONG);
	    			speakAnnouncement(getString(R.string.voicemsg_automatic_pause_off),false,true);
	    		}
	    		break;
	    	case 24:
	    		if (value==1) {
		    		showToastOnScreen(getString(R.string.screenmsg_subsession_pause_on),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.screenmsg_subsession_pause_on),false,true);
	    		}
	    		else {
		    		showToastOnScreen(getString(R.string.screenmsg_subsession_pause_off),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.screenmsg_subsession_pause_off),false,true);
	    		}
	    		break;
	    	default:
	    		break;
    	}
    	    	
    }

    
    /**
     * Propaga il comando di stop della registrazione
     */
    private void propagateStopRecording() {

    	stopRecording();
    	
    	
    }

	/**
	 * Crea l'annuncio vocale per le sottosessioni terminate.
	 */
	private String createSubsessionCompletedAnnouncement(boolean isPreStart, int numeroSottosessione, int numeroTotaleSottosessioni, long subsessionId) {
		Subsession subsession;
		String voiceAnnouncementA = "";
		String extraInfoBlocOne = "";
		String extraInfoBlocTwo = "";
		String extraInfoBlocThree = "";
		// The subsession is used without a null check, and so is its description below. The id
		// must match an existing subsession that has a non-null description.
		subsession = tdtrainerProviderUtils.getSubsession(subsessionId);
		if (isPreStart) {
			// Types 1 and 2 announce thresholds, time and description. Types 3 and 4 announce
			// time, pause kind and description. Type 5 leaves out the middle block. The arguments
			// must keep the placeholder order of the string resources.
			switch (subsession.getSubsessionType()) {
			case 1:
				// Limits are rounded to whole numbers before being spoken, so 142.6 is read as
				// 143.
				extraInfoBlocOne =  buildThresholdsSubAnnouncement(
									subsession.getSubsessionType(),
									Math.round(subsession.getSubsessionValueMin()),
									Math.round(subsession.getSubsessionValueMax()));
				extraInfoBlocTwo =  buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));				
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_first_info_go, 
						extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree);
				break;
			case 2:
				extraInfoBlocOne =  buildThresholdsSubAnnouncement(
						subsession.getSubsessionType(),
						Math.round(subsession.getSubsessionValueMin()),
						Math.round(subsession.getSubsessionValueMax()));
				extraInfoBlocTwo =  buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));				
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_first_info_go, 
						extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree);
				break;					
			case 3:
				extraInfoBlocOne = buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocTwo =  buildPauseSubAnnouncement(subsession.getSubsessionType());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_first_info_pause, 
						extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree); 
				break;
			case 4:
				extraInfoBlocOne =  buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocTwo =  buildPauseSubAnnouncement(subsession.getSubsessionType());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_first_info_pause, 
						extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree);
				break;
			case 5:
				extraInfoBlocOne = buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_first_info_free, extraInfoBlocOne, extraInfoBlocThree);
				break;
			// An unknown type before the start returns an empty announcement. After completion it
			// falls back to the number and total only.
			default:
				break;
			}
		}
		else {
			switch (subsession.getSubsessionType()) {
			case 1:
				extraInfoBlocOne =  buildThresholdsSubAnnouncement(
									subsession.getSubsessionType(),
									Math.round(subsession.getSubsessionValueMin()),
									Math.round(subsession.getSubsessionValueMax()));
				extraInfoBlocTwo =  buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));				
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_completed_info_go, 
						numeroSottosessione, numeroTotaleSottosessioni, extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree);
				break;
			case 2:
				extraInfoBlocOne =  buildThresholdsSubAnnouncement(
						subsession.getSubsessionType(),
						Math.round(subsession.getSubsessionValueMin()),
						Math.round(subsession.getSubsessionValueMax()));
				extraInfoBlocTwo =  buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));			
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_completed_info_go, 
						numeroSottosessione, numeroTotaleSottosessioni, extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree);
				break;					
			case 3:
				extraInfoBlocOne = buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocTwo =  buildPauseSubAnnouncement(subsession.getSubsessionType());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_completed_info_pause, 
						numeroSottosessione, numeroTotaleSottosessioni, extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree); 
				break;
			case 4:
				extraInfoBlocOne =  buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocTwo =  buildPauseSubAnnouncement(subsession.getSubsessionType());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_completed_info_pause, 
						numeroSottosessione, numeroTotaleSottosessioni, extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree);
				break;
			case 5:
				extraInfoBlocOne = buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_completed_info_free, 
						numeroSottosessione,numeroTotaleSottosessioni, extraInfoBlocOne, extraInfoBlocThree);
				break;
			default:
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_completed_no_info,numeroSottosessione,numeroTotaleSottosessioni); 
				break;
			}
		}
		Log.d(TAG,"Annuncio vocale: " + voiceAnnouncementA);
		return voiceAnnouncementA;
	}

	/**
	 * Componi la stringa vocale della durata indicata
	 */
	private String buildTimeSubAnnouncement(int duration) {	
		String[] timeElements = StringUtils.formatCronoTimeArray(duration);
		// Each element is parsed as an integer, so the array must hold numeric strings in the
		// order hours, minutes, seconds. The same count chooses the plural form and fills the
		// format argument.
		String oLabel = getResources().getQuantityString(R.plurals.voiceHours, Integer.parseInt(timeElements[0]), Integer.parseInt(timeElements[0]));
        String mLabel = getResources().getQuantityString(R.plurals.voiceMinutes, Integer.parseInt(timeElements[1]), Integer.parseInt(timeElements[1]));
        String sLabel = getResources().getQuantityString(R.plurals.voiceSeconds, Integer.parseInt(timeElements[2]), Integer.parseInt(timeElements[2]));		
		StringBuilder sb = new StringBuilder();
		// Hours are left out only when the element is exactly "00". Minutes and seconds are always
		// spoken, even when zero. For example "01","05","30" gives the hour label, the minute
		// label, the conjunction and the second label, while "00","00","07" still speaks zero
		// minutes.
		if (!timeElements[0].equals("00")) {
			sb.append(oLabel);
			sb.append(" ");
			sb.append(mLabel);
			// Congiunzione tra minuti e secondi
			sb.append(" " + getString(R.string.various_and_conjunction) + " ");
			sb.append(sLabel);
		}
		else {
			sb.append(mLabel);
			sb.append(" " + getString(R.string.various_and_conjunction) + " ");
			sb.append(sLabel);
		}
		return sb.toString();
	}

    /**
     * Costruzione testi standard per le sottosessioni a soglia
     */
	private String buildThresholdsSubAnnouncement(int type, int min, int max) {
		String result = "";

		switch (type) {
		case 1:
			// The unit is appended right after max, with no space. For example min 120 and max 150
			// gives "120", the conjunction, then "150" followed directly by the heart-rate unit.
			result = min + " " + getString(R.string.various_and_conjunction) + " " + max + getString(R.string.unit_heartrate);
			break;
		case 2:
			result = min + " " + getString(R.string.various_and_conjunction) + " " + max + getString(R.string.unit_watt_ext);
			break;
		// Types other than 1 and 2 give an empty string, which still fills its slot in the
		// announcement.
		default:
			break;
		}
		return result;
	}

	/**
	 * Costruzione testi standard per i periodi di pausa
	 */
	private String buildPauseSubAnnouncement(int type) {
		String result = "";
		switch (type) {
		case 3:
			 result = getString(R.string.subs_audio_stopped_pause);
			 break;
		 case 4:
			 result = getString(R.string.subs_audio_moving_pause);
			 break;
		 // Only 3, stopped, and 4, moving, have a pause text. Other types return an empty string.
		 default:
			 break;
		}
		return result;
	}

    /**
     * Aggiorna i sensori in funzione della presenza di una registrazione in atto
     */
    private void updateSensors() {
        TrainingRecordingService trainingRecordinService;
        boolean isRecording = false;

        // An unbound service counts as not recording, so the temporary sensor manager stays in
        // use.
        trainingRecordinService = trainingRecordingServiceConnection.getServiceIfBound();

        if (trainingRecordinService != null) {
            isRecording = trainingRecordinService.isRecording();
        }
        if (!isRecording) {
        	updateFromTempSensorManager();
        }
        else {
        	// While a recording runs, every call stops the temporary manager again before readings
        	// switch to the system sensor manager, so the stop must accept being repeated.
        	stopTempSensorManager();
        	updateFromSystemSensorManager();
        }
    }

}
