package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.CircuitLap;
import ch.bribedex.sphcycling.content.Path;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.TrackDataHub;
import ch.bribedex.sphcycling.content.TrackDataListener;
import ch.bribedex.sphcycling.content.WeatherForecast;
import ch.bribedex.sphcycling.fragment.RealTimeMapFragment;
import ch.bribedex.sphcycling.service.TrainingRecordingService;
import ch.bribedex.sphcycling.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;
import ch.bribedex.sphcycling.util.TrainingRecordingServiceConnectionUtils;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import java.util.List;
import java.util.TimerTask;

public class MainActivity extends SherlockFragmentActivity implements TrackDataListener, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {

	private final static String TAG = "SPH." + MainActivity.class.getSimpleName();

	// Data & Service
	private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
	private TrackDataHub trackDataHub;
	private TDTrainerProviderUtils tdtrainerProviderUtils;

	// Activity
	private Activity activity;

	// Fragment
	private RealTimeMapFragment mapFragment;
	private FragmentManager fm;
	private Bundle fragmentBundle;
	private LinearLayout tachimeterLayout;

	// Id of the session to manage
	private long chosenSessionId;
	private long savingSessionId;

	// Path handler
	private long chosenPathId;
	private long chosenGhostId;
	public boolean isPathNeeded;
	public boolean isSessionPathNeeded;

	// Session data flags
	private boolean isChartShow;
	private boolean isSummaryShow;

	private TimerTask timeStoppingTask;

	/**
	 * Hide any fragment, normally shown after requesting the chart and/or the
	 * summary, and show the map again.
	 */
	private void hideFragment() {
		// Remove the Summary/Chart fragment shown
		isSummaryShow = false;
		isChartShow = false;

		tachimeterLayout.setVisibility(View.VISIBLE);

		fragmentBundle = new Bundle();
		fragmentBundle.putString("index", "MainActivity");

		// Transaction list
		FragmentTransaction ft = fm.beginTransaction();
		// Take a new Map Fragment
		mapFragment = (RealTimeMapFragment) Fragment.instantiate(activity, RealTimeMapFragment.class.getName(), fragmentBundle);
		// Replacing with a new instance drops any chart or summary fragment shown in the
		// container.
		ft.replace(R.id.activity_main_pager, mapFragment);
		ft.commit();

		// This is set on the new instance, which does not inherit the previous fragment's state.
		mapFragment.inGps = false;

		// The commit above is asynchronous. Running pending transactions here attaches the new map
		// fragment before the path and session drawing calls below reach it.
		fm.executePendingTransactions();
		// Check whether a path and/or a session has to be shown
		if (isPathNeeded) mapFragment.drawPathIfNeeded(tdtrainerProviderUtils.getAllPathPoints(chosenPathId));
		// The ghost samples are drawn from chosenGhostId, not from the session being recorded.
		if (isSessionPathNeeded) mapFragment.drawSessionIfNeeded(tdtrainerProviderUtils.getSessionSamplesBySessionId(chosenGhostId, false, 0));

	}

