package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.TachimeterManager;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.TrackDataHub;
import ch.bribedex.sphcycling.content.TrackDataListener;
import ch.bribedex.sphcycling.content.TrackDataType;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.dialog.PayDialog;
import ch.bribedex.sphcycling.service.TrainingRecordingService;
import ch.bribedex.sphcycling.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphcycling.service.sensor.SensorManagerFactory;
import ch.bribedex.sphcycling.service.sensor.TDSensorManager;
import ch.bribedex.sphcycling.stats.TrainingStatistics;
import ch.bribedex.sphcycling.util.DevelopmentTools;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends SherlockFragmentActivity implements SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener, TrackDataListener
{
	private static final String TAG = "SPH." + MainActivity.class.getSimpleName();

	// Constants ----------------------------------------------------------------------------------------------------
	private static final String DLGTAG_HELPER_MAIN = "helper_dialog";
    private static final int COUNTDOWN_TIMER_PACE = 28;
    private static final long STATUS_BAR_PACE = 250L;
	
	// Supports for Activity ----------------------------------------------------------------------------------------
	private Activity activity;
	private Handler handler;
	private Handler handlerTimer;
	private TextView tvCountdown;
	private FragmentManager fm;

	// Supports for data --------------------------------------------------------------------------------------------
	private TDTrainerProviderUtils tdtrainerProviderUtils;
	/**
	 * 0 means no paid features; -1 additionally blocks sync in the menu.
	 */
	private int accountLevel = 0;

	// Main window & tachimeters ------------------------------------------------------------------------------------
	private TachimeterManager tachimeterCountdown;
	private TachimeterManager tachimeterInternalTarget;
	private boolean internalTachimeterShowHeartrate = true;

	// Boolean values -----------------------------------------------------------------------------------------------
	private boolean isCountdown;
	private boolean isScreenLocked;

	// Buttons (Recording Start, Stop, ...) -------------------------------------------------------------------------
	private ImageButton btnRecStop;
	private ImageButton btnSpecStay;
	private ImageButton btnSpecJump;
	private ImageButton btnSpecStop;
	private ImageButton btnLockUnlockSx;
	private ImageButton btnLockUnlockDx;

	// Boolean for buttons flashing ---------------------------------------------------------------------------------
	private boolean isStopFlashing;
	private boolean isSecondStop;
	private boolean isStayFlashing;
	private boolean isJumpFlashing;
	private boolean isSecondStay;
	private boolean isSecondJump;

	// Recording data -----------------------------------------------------------------------------------------------
	public boolean isRecording;
	private long recordingSessionId;
	private int subsessionsCounter;
	private TrackDataHub trackDataHub;
	private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
	private TDSensorManager tempSensorManager;
	private TrainingStatistics fromDbTrainingStatistics;

	// Chosen Session data (for real-time recording) ----------------------------------------------------------------
	private int chosenSessionType;
	private long chosenSessionId;

	// Counter etc. for the session counter -------------------------------------------------------------------------
	private int counterCountdown;
	private int counterSlice;
	private int[] colorArray;
	private int color;
	private int numberDim;

	// TimerTasks for recording buttons flash -----------------------------------------------------------------------
	private int counterStop;
	private int counterStay;
	private final Timer timer;
	private TimerTask timeStartingTask;
	private TimerTask timeStoppingTask;
	private TimerTask timeStayingTask;
	
	/**
	 * Releases the factory's temporary manager and clears the field, so the next update acquires a
	 * fresh one.
	 */
	private void stopTempSensorManager() {
        if (tempSensorManager != null) {
            SensorManagerFactory.releaseTempSensorManager();
            tempSensorManager = null;
        }
    }
	
	private void updateFromTempSensorManager() {
		// Acquired only once; later calls reuse the held manager until it is released.
		if (tempSensorManager == null) {
			tempSensorManager = SensorManagerFactory.getTempSensorManager(activity);
		}
	}
	
	private void updateFromSystemSensorManager() {
        TrainingRecordingService trainingRecordingService = trainingRecordingServiceConnection.getServiceIfBound();

        // Logs and returns when the recording service is not bound.
        if (trainingRecordingService == null) {
            Log.d(TAG, "Cannot get the track recording service.");
            return;
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		// Levels 0 and below show the pay icons on the four paid entries. Level -1 also marks sync
		// as paid.
		if (accountLevel <= 0) {
			menu.findItem(R.id.menu_calendar).setIcon(R.drawable.menu_calendar_pay);
			menu.findItem(R.id.menu_test).setIcon(R.drawable.menu_test_pay);
			menu.findItem(R.id.menu_models).setIcon(R.drawable.menu_session_pay);
			menu.findItem(R.id.menu_equipments).setIcon(R.drawable.menu_equipment_pay);
		}
		if (accountLevel == -1) {
			menu.findItem(R.id.menu_sync).setIcon(R.drawable.menu_sync_pay);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Menu actions work only when the screen is unlocked and nothing is recording. A locked,
		// idle screen is locked again, and during recording the tap is ignored.
		if(!isScreenLocked && !isRecording)
		{
			// Resets the lock state before acting on the chosen item.
			unlockScreen(0);
			switch(item.getItemId())
			{
				case android.R.id.home:
					// Back button
					activity.finish();
					break;
				case R.id.menuHelp:
	            {
    				FragmentTransaction ft = fm.beginTransaction();
    				Fragment prev = fm.findFragmentByTag(DLGTAG_HELPER_MAIN);
    				
    				// Shows the helper only if one is not already showing under the same tag, so
    				// repeated taps never stack dialogs.
    				if (prev == null) {
    					ft.addToBackStack(null);
    					HelperDialog myHelperDialog = new HelperDialog();
    					myHelperDialog.show(ft, DLGTAG_HELPER_MAIN);
    					myHelperDialog.passData(activity, 0);
    				}
	            }
					break;
				case R.id.menu_calendar:
				{
					// Paid entries need accountLevel of 1 or more; lower levels get PayDialog mode
					// 1.
					if (accountLevel >= 1) {
						Intent intent = new Intent(activity, CalendarSchedulerActivity.class);
						intent.putExtra("SourceActivity", "SchedulazioneSessione");
						// Launch activity
						activity.startActivity(intent);
						// Navigation entries finish this activity after starting the next one.
						activity.finish();
					} else {
						new PayDialog(activity, 1).show();
					}
				}
					break;
				case R.id.menu_history:
				{
					Intent intent = new Intent(activity, MultiListActivity.class);
					intent.putExtra("DestinationActivity", "History");
					// Launch activity
					activity.startActivity(intent);
					activity.finish();
				}
					break;
				case R.id.menu_paths:
				{
					Intent intent = new Intent(activity, MultiListActivity.class);
					intent.putExtra("DestinationActivity", "Paths");
					// Launch activity
					activity.startActivity(intent);
					activity.finish();
				}
					break;
				case R.id.menu_test:
				{
					if (accountLevel >= 1) {
						Intent intent = new Intent(activity, MultiListActivity.class);
						intent.putExtra("DestinationActivity", "TestHistory");
						// Launch activity
						activity.startActivity(intent);
						activity.finish();
					} else {
						new PayDialog(activity, 1).show();
					}
				}
					break;
				case R.id.menu_models:
				{
					if (accountLevel >= 1) {
						Intent intent = new Intent(activity, AllModelsActivity.class);
						// Launch activity
						activity.startActivity(intent);
						activity.finish();
					} else {
						new PayDialog(activity, 1).show();
					}
				}
					break;
				case R.id.menu_equipments:
				{
					if (accountLevel >= 1) {
						Intent intent = new Intent(activity, EquipmentsListActivity.class);
						// Launch activity
						activity.startActivity(intent);
						activity.finish();
					} else {
						new PayDialog(activity, 1).show();
					}
				}
					break;
				case R.id.menu_user_profile:
				{
					Intent intent = new Intent(activity, AccountCreateActivity.class);
					intent.putExtra("SourceActivity", "Main");
					// Launch activity
					activity.startActivity(intent);
					activity.finish();
				}
					break;
				case R.id.menu_settings:
				{
					Intent intent = new Intent(activity, SettingsActivity.class);
					// Launch activity
					activity.startActivity(intent);
					activity.finish();
				}
					break;
				case R.id.menu_sync:
				{
					String username = PrefUtils.getString(activity,
							R.string.settings_profile_account_username_key, "");
					// Sync needs a stored username and a level of 0 or more; otherwise PayDialog
					// mode 0 is shown.
					if (username.isEmpty() || accountLevel < 0) {
						new PayDialog(activity, 0).show();
					} else {
						Log.e(TAG, "---> Syncro launched...");
						tdtrainerProviderUtils.serverSync(activity);
					}
				}
					break;
				case R.id.menu_eshop:
					SystemUtils.openEshopInBrowser(activity);
					break;
				case R.id.menuDwlDb:
					DevelopmentTools.copyDbToMicroSd(activity);
					break;
				default:
					break;
			}
		}
		else if(isScreenLocked && !isRecording)
		{
			lockScreen();
		}
		// Returns false in every branch, including after handling an item.
		return false;
	}
	
	/**
	 * @return the trackDataHub
	 */
	public TrackDataHub getTrackDataHub() {
		return trackDataHub;
	}

	/**
	 * Resumes tracker data hub.
	 * This starts {@link TrackDataListener} registration.
	 */
	private synchronized void resumeTrackDataHub() {
		trackDataHub.registerTrackDataListener(this,
				EnumSet.of(TrackDataType.SELECTED_SESSION, TrackDataType.SESSIONS_TABLE,
						TrackDataType.SUBSESSIONS_TABLE, TrackDataType.LOCATION, TrackDataType.GPSFIX));
	}

	/**
	 * Pauses tracker data hub.
	 * This stops {@link TrackDataListener} registration.
	 */
	private synchronized void pauseTrackDataHub() {
		// Requires trackDataHub to be set; the listener gets no further callbacks after this.
		trackDataHub.unregisterTrackDataListener(this);
	}

	/**
	 * Checks whether a track data hub is available for the selected session.
	 * 
	 * @return true if the track data hub is set, false otherwise
	 */
	private synchronized boolean isSelectedSessionRecording() {
		// This only tests that a hub exists, not the recording state of the session.
		return (trackDataHub != null);
	}
	
	// Updates the recording time shown in the tachimeter
	private final Runnable updateTotalTime;
	
    boolean isTimerRunning;
    /**
     * Removing the callbacks stops the periodic updates until resumeTimer is called again.
     */
    private synchronized void pauseTimer() {
    	// Stop timer
		if (isTimerRunning) {
			isTimerRunning = false;
			handler.removeCallbacks(updateTotalTime);
		}
    }

    /**
     * The flag keeps updateTotalTime from being posted twice. The first update comes one second
     * after resuming.
     */
    private synchronized void resumeTimer() {
		// Start timer if not running
		if (!isTimerRunning) {
			handler.postDelayed(updateTotalTime, 1000);
			isTimerRunning = true;
		}
    }
	
	/* Implementations of TrackDataListener ************************/
	
	@Override
	public void onLocationStateChanged(LocationState locationState) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// Not implemented yet
	}

	@Override
	public void onHeadingChanged(double heading) {
		// Not implemented yet
	}
	
	@Override
	public void onSelectedSessionChanged(final Session session) {}
	
	@Override
	public void onSessionUpdated(final Session session) {
		// Listener callbacks are moved onto the UI thread before touching views or statistics.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Cleared first, so a null session leaves no stale statistics. The UI is refreshed
				// only when a session is present.
				fromDbTrainingStatistics = null;
				if (session != null) {
					fromDbTrainingStatistics = session.getTrainingStatistics();
					updateUi(activity);
				}
			}
		});
	}

	@Override
	public void onSubsessionUpdated() {
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				subsessionsCounter++;
				showSubsessionArrowsInTachymeter(false, false);
				
				Subsession currentSubsession;
				// The list position is taken from the running count. The first update reads index
				// 0, so the count must stay at or below the number of subsessions stored for
				// chosenSessionId.
				List<Subsession> allSubs = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId);
				currentSubsession = allSubs.get(subsessionsCounter - 1);
				
				// Type 1 sets a heart-rate target (mode 1) and type 2 a non-heart-rate target
				// (mode 0). Any other type has no range (0, 0), and the user preference chooses
				// between mode 1 and mode 2.
				if (currentSubsession.getSubsessionType() == 1) {
					internalTachimeterShowHeartrate = true;
					tachimeterInternalTarget.updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(), currentSubsession.getSubsessionValueMax(), 1);
				} else if (currentSubsession.getSubsessionType() == 2) {
					internalTachimeterShowHeartrate = false;
					tachimeterInternalTarget.updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(), currentSubsession.getSubsessionValueMax(), 0);
				} else {
					internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
					tachimeterInternalTarget.updateInternalTargetTachimeter(0.0f, 0.0f, !internalTachimeterShowHeartrate ? 2 : 1);
				}
				
				setTachimeterAppearance();
				
				tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
				tachimeterInternalTarget.invalidate();
			}
		});
	}

	@Override
	public void onSampledInSessionSample(Location location) {
		// Not implemented yet
	}

	@Override
	public void onSampledOutSessionSample(Location location) {
		// Not implemented yet
	}
	
	@Override
	public void onSegmentSplit(Location location) {
		// Not implemented yet
	}

	@Override
	public void onNewSessionSamplesDone() {
		// Not implemented yet
	}

	@Override
	public void clearSessionSamples() {
		// Not implemented yet
	}

	@Override
	public boolean onMeasureUnitsChanged(int newMeasureUnits) {
		return false;
	}

	@Override
	public boolean onReportSpeedChanged(boolean reportSpeed) {
		return false;
	}

	@Override
	public boolean onMinRecordingDistanceChanged(int minRecordingDistance) {
		return false;
	}

    @Override
    public void onGpsFixChanged(boolean isFixed) {
    }

	/* Implementations of TimerTasks *******************************/
	
	private void launchCountdownTask()
	{
		if(timeStartingTask == null)
		{
			timeStartingTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// TimerTask runs on the Timer thread, so every view and counter change is
					// posted to handlerTimer and runs on that handler's thread.
					handlerTimer.post(new Runnable()
					{
						public void run()
						{
							if(counterSlice == 0 && counterCountdown >= 0)
							{
								/* if timer not exceeded, updates its graphic and sound */
								if(colorArray != null)
								{
									/* if user has selected the spare stage, sets its color and starts up */
									color = getResources().getColor(colorArray[colorArray.length - counterCountdown - 1]);
						            
								} else {
									 /* if user has selected no spare stages, sets its color and starts up */
									color = getResources().getColor(R.color.orangeBkg);
								}
								
								// Reset once per step; it then grows by 2 each tick, so the number
								// swells from about 30 to about 100 points within a second.
								numberDim = 28;
								// Speaks only on the first tick of a step. From 10 down it speaks
								// every number, above that only multiples of ten, and 0 is spoken
								// as "go".
								if (counterCountdown <= 10 || (counterCountdown % 10 == 0)) { // announces the last ten seconds and every tenth second
									if (counterCountdown != 0) {
										speakAnnouncement(Integer.toString(counterCountdown), true, true);
									} else {
										speakAnnouncement(getString(R.string.various_go), true, true);
									}
								}
							}

							// The slice counter wraps after 36. Only then does the displayed
							// number go down.
							if(counterSlice == 36)
							{
								counterSlice = 0;
								counterCountdown--;
							} else {
								counterSlice++;
							}
							
							if(counterCountdown < 0 && !isRecording)
							{	
								/* if timer exceeded, updates its graphic and starts the recording */
								if(timeStartingTask != null)
								{
									timeStartingTask.cancel();
									timeStartingTask = null;
									isCountdown = false;
								}
								
								startRecording();
								
							} else if(counterCountdown >= 0) {
								/* if timer not exceeded, updates its graphic */
								/* updates timer numbers */
								numberDim += 2;
								tvCountdown.setTextSize(numberDim);
								if (counterCountdown != 0) {
									tvCountdown.setText(String.valueOf(counterCountdown));
								} else {
									tvCountdown.setText(getString(R.string.various_go));
								}
								tachimeterCountdown.updateTimer(counterSlice, color);
								tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
								tachimeterCountdown.invalidate();
							}
						}   
					});
				}
			};
			// Runs every 28 ms. A countdown step lasts 37 ticks (counterSlice 0 to 36), so about
			// 37 × 28 = 1036 ms, roughly one second per number.
			timer.schedule(timeStartingTask, 0, COUNTDOWN_TIMER_PACE);
		}
	}

	private void launchRecordingStopTask()
	{
		if( timeStoppingTask == null )
		{
			timeStoppingTask = new TimerTask()
			{
				public void run()
				{
					handlerTimer.post(new Runnable()
					{
						public void run()
						{
                            final Session stoppingSession;
							// The stop is confirmed only by a second press while recording is
							// still active. Otherwise the flashing window keeps counting.
							if(!isSecondStop || !isRecording )
							{
								// 20 ticks × 250 ms = 5 s without a second press cancels the stop
								// and gives the controls back.
								if(counterStop * STATUS_BAR_PACE / 1000 >= 5)
								{
									Log.i(TAG, "Stop recording: ANNULLATO!");

									isStopFlashing = false;
									isSecondStop = false;
									
									// Session types 10 and 11 unlock with mode 2 and every other
									// type with mode 1, matching how those types are confirmed
									// below.
									unlockScreen(chosenSessionType == 10 || chosenSessionType == 11 ? 2 : 1);
									btnLockUnlockSx.setVisibility(View.VISIBLE);
									btnLockUnlockDx.setVisibility(View.VISIBLE);

									if(timeStoppingTask != null)
									{
										timeStoppingTask.cancel();
										timeStoppingTask = null;
									}

								} else {
									if(counterStop % 2 == 0)
										btnRecStop.setImageResource(R.drawable.btn_stop_flash_off);
									 else 
										btnRecStop.setImageResource(R.drawable.btn_stop_flash_on);
									counterStop++;
								}
							} else {
								stoppingSession = tdtrainerProviderUtils.getSession(recordingSessionId);
								// For session types 10 and 11 a confirmed stop opens a dialog
								// instead of calling stopRecording directly.
								if (stoppingSession.getSessionType() != 10 && stoppingSession.getSessionType() != 11) {
									/* if timer exceeded, updates its graphic and end the recording */
									Log.i(TAG, "Stop recording: CONFERMATO!");

									if(timeStoppingTask != null)
									{
										timeStoppingTask.cancel();
										timeStoppingTask = null;
									}
									
									stopRecording();
								} else {
									Log.i(TAG, "Stop recording: CONFERMATO! Lancio il dialog per le schedulate...");
									if(timeStoppingTask != null)
									{
										showPrematureScheduledSessionStopDialog();
										timeStoppingTask.cancel();
										timeStoppingTask = null;
									}
								}
							}
						}   
					});
				 }
			};
			// Ticks every 250 ms. Each tick toggles the stop button image, so it flashes on and
			// off twice a second.
			timer.schedule(timeStoppingTask, 0, STATUS_BAR_PACE);
		}
	}

    private void launchRecordingStayTask()
    {
        if(timeStayingTask == null)
        {
            timeStayingTask = new TimerTask()
            {
                public void run()
                {
                    handlerTimer.post(new Runnable()
                    {
                        public void run()
                        {
                            if(!isSecondStay || !isRecording)
                            {
                                // Same 5 s window as the stop task: 20 ticks at 250 ms without a
                                // second press cancels the stay.
                                if(counterStay * STATUS_BAR_PACE / 1000 >= 5)
                                {
                                    Log.i(TAG, "Stay recording: ANNULLATO!");

                                    isStayFlashing = false;
                                    isSecondStay = false;

                                    unlockScreen(2);
                                    btnLockUnlockSx.setVisibility(View.VISIBLE);
                                    btnLockUnlockDx.setVisibility(View.VISIBLE);

                                    if(timeStayingTask != null)
                                    {
                                        timeStayingTask.cancel();
                                        timeStayingTask = null;
                                    }

                                } else {
                                    if(counterStay % 2 == 0)
                                        btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_light);
                                    else
                                        btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_on);
                                    counterStay++;
                                }
                            } else {
                                 // Checked again because recording may have ended between the
                                 // second press and this tick.
                                 if (isRecording) {
                                    if(timeStayingTask != null)
                                    {

										// Call to stay current subsession
                                        PrefUtils.setInt(activity, R.string.recording_current_subsession_state_key, 3);

                                        /* updates the buttons */
                                        btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_off);
                                        btnSpecJump.setVisibility(View.VISIBLE);
                                        btnSpecStop.setVisibility(View.VISIBLE);
                                        btnLockUnlockSx.setVisibility(View.VISIBLE);
                                        btnLockUnlockDx.setVisibility(View.VISIBLE);

                                        isStayFlashing = false;
                                        isSecondStay = false;
                                        isJumpFlashing = false;
                                        isSecondJump = false;

                                        timeStayingTask.cancel();
                                        timeStayingTask = null;
                                    }
                                }
                            }
                        }
                    });
                }
            };
            timer.schedule(timeStayingTask, 0, STATUS_BAR_PACE);
        }
    }
}
