package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.TachimeterManager;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.TrackDataListener;
import ch.bribedex.sphcycling.fragment.RealTimeMapFragment;
import ch.bribedex.sphcycling.stats.TrainingStatistics;
import ch.bribedex.sphcycling.util.PrefUtils;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends SherlockFragmentActivity implements TrackDataListener,
        SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {

	// Debugging
	private static final String TAG = "SPH." + MainActivity.class.getSimpleName();

	//
	// Variabili e riferimenti a Risorse esterne
	//

	// Contesto applicazione
	private Activity activity;

	// Strumenti DB
	private TDTrainerProviderUtils tdtrainerProviderUtils;

	// Gestori Tachimetri
	private TachimeterManager tachimeterInternal, tachimeterExternal;
	/**
	 * Used only in sessions of type 10 and 11, for subsessions whose type is neither 1 nor 2. True
	 * shows heart rate and false shows power.
	 */
	private boolean internalTachimeterShowHeartrate = true;

	//
	// Variabili ad uso interno
	//

	// Flag
	private boolean isFirstCheckpointDone;
	private boolean isSecondCheckpointDone;
	private boolean isAllCheckpointDone;
	/**
	 * While true, unlocking is refused and the locked screen shows all four buttons with off
	 * icons.
	 */
	private boolean isCountdown;
	private boolean isStayFlashing, isJumpFlashing;
	private boolean isSecondStay, isSecondJump;

	// Timer e TimerTask
	private final Timer timer;
	private TimerTask timeJumpingTask;

	//
	// Dati calcolati durante Recording
	//

	// Contatori Subsessioni
	private int subsessionsCounter;

	// Flag gestione periodi di recording, screen lock
	public boolean isRecording;
	public boolean isRecordingPaused;

	// Dati Training in Recording
	private int chosenSessionType;
	private long chosenSessionId;
	private TrainingStatistics fromDbTrainingStatistics;

	// Dati aggiornati in Recording
	private float currentSpeed;
	private float currentPower;
	private int currentHeartrate;
	/**
	 * 0 shows speeds in km/h and any other value in mph.
	 */
	private int measureUnits;

	//
	// Per Screen Lock
	//

	// Layout
	private LinearLayout tachimeterLayout;
	private RelativeLayout layRecStopLeftRight, layRecStopSubSpecial;

	// Main Buttons
	private ImageButton btnGPS, btnGraph, btnSummary, btnTrainingList;
	private ImageButton btnRecStop, btnRecRight, btnPauseRight, btnStopLeft;
	private ImageButton btnLockUnlockSx, btnLockUnlockDx;
	private ImageButton btnSpecStay, btnSpecJump, btnSpecStop;
	private SeekBar sbLocker;

	/**
	 * Counts 250 ms ticks of the jump flashing task.
	 */
	private int counterJump;

	// Flag
	private boolean isScreenLocked;
	private boolean isChartShow;
	private boolean isSummaryShow;

	// Widget
	private TextView tvSpeedNow, tvPowerHeartNow;

	// Icone qualità segnali
	private ImageView imgGpsQuality, imgCardio, imgPower, imgCadence;
	
	// Mappa
	private RealTimeMapFragment mapFragment;

	// Handler
	private Handler handlerTimer;

	// Contatore per lo spegnimento automatico dello schermo
	private int counterSecsToAutolockScreen;

	private void launchRecordingJumpTask() {
		// A non-null task means the flashing is already running, so a second call never schedules
		// a parallel task.
		if (timeJumpingTask == null) {
			timeJumpingTask = new TimerTask() {
				@Override
				public void run() {
					// The TimerTask body runs on the Timer's thread, so every view change is
					// posted to handlerTimer instead of being made there.
					handlerTimer.post(new Runnable() {
						@Override
						public void run() {
							// A confirmed second jump while recording stores subsession state 2,
							// brings back the Stay, Stop and lock buttons, and ends the flashing.
							if (isSecondJump && isRecording) {
								// annullare task
								if (timeJumpingTask != null) {
									// Memorizzare su Preferences lo stato raggiunto (2)
									PrefUtils.setInt(activity, R.string.recording_current_subsession_state_key, 2);

									// Icona pulsante
									btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_off);

									// Bottoni
									btnSpecStay.setVisibility(View.VISIBLE);
									// Bottoni: imposta visibilità btn Stop
									btnSpecStop.setVisibility(View.VISIBLE);
									// Bottoni: layout Lock/Unlock Sx
									btnLockUnlockSx.setVisibility(View.VISIBLE);
									// Bottoni: layout Lock/Unlock Dx
									btnLockUnlockDx.setVisibility(View.VISIBLE);

									// Flag
									isStayFlashing = false;
									isSecondStay = false;
									isJumpFlashing = false;
									isSecondJump = false;

									// Timer
									timeJumpingTask.cancel();
									// Clearing the field lets launchRecordingJumpTask schedule a
									// new task, because a cancelled TimerTask cannot be scheduled
									// again.
									timeJumpingTask = null;
								}
							} else if ((counterJump * 250L)/1000 >= 5) {
								// Nessuna conferma entro 5 secondi: annulla

								Log.i(TAG, "Jump recording: ANNULLATO!");

								// Flag
								isJumpFlashing = false;
								isSecondJump = false;

								// Sblocco schermo
								unlockScreen(2);

								// Mostra solo Lock Sx/Dx
								btnLockUnlockSx.setVisibility(View.VISIBLE);
								btnLockUnlockDx.setVisibility(View.VISIBLE);

								// annullare task
								if (timeJumpingTask != null) {
									timeJumpingTask.cancel();
									timeJumpingTask = null;
								}
							} else {
								// flasha
								if ((counterJump % 2) == 0) btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_light);
								else btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_on);
								counterJump += 1;
							}
						}
					});
				}
			};
			// Runs at once and then every 250 ms. Each tick is one flash step, so 20 ticks make
			// the 5-second confirmation window.
			timer.schedule(timeJumpingTask, 0, 250);
		}
	}

	/* ------------------------------ *
	 * --- METODI PER AGGIORNARE UI --- *
	 * ------------------------------ */

	// Update UI with data, both values coming from session Db and live data
	private void updateUi(Activity activity) {
		if (fromDbTrainingStatistics != null) {
			// ##### Update Tachimetro esterno #####
			if (measureUnits == 0) tachimeterExternal.updateExternalTachimeter((float) (currentSpeed * 3.6), measureUnits, false);
			else tachimeterExternal.updateExternalTachimeter((float) (currentSpeed * 2.23693629), measureUnits, false);
			tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterExternal.invalidate();

			// Update widget
			int newSpeed = (int) Math.round(measureUnits == 0 ? currentSpeed * 3.6 : currentSpeed * 2.23693629);
			tvSpeedNow.setText(String.valueOf(newSpeed));

			// ##### Update Tachimetro interno #####
			if (chosenSessionType == 10 || chosenSessionType == 11) {
				List<Subsession> allSubs = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId);
				// subsessionsCounter is 1-based here. It must be between 1 and the list size, or
				// get() throws. The list is read from the database on every UI update.
				if (allSubs.get(subsessionsCounter - 1).getSubsessionType() == 1) {
					// Aggiorna puntatore, label e valore su tachimetro
					tachimeterInternal.updateInternalTachimeter(currentHeartrate, 1);
					// Update widget
					tvPowerHeartNow.setText(String.valueOf(Math.round(currentHeartrate)));
				} else if (allSubs.get(subsessionsCounter - 1).getSubsessionType() == 2) {
					// Aggiorna puntatore,label e valore su tachimetro
					tachimeterInternal.updateInternalTachimeter(currentPower, 0);
					// Update widget
					float tmp = currentPower;
					// Only the text is capped at 9999. The gauge above still gets the uncapped
					// power.
					if (tmp >= 9999.0F) tmp = 9999.0F;
					tvPowerHeartNow.setText(String.valueOf(Math.round(tmp)));
				} else {
					// Note: alla prima subsession decide lei l'unità da mostrare
					if (internalTachimeterShowHeartrate) {
						// Aggiorna puntatore, label e valore su tachimetro
						tachimeterInternal.updateInternalTachimeter(currentHeartrate, 1);
						// Update widget
						tvPowerHeartNow.setText(String.valueOf(Math.round(currentHeartrate)));
					} else {
						// Aggiorna puntatore,label e valore su tachimetro
						tachimeterInternal.updateInternalTachimeter(currentPower, 0);
						// Update widget
						float tmp = currentPower;
						if (tmp >= 9999.0F) tmp = 9999.0F;
						tvPowerHeartNow.setText(String.valueOf(Math.round(tmp)));
					}
				}
			} else {
				// Outside session types 10 and 11 the setting decides, and heart rate is shown
				// when it has never been set.
				if (PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true)) {
					tachimeterInternal.updateInternalTachimeter(currentHeartrate, 1);
					// Update widget
					tvPowerHeartNow.setText(String.valueOf(Math.round(currentHeartrate)));
				} else {
					tachimeterInternal.updateInternalTachimeter(currentPower, 0);
					// Update widget
					float tmp = currentPower;
					if (tmp >= 9999.0F) tmp = 9999.0F;
					tvPowerHeartNow.setText(String.valueOf(Math.round(tmp)));
				}
			}
			tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterInternal.invalidate();
		} else {
			// ##### Azzera tachimetri #####
			resetUi(activity);
		}
	}

	/**
	 * Zeroes both gauges and both texts. The internal gauge mode follows the setting even during a
	 * type 10 or 11 session.
	 */
	public void resetUi(Activity activity) {
		// Tachimetro esterno
		tachimeterExternal.updateExternalTachimeter(0, measureUnits, false);
		tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterExternal.invalidate();

		// Update widget
		tvSpeedNow.setText("0");

		// Tachimetro interno
		if (PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true)) {
			tachimeterInternal.updateInternalTachimeter(0, 1);
			// Update widget
			tvPowerHeartNow.setText("0");
		} else {
			tachimeterInternal.updateInternalTachimeter(0, 0);
			// Update widget
			tvPowerHeartNow.setText("0");
		}
		tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterInternal.invalidate();
	}

	/* ------------------------------- *
	 * --- LISTENER E SCREEN LOCK --- *
	 * ------------------------------- */

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The lock slider rests at 50, and an unlock is a drag outward through three bands in
		// order: 40–60 (50 excluded), then 30–40 or 60–70, then 20–30 or 70–80. Each band counts
		// only after the one before it, and only for changes made by the user. A drag that skips
		// past a band before it registers gives no checkpoint for that band. The side of each band
		// is not tracked.
		if (fromUser == true && ((progress >= 40 && progress < 50) || (progress > 50 && progress <= 60))) {
			isFirstCheckpointDone = true;
		} else if (fromUser == true && isFirstCheckpointDone == true && ((progress >= 30 && progress < 40) || (progress > 60 && progress <= 70))) {
			isSecondCheckpointDone = true;
		} else if (fromUser == true && isSecondCheckpointDone == true && ((progress >= 20 && progress < 30) || (progress > 70 && progress <= 80))) {
			isAllCheckpointDone = true;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Touching the slider restarts the count toward the automatic screen lock.
		counterSecsToAutolockScreen = 0;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Sblocco schermo
		sbLocker = seekBar;

		// Unlocking needs a locked screen, all three checkpoints, no countdown, and a release
		// beyond 80 or below 20. Any other release snaps the thumb back to 50.
		if (isScreenLocked && isAllCheckpointDone && isCountdown == false && (seekBar.getProgress() > 80 || seekBar.getProgress() < 20)) {
			Log.i(TAG, "Schermo sbloccato!");
			seekBar.setProgress(50);
			// The checkpoint flags are cleared only here, after a successful unlock.
			isFirstCheckpointDone = false;
			isSecondCheckpointDone = false;
			isAllCheckpointDone = false;
			// Session types 10 and 11 reopen the special Stay/Jump/Stop layout (mode 2) while
			// running, or the start button (mode 0) while paused. Other recordings get the
			// left/right layout (mode 1).
			if (isRecording) {
				if (chosenSessionType == 11 || chosenSessionType == 10) unlockScreen(!isRecordingPaused ? 2
						: 0);
				else unlockScreen(1);
			} else unlockScreen(0);
		} else seekBar.setProgress(50);
	}

	/**
	 * Configura schermo secondo le preferenze dell'utente ed abilita SeekLocker
	 */
	private void lockScreen() {
		// Hides every record control and leaves only the slider and the two lock buttons, then
		// sets a slider thumb that matches the recording, paused or idle state.
		isScreenLocked = true;

		// Nascondi layouts
		btnRecStop.setVisibility(View.INVISIBLE);
		layRecStopLeftRight.setVisibility(View.INVISIBLE);
		layRecStopSubSpecial.setVisibility(View.INVISIBLE);

		// Attiva sbLocker
		sbLocker.setVisibility(View.VISIBLE);

		// Attiva layout Lock/Unlock sx
		btnLockUnlockSx.setVisibility(View.VISIBLE);
		btnLockUnlockSx.setImageResource(R.drawable.device_access_not_secure);

		// Attiva layout Lock/Unlock dx
		btnLockUnlockDx.setVisibility(View.VISIBLE);
		btnLockUnlockDx.setImageResource(R.drawable.device_access_not_secure);

		// Imposta icona lucchetto e parametri per sbLocker
		if (isRecording && !isRecordingPaused) {
			// ##### Imposta lucchetto e parametri per base Recording #####
			Drawable lockIconRecording = getResources().getDrawable(R.drawable.btn_locker_recording);
			lockIconRecording.setBounds(new Rect(0, 0, lockIconRecording.getIntrinsicWidth(), lockIconRecording.getIntrinsicHeight()));
			sbLocker.setThumb(lockIconRecording);
			// Setting max to 0 and then to 100, and progress to 0 and then to 50, forces the
			// slider to redraw with the new thumb. It ends at 50 on a 0–100 scale, which is what
			// the bands in onProgressChanged assume.
			sbLocker.setMax(0);
			sbLocker.setMax(100);
			sbLocker.setProgress(0); // Erase thumb drawn in other side
			sbLocker.setProgress(50); // Move thumb to center
			// ##### Fine impostazioni #####
		} else if (isRecording && isRecordingPaused) {
			// ##### Imposta lucchetto e parametri per base Pause #####
			Drawable lockIconPaused = getResources().getDrawable(R.drawable.btn_locker_paused);
			lockIconPaused.setBounds(new Rect(0, 0, lockIconPaused.getIntrinsicWidth(), lockIconPaused.getIntrinsicHeight()));
			sbLocker.setThumb(lockIconPaused);
			sbLocker.setMax(0);
			sbLocker.setMax(100);
			sbLocker.setProgress(0); // Erase thumb drawn in other side
			sbLocker.setProgress(50); // Move thumb to center
			// ##### Fine impostazioni #####
		} else {
			// ##### Imposta lucchetto e parametri per base Singular #####
			Drawable lockIconStandard = getResources().getDrawable(R.drawable.btn_locker_standard);
			lockIconStandard.setBounds(new Rect(0, 0, lockIconStandard.getIntrinsicWidth(), lockIconStandard.getIntrinsicHeight()));
			sbLocker.setThumb(lockIconStandard);
			sbLocker.setMax(0);
			sbLocker.setMax(100);
			sbLocker.setProgress(0); // Erase thumb drawn in other side
			sbLocker.setProgress(50); // Move thumb to center
			// ##### Fine impostazioni #####
		}

		// ##### Imposta icone sui bottoni #####
		manageFourButtonsIcons(true);
		// ##### Fine bottoni #####
		
		// Bacchetta Mappa fragment
		if (mapFragment != null) mapFragment.setScreenLocked(isScreenLocked);
	}

	/**
	 * Configura schermo secondo le preferenze dell'utente ed abilita Recording
	 */
	private void unlockScreen(int lockMode) {
		// lockMode: 0 = non recording -> Attiva layRecStop e rendilo Start
		// lockMode: 1 = normal recording -> Attiva layRecStopLeftRight
		// lockMode: 2 = special recording -> Attiva layRecStopSubSpecial
		// altri valori: nessuna ulteriore modifica

		isScreenLocked = false;

		// Any other lockMode returns below after this line. The screen is then unlocked with
		// btnRecStop visible, and the slider, lock icons and map are left unchanged.
		btnRecStop.setVisibility(View.VISIBLE);

		// Rendi visibile solo il giusto layout / bottone
		if (lockMode == 0) {
			layRecStopLeftRight.setVisibility(View.GONE);
			layRecStopSubSpecial.setVisibility(View.GONE);
			btnRecStop.setVisibility(View.VISIBLE);
			btnRecStop.setImageResource(R.drawable.btn_rec_full);
		} else if (lockMode == 1) {
			btnRecStop.setVisibility(View.GONE);
			layRecStopSubSpecial.setVisibility(View.GONE);
			layRecStopLeftRight.setVisibility(View.VISIBLE);
			// When paused, Play replaces Pause in the same spot. Stop stays visible either way.
			if (isRecordingPaused) {
				btnRecRight.setVisibility(View.VISIBLE); // Play
				btnPauseRight.setVisibility(View.INVISIBLE); // Pause
				btnStopLeft.setVisibility(View.VISIBLE); // Stop
			} else {
				btnRecRight.setVisibility(View.INVISIBLE); // Play
				btnPauseRight.setVisibility(View.VISIBLE); // Pause
				btnStopLeft.setVisibility(View.VISIBLE); // Stop
			}
		} else if (lockMode == 2) {
			btnRecStop.setVisibility(View.GONE);
			layRecStopLeftRight.setVisibility(View.GONE);
			layRecStopSubSpecial.setVisibility(View.VISIBLE);
			btnSpecStay.setVisibility(View.VISIBLE); // Stay
			btnSpecJump.setVisibility(View.VISIBLE); // Jump
			btnSpecStop.setVisibility(View.VISIBLE); // Stop
		} else {
			return;
		}

		// Attiva layouts per lock/unlock
		sbLocker.setVisibility(View.INVISIBLE); // SeekLocker
		btnLockUnlockSx.setVisibility(View.VISIBLE); // Lock/Unlock Sx
		btnLockUnlockSx.setImageResource(R.drawable.device_access_secure);
		btnLockUnlockDx.setVisibility(View.VISIBLE); // Lock/Unlock Dx
		btnLockUnlockDx.setImageResource(R.drawable.device_access_secure);

		// ##### Imposta icone sui bottoni #####
		manageFourButtonsIcons(false);
		// ##### Fine bottoni #####
		
		// Bacchetta Mappa fragment
		if (mapFragment != null) mapFragment.setScreenLocked(isScreenLocked);
	}
	
	/**
	 * Gestisce le icone sui bottoni GPS, Graph, Summary, TrainingList:
	 * Modifica interfaccia in base alla condizione dello schermo e alla visualizzazione di una data schermata
	 * 
	 * @param isLocked true se lo schermo è bloccato
	 */
	private void manageFourButtonsIcons(boolean isLocked) {
		// Picks icons for the four buttons from lock state, countdown, recording and the view on
		// screen. An INVISIBLE tachimeterLayout means the map is showing. When locked or
		// recording, the training-list button always gets its off icon, and it gets its on icon
		// only when unlocked and not recording.
		if (isLocked) {
			// ##### Schermo bloccato #####
			if (isCountdown) {
				btnGPS.setImageResource(R.drawable.ic_gps_off);
				btnGraph.setImageResource(R.drawable.ic_graph_off);
				btnSummary.setImageResource(R.drawable.ic_summary_off);
				btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
			} else if (isChartShow) {
				// Grafici On
				btnGPS.setImageResource(R.drawable.ic_gps_on);
				btnGraph.setImageResource(R.drawable.ic_tachimeter_on);
				btnSummary.setImageResource(R.drawable.ic_summary_on);
				btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
			} else if (isSummaryShow) {
				// Riepilogo On
				btnGPS.setImageResource(R.drawable.ic_gps_on);
				btnGraph.setImageResource(R.drawable.ic_graph_off);
				btnSummary.setImageResource(R.drawable.ic_tachimeter_on);
				btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
			} else if (tachimeterLayout.getVisibility() == View.INVISIBLE) {
				// Mappa On
				btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
				btnGraph.setImageResource(R.drawable.ic_graph_off);
				btnSummary.setImageResource(R.drawable.ic_summary_on);
				btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
			} else {
				// Tachimetro On
				btnGPS.setImageResource(R.drawable.ic_gps_on);
				btnGraph.setImageResource(R.drawable.ic_graph_off);
				btnSummary.setImageResource(R.drawable.ic_summary_on);
				btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
			}
		} else {
			// ##### Schermo sbloccato #####
			if (isRecording) {
				// ##### Bottoni per Recording ARMATI #####
				if (isChartShow) {
					// Grafici On
					btnGPS.setImageResource(R.drawable.ic_gps_on);
					btnGraph.setImageResource(R.drawable.ic_tachimeter_on);
					btnSummary.setImageResource(R.drawable.ic_summary_on);
					btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
				} else if (isSummaryShow) {
					// Riepilogo On
					btnGPS.setImageResource(R.drawable.ic_gps_on);
					btnGraph.setImageResource(R.drawable.ic_graph_on);
					btnSummary.setImageResource(R.drawable.ic_tachimeter_on);
					btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
				} else if (tachimeterLayout.getVisibility() == View.INVISIBLE) {
					// Mappa On
					btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
					btnGraph.setImageResource(R.drawable.ic_graph_on);
					btnSummary.setImageResource(R.drawable.ic_summary_on);
					btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
				} else {
					// Tachimetro On
					btnGPS.setImageResource(R.drawable.ic_gps_on);
					btnGraph.setImageResource(R.drawable.ic_graph_on);
					btnSummary.setImageResource(R.drawable.ic_summary_on);
					btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
				}
			} else {
				// ##### Bottoni per Recording DISARMATI #####
				if (isSummaryShow) {
					// Riepilogo On
					btnGPS.setImageResource(R.drawable.ic_gps_on);
					btnGraph.setImageResource(R.drawable.ic_graph_off);
					btnSummary.setImageResource(R.drawable.ic_tachimeter_on);
					btnTrainingList.setImageResource(R.drawable.ic_change_training_on);
				} else if (tachimeterLayout.getVisibility() == View.INVISIBLE) {
					// Mappa On
					btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
					btnGraph.setImageResource(R.drawable.ic_graph_off);
					btnSummary.setImageResource(R.drawable.ic_summary_on);
					btnTrainingList.setImageResource(R.drawable.ic_change_training_on);
				} else {
					// Tachimetro On
					btnGPS.setImageResource(R.drawable.ic_gps_on);
					btnGraph.setImageResource(R.drawable.ic_graph_off);
					btnSummary.setImageResource(R.drawable.ic_summary_on);
					btnTrainingList.setImageResource(R.drawable.ic_change_training_on);
				}
			}
		}
	}
	
	/**
	 * A stored value of -1 means no signal for that sensor, so its icon is not shown. Showing
	 * never hides an icon that is already visible, and hiding always sets all four to GONE.
	 */
	private void manageQualitySignals(boolean visible) {
		if (visible) {
			// Rendere visibile GPS
			imgGpsQuality.setVisibility(View.VISIBLE);
			
			// Rendere visibile cardio, se presente
			if (PrefUtils.getInt(activity, R.string.recording_signal_cardio_key, -1) != -1) imgCardio.setVisibility(View.VISIBLE);
			
			// Rendere visibile potenza, se presente
			if (PrefUtils.getInt(activity, R.string.recording_signal_power_key, -1) != -1) imgPower.setVisibility(View.VISIBLE);
			
			// Rendere visibile cadenza, se presente
			if (PrefUtils.getInt(activity, R.string.recording_signal_cadence_key, -1) != -1) imgCadence.setVisibility(View.VISIBLE);
		} else {
			// Rendere invisibili tutti i segnali
			imgGpsQuality.setVisibility(View.GONE);
			imgCardio.setVisibility(View.GONE);
			imgPower.setVisibility(View.GONE);
			imgCadence.setVisibility(View.GONE);
		}
	}
	
	// Mostra un alert dialog che informa l'utente sul ripristino della sessione
	public void showSessionResetAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.activity_main_session_restored_title));
		alertDialog.setMessage(getString(R.string.activity_main_session_restored_text));
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing.
			}
		});
		alertDialog.show();
	}

	// Mostra un alert dialog che informa l'utente sui parametri mancanti e apre la creazione account
	public void showMissingParamsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.activity_main_missing_params_title));
		alertDialog.setMessage(getString(R.string.activity_main_missing_params_text));
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(activity, AccountCreateActivity.class);
				intent.putExtra("SourceActivity", "Main");
				// Tells the account screen that the user came from here.
				activity.startActivity(intent);
				// Finishing this activity means going back from account creation does not return
				// to this screen.
				activity.finish();
			}
		});
		alertDialog.show();
	}

}