	/**
	 * Start the recording environment or, when stopping, manage all the
	 * procedure after a session recording.<br>
	 * 1. Reset or delete the session if too few samples were recorded<br>
	 * 2. Compute and save in the Session (DB) some fields, like the average
	 * weather and the weight<br>
	 * 3. Update the statistics of the associated path (if present) and the
	 * challenge result against the ghost (if missing)<br>
	 * 4. Open the session report<br>
	 * 
	 * @param isStarting
	 *            true to start the recording, false to save the session
	 */
	private void prepareRecordingEnv(boolean isStarting) {
		// The service connection is started before the TrackDataHub, which is then started and
		// resumed.
		if (isStarting) {
			// ### Connect to the recording service.
			TrainingRecordingServiceConnectionUtils.startConnection(activity, trainingRecordingServiceConnection);
			// ### Connect and start the TrackDataHub
			trackDataHub.start();
			resumeTrackDataHub();

		} else {
			Log.i(TAG, "Saving/Restoring the session: " + savingSessionId);

			// The pending timer task is cancelled so it cannot run after the session is stopped.
			if (timeStoppingTask != null) {
				timeStoppingTask.cancel();
				timeStoppingTask = null;
			}
			// The stop instant is taken once. The pause total and the total time below then refer
			// to the same moment. If the service is not bound, the pause total stays 0.
			long stopTime = SystemUtils.getCurrentTimeSecs();
			long pauseTimeTotal = 0;
			TrainingRecordingService service = trainingRecordingServiceConnection.getServiceIfBound();
			if (service != null) {
				pauseTimeTotal = service.getUpdatedTotalTimePause(stopTime);
			}

			// Stop the recording
			TrainingRecordingServiceConnectionUtils.stopRecording(activity, trainingRecordingServiceConnection, true);
			// The hub is paused only after recording stops, before the saved session is read back.
			pauseTrackDataHub();

			Session savingSession = tdtrainerProviderUtils.getSession(savingSessionId);

			// Too few or no samples in the db has been recorded
			if (savingSession.getSamplesCount() <= 1) {
				if (savingSession.getTimeMoving() <= 0) showSessionResetAlert();

				// Types 10 and 11 keep their row. Only the planning fields are copied into a fresh
				// Session, so every recorded statistic falls back to the Session defaults.
				if (savingSession.getSessionType() != 11 && savingSession.getSessionType() != 10) {
					Log.e(TAG, "Ripristinando (delete) la sessione appena conclusa per assenza di samples.");
					// Remove the just-finished session
					tdtrainerProviderUtils.markForDeleteSession(savingSessionId);
					tdtrainerProviderUtils.executeDeleteSession(savingSessionId);

					// The deleted id must not be reused by later steps.
					chosenSessionId = -1;
				} else {
					Log.e(TAG, "Ripristinando (reset) la sessione appena conclusa per assenza di samples.");
					// Reset the just-finished session
					Session restoringSession = new Session();
					restoringSession.setId(savingSession.getId());
					restoringSession.setStartScheduled(savingSession.getStartScheduled());
					restoringSession.setSessionName(savingSession.getSessionName());
					restoringSession.setSessionType(savingSession.getSessionType());
					restoringSession.setTrainingId(savingSession.getTrainingId());
					restoringSession.setPathId(savingSession.getPathId());
					restoringSession.setGhostId(savingSession.getGhostId());
					restoringSession.setSessionTarget(savingSession.getSessionTarget());
					restoringSession.setSessionModelId(savingSession.getSessionModelId());
					restoringSession.setAutomatic(savingSession.getAutomatic());
					restoringSession.setFirstIdSub(savingSession.getFirstIdSub());
					restoringSession.setLastIdSub(savingSession.getLastIdSub());

					tdtrainerProviderUtils.updateSession(restoringSession);

					// Restore the subsessions matching the current session
					List<Subsession> savingSubsessions = tdtrainerProviderUtils.getSubsessionsBySessionID(savingSession.getId());
					for (Subsession savingSubsession : savingSubsessions) {
						Subsession restoringSubsession = new Subsession();
						restoringSubsession.setId(savingSubsession.getId());
						restoringSubsession.setSessionId(savingSubsession.getSessionId());
						restoringSubsession.setSubsessionModelId(savingSubsession.getSubsessionModelId());
						restoringSubsession.setName(savingSubsession.getName());
						restoringSubsession.setDescription(savingSubsession.getDescription());
						restoringSubsession.setSubsessionType(savingSubsession.getSubsessionType());
						restoringSubsession.setSubsessionValueMin(savingSubsession.getSubsessionValueMin());
						restoringSubsession.setSubsessionValueMax(savingSubsession.getSubsessionValueMax());
						restoringSubsession.setSubsessionValueBisMin(savingSubsession.getSubsessionValueBisMin());
						restoringSubsession.setSubsessionValueBisMax(savingSubsession.getSubsessionValueBisMax());
						restoringSubsession.setDurationExpected(savingSubsession.getDurationExpected());

						tdtrainerProviderUtils.updateSubsession(restoringSubsession);
					}
					// Remove samples already collected
					List<Location> savingSamples = tdtrainerProviderUtils.getSessionSamplesBySessionId(savingSession.getId(), false, 0);
					for (Location savingSample : savingSamples) {
						tdtrainerProviderUtils.deleteSessionSample(((TDTrainerLocation) savingSample).getId());
					}
				}

				// Sessions with more than one sample recorded
			} else {

				// Training load only when an effort estimation is available
				if (savingSession.getEffortEstimation() != 0) {
					// For example, effort 3 over 3600 s moving gives a training load of 10800. A
					// zero estimation leaves the stored load untouched.
					savingSession.setTrainingLoad(savingSession.getEffortEstimation() * savingSession.getTimeMoving());
				}

				// ################# Compute average weather data.
				List<WeatherForecast> forecasts = tdtrainerProviderUtils.getAllWeatherForecastsBySessionId(savingSessionId);
				// The last forecast is weighted up to the stop time already stored on the session.
				// The new stopTime is only written further down.
				float[] weatherAverages = computeSessionWeatherAverages(forecasts, savingSession.getStopReal());

				savingSession.setTemperatureAvg(weatherAverages[0]);
				savingSession.setWindPowerAvg(weatherAverages[1]);
				savingSession.setWindDirectionAvg(weatherAverages[2]);

				// Now that the average weather data have been computed, discard
				// all the recorded weather forecasts
				tdtrainerProviderUtils.deleteAllWeatherForecasts();

				savingSession.setSyncTime(-1L);

				savingSession.setStopReal(stopTime);
				// Net duration in seconds, for example stop 4600 - start 1000 - pauses 600 = 3000.
				savingSession.setTimeTot(stopTime - savingSession.getStartReal() - pauseTimeTotal);

				// ###### Weight management
				savingSession.setWeightBefore(PrefUtils.getFloat(activity, R.string.settings_profile_user_weight_kg_key, 0f));
				savingSession.setWeightAfter(PrefUtils.getFloat(activity, R.string.settings_profile_user_weight_kg_key, 0f));

				tdtrainerProviderUtils.updateSession(savingSession);

				// Send the last position only if the user enabled it in the
				// preferences
				if (PrefUtils.getBoolean(activity, R.string.settings_last_position_enabled_key, false)) {

					Location lastSessionSample = tdtrainerProviderUtils.getLastValidSessionSample(savingSessionId);
					if (lastSessionSample != null) {
						tdtrainerProviderUtils.lastPositionSync(activity, true, lastSessionSample.getLatitude(), lastSessionSample.getLongitude(), 0, 0, 0, 0,
								savingSession.getDistanceTot(), (int) savingSession.getTimeTot(), 0, savingSession.getSpeedAvg());
					}
				}

				// The start/end proximity check only applies to types 2, 3, 10 and 11 with a path.
				// Type 5 updates its path without the check.
				if (savingSession.getPathId() != -1
						&& (savingSession.getSessionType() == 2 || savingSession.getSessionType() == 3
								|| savingSession.getSessionType() == 10 || savingSession.getSessionType() == 11)) {

					Log.i(TAG, "Verificando se la sessione segue fedelmente il path indicato...");

					// Get the first and the last session samples
					Location firstSessionSample = tdtrainerProviderUtils.getSessionSample(savingSession.getFirstIdSam());
					Location lastSessionSample = tdtrainerProviderUtils.getSessionSample(savingSession.getLastIdSam());
					// Get the first and the last path points
					Path associatedPath = tdtrainerProviderUtils.getPath(savingSession.getPathId());
					Location firstPathPoint = tdtrainerProviderUtils.getPathPoint(associatedPath.getFirstId()).toLocation();
					Location lastPathPoint = tdtrainerProviderUtils.getPathPoint(associatedPath.getLastId()).toLocation();
					// Compute the first and the last distances
					double firstDistances = firstSessionSample.distanceTo(firstPathPoint);
					double lastDistances = lastSessionSample.distanceTo(lastPathPoint);

					// If the start or the end of the session is more than 25
					// meters away from the path, the user is warned about the
					// wrong path
					if (firstDistances > 25f || lastDistances > 25f) {
						showForcePathStatisticsUpdateDialog();
						// Leaving here skips the ghost result and the report navigation below.
						return;
					} else {
						updatePathStatistics();
					}
				} else if (savingSession.getPathId() != -1 && savingSession.getSessionType() == 5) {
					updatePathStatistics();
				}
				// A ghost result is computed only for type 6 when none was stored yet (0).
				if (savingSession.getSessionType() == 6 && savingSession.getGhostResult() == 0) {
					Log.w(TAG, "Missing the challenge result: computing partial result...");
					savingSession.setGhostResult(sessionsComparator(savingSession));

					tdtrainerProviderUtils.updateSession(savingSession);
				}

				// Types 1 to 5 open the report without type and result extras. All other types
				// pass both.
				if (savingSession.getSessionType() == 1 || savingSession.getSessionType() == 2
						|| savingSession.getSessionType() == 3 || savingSession.getSessionType() == 4
						|| savingSession.getSessionType() == 5) {
					moveToSessionReportActivity();
				} else {
					// Summary starting
					moveToSessionReportActivity(savingSession.getSessionType(), savingSession.getGhostResult());
				}
			}
		}
	}

	/**
	 * Update the statistics of the path associated to the saving session.
	 */
	private void updatePathStatistics() {

		Log.i(TAG, "Updating the associated path...");

		// The session is read again from the DB so the statistics use the values saved above, such
		// as the total time.
		Session savingSession = tdtrainerProviderUtils.getSession(savingSessionId);
		Path associatedPath = tdtrainerProviderUtils.getPath(savingSession.getPathId());

		// Circuit run
		if (savingSession.getSessionType() == 5) {
			updateLapStatistics(savingSession, associatedPath);

			// "Normal" run
		} else {
			int executionsCount = associatedPath.getExecutionsCount();

			// Update the "time min" if the new time is less than the minimum
			if (associatedPath.getTimeMin() == 0 || associatedPath.getTimeMin() > savingSession.getTimeTot()) {
				associatedPath.setTimeMin((int) savingSession.getTimeTot());
			}

			// Update the "time max" if the new time is more than the maximum
			if (associatedPath.getTimeMax() == 0 || associatedPath.getTimeMax() < savingSession.getTimeTot()) {
				associatedPath.setTimeMax((int) savingSession.getTimeTot());
			}

			// New average: [Avg(y-1) * (Count(y) - 1) + Val(y)] / Count(y)
			executionsCount++;

			associatedPath.setExecutionsCount(executionsCount);
			// Time average
			associatedPath.setTimeAvg(Math.round((associatedPath.getTimeAvg() * (executionsCount - 1) + savingSession.getTimeTot()) / executionsCount));
			// Speed
			associatedPath.setSpeedAvg(((associatedPath.getSpeedAvg() * (executionsCount - 1)) + savingSession.getSpeedAvg()) / executionsCount);
			// Power
			associatedPath.setPowerAvg(((associatedPath.getPowerAvg() * (executionsCount - 1)) + savingSession.getPowerAvg()) / executionsCount);

			associatedPath.setSyncTime(-1L);
			// Update the path data
			tdtrainerProviderUtils.updatePath(associatedPath);
		}
	}

	/**
	 * Path statistics are pooled per lap, not per session. Laps run from 1 to the rounded session
	 * target. Every lap gets a CircuitLap row, but only valid laps carry a lap time and feed the
	 * statistics.
	 */
	private void updateLapStatistics(Session savingSession, Path associatedPath) {
		float expectedLapLenght = associatedPath.getDistanceTot();
		int expectedLapsNumber = Math.round(savingSession.getSessionTarget());

		int savingSessionValidLapsCount = 0;
		int savingSessionMinTime = 0;
		int savingSessionMaxTime = 0;
		int savingSessionAvgTimeAdder = 0;
		float savingSessionAvgSpeedAdder = 0f;
		float savingSessionAvgPowerAdder = 0f;

		for (int lap = 1; lap <= expectedLapsNumber; lap++) {
			List<Location> lapSamples = tdtrainerProviderUtils.getSessionSamplesBySessionIdAndLap(savingSession.getId(), lap);

			// A lap without samples is stored with only its counter and session id.
			if (lapSamples == null || lapSamples.size() == 0) {
				CircuitLap circuitLap = new CircuitLap(lap, savingSession.getId());
				tdtrainerProviderUtils.insertCircuitLap(circuitLap);
			} else {
				TDTrainerLocation firstLapSample = (TDTrainerLocation) lapSamples.get(0);
				TDTrainerLocation lastLapSample = (TDTrainerLocation) lapSamples.get(lapSamples.size() - 1);

				int lapTime = (int) (lastLapSample.getTimeRelative() - firstLapSample.getTimeRelative());
				float power = 0f;
				float distance = 0f;

				for (int i = 0; i < lapSamples.size(); i++) {
					power += ((TDTrainerLocation) lapSamples.get(i)).getPower();
					// The per-sample distances are summed to give the lap length.
					distance += ((TDTrainerLocation) lapSamples.get(i)).getDistance();
				}
				// Power is the plain mean over the lap's samples.
				power /= lapSamples.size();

				// A lap whose length differs from the path length by more than 100 m is stored
				// without a time and ignores the statistics.
				if (Math.abs(distance - expectedLapLenght) > 100f) {
					CircuitLap circuitLap = new CircuitLap(lap, savingSession.getId());
					tdtrainerProviderUtils.insertCircuitLap(circuitLap);
				} else {
					Log.d(TAG, "Found a valid circuit lap for statistic's update...");

					savingSessionValidLapsCount++;

					if (savingSessionMinTime == 0 || lapTime < savingSessionMinTime) savingSessionMinTime = lapTime;
					if (savingSessionMaxTime == 0 || lapTime > savingSessionMaxTime) savingSessionMaxTime = lapTime;
					savingSessionAvgTimeAdder += lapTime;
					// Speed is distance over lap time, summed per lap and divided by the lap count
					// further down.
					savingSessionAvgSpeedAdder += (distance / lapTime);
					savingSessionAvgPowerAdder += power;

					CircuitLap circuitLap = new CircuitLap();
					circuitLap.setLapCounter(lap);
					circuitLap.setLapTime(lapTime);
					circuitLap.setSessionId(savingSession.getId());
					tdtrainerProviderUtils.insertCircuitLap(circuitLap);
				}
			}
		}

		int prevPathLapsCount = associatedPath.getExecutionsCount();
		int prevPathMinTime = associatedPath.getTimeMin();
		int prevPathMaxTime = associatedPath.getTimeMax();
		int prevPathAvgTime = associatedPath.getTimeAvg();
		float prevPathAvgSpeed = associatedPath.getSpeedAvg();
		float prevPathAvgPower = associatedPath.getPowerAvg();

		int updLapsCount = prevPathLapsCount + savingSessionValidLapsCount;

		// With no previous and no new valid laps, the path is left unchanged.
		if (updLapsCount > 0) {
			int updMinTime = (prevPathMinTime == 0 || savingSessionMinTime < prevPathMinTime) ? savingSessionMinTime : prevPathMinTime;
			int updMaxTime = (prevPathMaxTime == 0 || savingSessionMaxTime > prevPathMaxTime) ? savingSessionMaxTime : prevPathMaxTime;
			// Lap-count weighted mean with integer division, for example (300 * 4 + 580) / 6 =
			// 296.
			int updAvgTime = (prevPathAvgTime * prevPathLapsCount + savingSessionAvgTimeAdder) / updLapsCount;
			float updAvgSpeed = (prevPathLapsCount * prevPathAvgSpeed + savingSessionAvgSpeedAdder) / updLapsCount;
			float updAvgPower = (prevPathLapsCount * prevPathAvgPower + savingSessionAvgPowerAdder) / updLapsCount;

			associatedPath.setExecutionsCount(updLapsCount);
			associatedPath.setTimeMin(updMinTime);
			associatedPath.setTimeMax(updMaxTime);
			associatedPath.setTimeAvg(updAvgTime);
			associatedPath.setSpeedAvg(updAvgSpeed);
			associatedPath.setPowerAvg(updAvgPower);
			associatedPath.setSyncTime(-1L);

			tdtrainerProviderUtils.updatePath(associatedPath);
		}
	}

	/**
	 * Compute the average weather data related to all the weather forecasts recorded for a session; the average value is not only the mathematical mean of values because the forecasts are not at the same distance in time.<br>
	 * Thus, in order to have a <i>weighted mean</i>, each forecast is weighted by the time interval until the next forecast (or until the end of the session).<br>
	 * 
	 * @param forecasts
	 *            the forecasts recorded during the session
	 * @param sessionStopRealTms
	 *            the end time of the session
	 * @return temperature, wind speed and wind bearing averages
	 */
	private float[] computeSessionWeatherAverages(List<WeatherForecast> forecasts, long sessionStopRealTms) {
		// Forecasts are expected in ascending timestamp order, because each weight is the gap to
		// the next one. Example: 10° at t=0, 16° at t=600, stop at 1800 gives weights 600 and
		// 1200, so (6000 + 19200) / 1800 = 14°.
		long durationWeightSum = 0;
		float totalTemperature = 0;
		float totalWindSpeed = 0;
		float totalWindDirection = 0;

		for (int i = 0; i < forecasts.size(); i++) {
			int durationWeight;
			WeatherForecast forecastCurrent = forecasts.get(i);

			// Average weight computation
			if ((i + 1) < forecasts.size()) {
				WeatherForecast forecastNext = forecasts.get(i + 1);
				durationWeight = (int) (forecastNext.getTimestamp() - forecastCurrent.getTimestamp());

			} else {
				// The last forecast is valid until the end of the session
				durationWeight = (int) (sessionStopRealTms - forecastCurrent.getTimestamp());
			}

			durationWeightSum += durationWeight;
			totalTemperature += forecastCurrent.getTemperature() * durationWeight;
			totalWindSpeed += forecastCurrent.getWindSpeed() * durationWeight;
			totalWindDirection += forecastCurrent.getWindBearing() * durationWeight;
		}

		float[] resultOk;
		// An empty list returns zeros instead of dividing by a zero weight sum.
		if (forecasts.size() == 0) {
			// No session average weather available
			resultOk = new float[] { 0f, 0f, 0f };

		} else {
			// Temperature / wind speed / wind bearing are stored in the first / second / third cell of the returned array.
			resultOk = new float[] { totalTemperature / durationWeightSum, totalWindSpeed / durationWeightSum, totalWindDirection / durationWeightSum };
		}
		return resultOk;
	}

	/**
	 * Compare the current session against its ghost session.
	 * 
	 * @param currentSession
	 *            the session challenging the ghost
	 * @return 3, 1 or 2 depending on the time difference against the ghost, 999
	 *         if no matching ghost sample is found
	 */
	private int sessionsComparator(Session currentSession) {

		List<Location> ghostSamplesList = tdtrainerProviderUtils.getSessionSamplesBySessionId(currentSession.getGhostId(), false, 0);
		Location lastSampleRecorded = tdtrainerProviderUtils.getLastValidSessionSample(currentSession.getId());

		float distanceGhostPartial = 0f;
		float distanceCurrentSession = currentSession.getDistanceTot();

		// Ghost per-sample distances are accumulated until they come within 50 m of the current
		// total distance. The first such sample that also lies within 15 m of the last recorded
		// position decides the result.
		for (int i = 0; i < ghostSamplesList.size(); i++) {
			TDTrainerLocation ghostSample = (TDTrainerLocation) ghostSamplesList.get(i);

			distanceGhostPartial += ghostSample.getDistance();
			if (Math.abs(distanceCurrentSession - distanceGhostPartial) > 50f) continue;

			if (lastSampleRecorded.distanceTo(ghostSample) <= 15f) {
				Session ghostSession = tdtrainerProviderUtils.getSession(currentSession.getGhostId());

				int ghostDuration = ((int) (ghostSample.getTime() - ghostSession.getStartReal()));
				int currentDuration = ((int) (lastSampleRecorded.getTime() - currentSession.getStartReal()));
				// Positive means the current session reached this point sooner than the ghost.
				// Example: ghost 620, current 600 gives 20, which returns 3.
				int differenceDuration = ghostDuration - currentDuration;

				// The ghost took more than 15 seconds longer
				if (differenceDuration > 15) {
					return 3;

					// The ghost was more than 15 seconds faster
				} else if (differenceDuration < -15) {
					return 1;
				} else {
					return 2;
				}
			}
		}

		// No matching ghost sample found
		return 999;
	}

	/**
	 * The report receives only the session id. This activity finishes so it is not kept behind the
	 * report.
	 */
	private void moveToSessionReportActivity() {
		Intent intent = new Intent(activity, ReportActivity.class);
		intent.putExtra("SourceActivity", "Main");
		intent.putExtra("WHERE", "SUMMARY");
		intent.putExtra("ID", savingSessionId);

		// Start the new activity
		activity.startActivity(intent);
		// Close this running activity
		activity.finish();
	}

	/**
	 * Same as the overload above, but it also passes the session type and the challenge result.
	 */
	private void moveToSessionReportActivity(int sessionType, int challengeResult) {
		Intent intent = new Intent(activity, ReportActivity.class);
		intent.putExtra("SourceActivity", "Main");
		intent.putExtra("WHERE", "SUMMARY");
		intent.putExtra("ID", savingSessionId);
		intent.putExtra("TYPE", sessionType);
		intent.putExtra("RESULT", challengeResult);

		// Start the new activity
		activity.startActivity(intent);
		// Close this running activity
		activity.finish();
	}

}
