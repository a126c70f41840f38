/*
 * Shows one stored cycling session as a chart with a play/seek control that steps an info bar
 * through its samples. When the "index" argument is "StoricoSessioni", onCreateView calls
 * chartDataLoader, which reads the session's samples from TDTrainerProviderUtils into double[8]
 * points, fills time gaps and passes the points to ChartView. The options menu and onResume turn
 * series on or off through setSeriesEnabled, driven by boolean preferences. Playback runs on a
 * Timer whose task posts to the main-thread Handler; each tick moves counterTimer, the seek bar
 * and the info bar. counterTimer and the playing flags are mirrored into ReportActivity so they
 * survive recreation.
 */
package ch.bribedex.sphcycling.fragment;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.ReportActivity;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.views.ChartView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to its own seek bar, so user drags and programmatic setProgress calls both pass through
 * onProgressChanged.
 */
public class StaticChartFragment extends SherlockFragment implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Built once in onCreate, added to the layout in onStart and removed in onStop, so it is
	 * reused across start/stop cycles.
	 */
	private ChartView chartView;
	// Calculate distance or time for x axis
	private boolean chartByDistance = false;
	/**
	 * Last enabled state sent to chartView per series: 0 elevation, 1 speed, 2 pace, 3 heart rate,
	 * 4 cadence, 5 power, 6 slope. It starts all true, so the first checkChartSettings pushes
	 * every series a preference turns off.
	 */
	private final boolean[] chartShow = { true, true, true, true, true, true, true };
	/**
	 * Value of the "index" argument; loading, playback and the info bar run only when it equals
	 * "StoricoSessioni".
	 */
	private String activity;
	/**
	 * Read with default -1, so an unset level counts as below 2 and hides the power series.
	 */
	private int accountLevel;
	/**
	 * 0 keeps metres, kilometres and km/h; any other value switches loading to feet, miles and
	 * mph.
	 */
	private int measureUnits = 0;
	/**
	 * Nothing in this class reassigns it, so checkChartSettings enables speed (1) and never pace
	 * (2).
	 */
	private boolean reportSpeed = true;
	private SeekBar sbProgress;
	private ImageButton btnPlayPause;
	/**
	 * True while ticks should advance counterTimer; clearing it pauses without cancelling the
	 * timer task.
	 */
	private boolean isPlaying = false;
	/**
	 * Set once the end is reached, which shows the resume icon and makes the next play start again
	 * from 0.
	 */
	private boolean isFinishedPlaying = false;
	private boolean isRotating = false;
	/**
	 * Staging list filled by chartDataLoader, handed to chartView and then emptied for the next
	 * load.
	 */
	private final ArrayList<double[]> pendingPoints = new ArrayList<double[]>();
	/**
	 * Filled only while empty, so it keeps the points of the first load; its size bounds playback
	 * and the info bar positions.
	 */
	private final ArrayList<double[]> allPoints = new ArrayList<double[]>();
	/**
	 * Index into allPoints of the current playback position, shared by the timer task, the seek
	 * bar and ReportActivity.
	 */
	private int counterTimer = 0;
	private Timer timer;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that builds the fragment,
	 * normally the main thread where views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Created at most once; its null check keeps startPlayingTask from scheduling a second copy.
	 */
	private TimerTask updatePlayingTask;
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	/**
	 * Marks which measures had at least one usable sample: 0 altitude, 1 speed, 2 heart rate, 3
	 * cadence, 4 power, 5 slope. These indexes differ from those of chartShow.
	 */
	private boolean[] pendingValidity = { false, false, false, false, false, false };
	private long sessionId;
	/**
	 * Seek bar position of the previous accepted drag step, used to filter repeated progress
	 * callbacks.
	 */
	private int startTouch;

	/**
	 * Posted on the UI thread after loading and on resume; redraws only while the fragment is
	 * resumed.
	 */
	private final Runnable updateChart = new Runnable() {
		@Override
		public void run() {
			if (isResumed()) {
				chartView.invalidate();
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the playback position and flags so onCreate can restore them and push them back to
		// ReportActivity.
		outState.putInt("CounterTimerRotated", counterTimer);
		outState.putBoolean("IsPlayingRotated", isPlaying);
		outState.putBoolean("IsFinishedPlayingRotated", isFinishedPlaying);
		isRotating = true;
		outState.putBoolean("IsRotating", isRotating);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The chart gets this fragment so it can call back, for example through updateCounter.
		chartView = new ChartView(getActivity(), this);
		// Software layers need API 11 or later, hence the version check; below that the call would
		// not exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			chartView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		accountLevel = PrefUtils.getInt(getActivity(), R.string.settings_profile_user_account_level_key, -1);

		measureUnits = PrefUtils.getInt(getActivity(), R.string.settings_profile_user_measure_units_key, 0);
		chartView.setMeasureUnits(measureUnits);

		// After recreation the restored values are written into ReportActivity first, because
		// onCreateView reads the counter back from it.
		if (savedInstanceState != null) {
			isPlaying = savedInstanceState.getBoolean("IsPlayingRotated");
			isFinishedPlaying = savedInstanceState.getBoolean("IsFinishedPlayingRotated");
			counterTimer = savedInstanceState.getInt("CounterTimerRotated");
			isRotating = savedInstanceState.getBoolean("IsRotating");
			((ReportActivity) getActivity()).setCounter(counterTimer);
			((ReportActivity) getActivity()).setPlaying(isPlaying, isFinishedPlaying);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Menu items depend on data found by chartDataLoader, which runs in onCreateView before
		// setHasOptionsMenu asks for this menu.
		inflater.inflate(R.menu.static_chart, menu);
		// With no nonzero heart-rate sample the item is hidden and series 3 is turned off whatever
		// the preference says.
		if (!pendingValidity[2]) {
			menu.findItem(R.id.menu_chart_change_heartrate).setVisible(false);
			setSeriesEnabled(3, false);
		} else {
			menu.findItem(R.id.menu_chart_change_heartrate).setVisible(true);
			if (PrefUtils.getBoolean(getActivity(), R.string.chart_show_heart_rate_key, false)) {
				setSeriesEnabled(3, true);
			} else {
				setSeriesEnabled(3, false);
			}
		}

		// Cadence is stored as 0 for every sample in chartDataLoader, so pendingValidity[3] stays
		// false, and the preference is forced off so checkChartSettings keeps series 4 off.
		if (!pendingValidity[3]) {
			menu.findItem(R.id.menu_chart_change_cadence).setVisible(false);
			PrefUtils.setBoolean(getActivity(), R.string.chart_show_cadence_key, false);
			setSeriesEnabled(4, false);
		}
		// Power needs account level 2 or more; below that its preference is also reset so later
		// checks keep series 5 off.
		if (accountLevel < 2) {
			menu.findItem(R.id.menu_chart_change_power).setVisible(false);
			PrefUtils.setBoolean(getActivity(), R.string.chart_show_power_key, false);
			setSeriesEnabled(5, false);
		} else {
			menu.findItem(R.id.menu_chart_change_power).setVisible(true);
		}

		// Each filled or empty icon mirrors the stored preference of its series.
		boolean isIconSelected = PrefUtils.getBoolean(getActivity(), R.string.chart_show_elevation_key, true);
		if (isIconSelected) {
			menu.findItem(R.id.menu_chart_change_altitude).setIcon(R.drawable.bkg_menu_green_full);
		} else {
			menu.findItem(R.id.menu_chart_change_altitude).setIcon(R.drawable.bkg_menu_green_empty);
		}

		if (PrefUtils.getBoolean(getActivity(), R.string.chart_show_cadence_key, false)) {
			menu.findItem(R.id.menu_chart_change_cadence).setIcon(R.drawable.bkg_menu_pink_full);
		} else {
			menu.findItem(R.id.menu_chart_change_cadence).setIcon(R.drawable.bkg_menu_pink_empty);
		}
		if (PrefUtils.getBoolean(getActivity(), R.string.chart_show_slope_key, false)) {
			menu.findItem(R.id.menu_chart_change_slope).setIcon(R.drawable.bkg_menu_pink_full);
		} else {
			menu.findItem(R.id.menu_chart_change_slope).setIcon(R.drawable.bkg_menu_pink_empty);
		}
		if (PrefUtils.getBoolean(getActivity(), R.string.chart_show_heart_rate_key, true)) {
			menu.findItem(R.id.menu_chart_change_heartrate).setIcon(R.drawable.bkg_menu_red_full);
		} else {
			menu.findItem(R.id.menu_chart_change_heartrate).setIcon(R.drawable.bkg_menu_red_empty);
		}
		if (PrefUtils.getBoolean(getActivity(), R.string.chart_show_power_key, true)) {
			menu.findItem(R.id.menu_chart_change_power).setIcon(R.drawable.bkg_menu_orange_full);
		} else {
			menu.findItem(R.id.menu_chart_change_power).setIcon(R.drawable.bkg_menu_orange_empty);
		}
		if (PrefUtils.getBoolean(getActivity(), R.string.chart_show_speed_key, true)) {
			menu.findItem(R.id.menu_chart_change_speed).setIcon(R.drawable.bkg_menu_blue_full);
		} else {
			menu.findItem(R.id.menu_chart_change_speed).setIcon(R.drawable.bkg_menu_blue_empty);
		}
		// The axis item is titled with the other mode, so it reads "time" while the chart is by
		// distance.
		if (PrefUtils.getBoolean(getActivity(), R.string.chart_by_distance_key, false)) {
			menu.findItem(R.id.action_switch_x_axis).setTitle(R.string.action_switch_time);
			chartByDistance = true;
			chartView.setChartByDistance(true);
		} else {
			chartByDistance = false;
			menu.findItem(R.id.action_switch_x_axis).setTitle(R.string.action_switch_distance);
			chartView.setChartByDistance(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value;
		// Every branch returns true, also for items not handled here.
		switch (item.getItemId()) {
		case android.R.id.home:
			((ReportActivity) getActivity()).backActivity();
			break;
		case R.id.menu_chart_change_altitude: {
			// Each series toggle inverts its preference, stores it, swaps the icon, then lets
			// checkChartSettings apply the change to chartView.
			value = !PrefUtils.getBoolean(getActivity(), R.string.chart_show_elevation_key, true);
			PrefUtils.setBoolean(getActivity(), R.string.chart_show_elevation_key, value);
			if (value) {
				item.setIcon(R.drawable.bkg_menu_green_full);
			} else {
				item.setIcon(R.drawable.bkg_menu_green_empty);
			}
			checkChartSettings();
			break;
		}
		case R.id.menu_chart_change_slope: {
			value = !PrefUtils.getBoolean(getActivity(), R.string.chart_show_slope_key, false);
			PrefUtils.setBoolean(getActivity(), R.string.chart_show_slope_key, value);
			if (value) {
				item.setIcon(R.drawable.bkg_menu_pink_full);
			} else {
				item.setIcon(R.drawable.bkg_menu_pink_empty);
			}
			checkChartSettings();
			break;
		}
		case R.id.menu_chart_change_cadence: {
			value = !PrefUtils.getBoolean(getActivity(), R.string.chart_show_cadence_key, false);
			PrefUtils.setBoolean(getActivity(), R.string.chart_show_cadence_key, value);
			if (value) {
				item.setIcon(R.drawable.bkg_menu_pink_full);
			} else {
				item.setIcon(R.drawable.bkg_menu_pink_empty);
			}
			checkChartSettings();
			break;
		}
		case R.id.menu_chart_change_heartrate: {
			value = !PrefUtils.getBoolean(getActivity(), R.string.chart_show_heart_rate_key, true);
			PrefUtils.setBoolean(getActivity(), R.string.chart_show_heart_rate_key, value);
			if (value) {
				item.setIcon(R.drawable.bkg_menu_red_full);
			} else {
				item.setIcon(R.drawable.bkg_menu_red_empty);
			}
			checkChartSettings();
			break;
		}
		case R.id.menu_chart_change_power: {
			value = !PrefUtils.getBoolean(getActivity(), R.string.chart_show_power_key, true);
			PrefUtils.setBoolean(getActivity(), R.string.chart_show_power_key, value);
			if (value) {
				item.setIcon(R.drawable.bkg_menu_orange_full);
			} else {
				item.setIcon(R.drawable.bkg_menu_orange_empty);
			}
			checkChartSettings();
			break;
		}
		case R.id.menu_chart_change_speed: {
			value = !PrefUtils.getBoolean(getActivity(), R.string.chart_show_speed_key, true);
			PrefUtils.setBoolean(getActivity(), R.string.chart_show_speed_key, value);
			if (value) {
				item.setIcon(R.drawable.bkg_menu_blue_full);
			} else {
				item.setIcon(R.drawable.bkg_menu_blue_empty);
			}
			checkChartSettings();
			break;
		}
		case R.id.action_switch_x_axis: {
			// X values are computed while loading, so switching the axis reloads the data before
			// the view changes mode and resets its zoom.
			chartByDistance = !PrefUtils.getBoolean(getActivity(), R.string.chart_by_distance_key, false);
			PrefUtils.setBoolean(getActivity(), R.string.chart_by_distance_key, chartByDistance);

			if (chartByDistance) {
				item.setTitle(R.string.action_switch_time);
			} else {
				item.setTitle(R.string.action_switch_distance);
			}
			chartDataLoader();
			chartView.setChartByDistance(chartByDistance);
			chartView.zoomToDefault();
			break;
		}
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Provider access must exist before chartDataLoader runs below.
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());
		View rootView = inflater.inflate(R.layout.fragment_static_chart, container, false);
		activity = getArguments().getString("index");
		chartByDistance = PrefUtils.getBoolean(getActivity(), R.string.chart_by_distance_key, false);

		sbProgress = (SeekBar) rootView.findViewById(R.id.static_chart_sbProgress);
		btnPlayPause = (ImageButton) rootView.findViewById(R.id.static_chart_btnPlayPause);

		sbProgress.setOnSeekBarChangeListener(this);
		// Only this mode loads data; otherwise allPoints stays empty and the seek bar is left at
		// its defaults.
		if ("StoricoSessioni".equals(activity)) {
			sessionId = getArguments().getLong("id");
			isPlaying = getArguments().getBoolean("PLAYING");
			chartDataLoader();

			int dimPunti = allPoints.size();
			// Positions run from 0 to size-1; e.g. 120 points give a maximum of 119.
			sbProgress.setMax(dimPunti - 1);
			// The counter comes from ReportActivity, which onCreate filled from the saved state
			// after recreation.
			counterTimer = ((ReportActivity) getActivity()).getCounter();
			sbProgress.setProgress(counterTimer);
			if (isPlaying) {
				startPlayingTask();
				btnPlayPause.setImageResource(R.drawable.btn_pause);
			} else {
				btnPlayPause.setImageResource(R.drawable.btn_play);
			}

		}

		btnPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After playback finishes, the timer task is scheduled if it is not already, and
				// setting isPlaying restarts from 0.
				if (isFinishedPlaying) {
					// counterTimer was reset to 0 when playback ended, so restarting plays from
					// the beginning.
					isPlaying = true;
					isFinishedPlaying = false;
					startPlayingTask();
					btnPlayPause.setImageResource(R.drawable.btn_pause);
					playingChanged();
				} else {
					// Pausing only clears the flag; the timer task keeps running and skips ticks
					// until isPlaying is set again.
					if (isPlaying) {
						isPlaying = false;
						btnPlayPause.setImageResource(R.drawable.btn_play);
						playingChanged();
					} else {
						// This check is always true here, since the outer branch is reached only
						// when isPlaying is false.
						if (!isPlaying) {
							isPlaying = true;
							startPlayingTask();
							btnPlayPause.setImageResource(R.drawable.btn_pause);
							playingChanged();
						}
					}
				}
			}
		});

		// Report that this fragment would like to participate in populating the
		// options menu by
		// receiving a call to {@link #onCreateOptionsMenu} and related methods.
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-read in case the axis preference changed while the fragment was stopped.
		chartByDistance = PrefUtils.getBoolean(getActivity(), R.string.chart_by_distance_key, false);
		ViewGroup layout = (ViewGroup) getActivity().findViewById(R.id.static_chart_view_layout);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// A view may have only one parent, so this add relies on onStop removing chartView before
		// the next onStart.
		layout.addView(chartView, layoutParams);
		if ("StoricoSessioni".equals(activity)) {
			// Redraws the info bar at the restored position.
			chartView.drawInfoBar(true, counterTimer);
		}

	}

	/**
	 * Starts the periodic task that advances the playback position.
	 */
	private void startPlayingTask() {
		// A task already scheduled is kept, so repeated play presses do not speed up ticks.
		if (updatePlayingTask == null) {
			updatePlayingTask = new TimerTask() {
				@Override
				public void run() {
					// Timer runs on its own thread, so the step is posted to the handler before
					// touching views.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Each tick shows position counterTimer and then advances it; e.g.
							// with 3 points, ticks show 0, 1, 2 and the fourth tick ends playback.
							if (isPlaying && counterTimer < allPoints.size()) {
								sbProgress.setProgress(counterTimer);
								chartView.drawInfoBar(true, counterTimer);
								counterChanged();
								counterTimer++;
							} else if (counterTimer >= allPoints.size()) {
								// At the end the position is reset to 0 but the seek bar is left
								// full and the resume icon shown.
								isPlaying = false;
								counterTimer = 0;
								sbProgress.setProgress(allPoints.size());
								btnPlayPause.setImageResource(R.drawable.btn_resume);
								isFinishedPlaying = true;
								playingChanged();
							}

						}
					});
				}
			};
			if (timer == null) {
				timer = new Timer();
			}
			// First run is immediate, then every period from the preference, 1000 ms by default.
			timer.schedule(updatePlayingTask, 0, PrefUtils.getLong(getActivity(),
					R.string.history_timer_update_period_key, 1000));
		}
	}

	/**
	 * Moves the playback position to the given info bar position.
	 * 
	 * @param infoBarPosition
	 */
	public void updateCounter(int infoBarPosition) {
		// The seek bar set here calls onProgressChanged with fromUser false, which only updates
		// secondary progress, so no redraw loop results.
		counterTimer = infoBarPosition;
		sbProgress.setProgress(counterTimer);
		counterChanged();
	}

	/**
	 * ReportActivity holds the counter so a recreated fragment can resume from it.
	 */
	private void counterChanged() {
		((ReportActivity) getActivity()).setCounter(counterTimer);
	}

	/**
	 * Sends both flags together so ReportActivity sees a consistent play state.
	 */
	private void playingChanged() {
		((ReportActivity) getActivity()).setPlaying(isPlaying, isFinishedPlaying);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applies preferences that may have changed while paused, before the redraw is posted.
		checkChartSettings();
		getActivity().runOnUiThread(updateChart);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Playback is paused when the fragment leaves the foreground; the timer keeps running
		// until onDestroy.
		if ("StoricoSessioni".equals(activity)) {
			isPlaying = false;
			btnPlayPause.setImageResource(R.drawable.btn_play);
			playingChanged();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if ("StoricoSessioni".equals(activity)) {
			isPlaying = false;
			btnPlayPause.setImageResource(R.drawable.btn_play);
			playingChanged();
		}
		// Detaching pairs with onStart's addView so the same chartView can be attached again.
		ViewGroup layout = (ViewGroup) getActivity().findViewById(R.id.static_chart_view_layout);
		layout.removeView(chartView);
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer stops scheduled ticks from posting after the fragment is gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Check if chart settings have changed.
	 */
	private void checkChartSettings() {
		// Each series is compared with chartShow, so only a real change triggers a redraw.
		boolean needUpdate = false;

		// Elevation series
		if (setSeriesEnabled(0, PrefUtils.getBoolean(getActivity(), R.string.chart_show_elevation_key, true))) {
			needUpdate = true;
		}

		// Speed/Pace series
		boolean chartShowSpeed = PrefUtils.getBoolean(getActivity(), R.string.chart_show_speed_key, true);
		// Speed and pace share one preference; reportSpeed picks which of the two is shown.
		if (setSeriesEnabled(1, (chartShowSpeed && reportSpeed))) {
			needUpdate = true;
		}
		if (setSeriesEnabled(2, (chartShowSpeed && !reportSpeed))) {
			needUpdate = true;
		}

		// Power series
		if (setSeriesEnabled(5, PrefUtils.getBoolean(getActivity(), R.string.chart_show_power_key, true))) {
			needUpdate = true;
		}

		// Cadence series
		if (setSeriesEnabled(4, PrefUtils.getBoolean(getActivity(), R.string.chart_show_cadence_key, false))) {
			needUpdate = true;
		}

		// HR series
		if (setSeriesEnabled(3, PrefUtils.getBoolean(getActivity(), R.string.chart_show_heart_rate_key, true))) {
			needUpdate = true;
		}

		// Slope series
		if (setSeriesEnabled(6, PrefUtils.getBoolean(getActivity(), R.string.chart_show_slope_key, false))) {
			needUpdate = true;
		}

		if (needUpdate) {
			// postInvalidate may be called from any thread, and redraws the view once for all
			// changes.
			chartView.postInvalidate();
		}
	}

	/**
	 * Load chart data
	 */
	private void chartDataLoader() {
		// Reads every sample of sessionId into points laid out as [x, altitude, speed, pace, heart
		// rate, cadence, power, slope bar]. time2 holds the timestamp of the previous sample for
		// gap detection.
		double time2 = Double.NaN;
		double numLocation = Double.NaN;
		double[] dataPoint;
		double[] dataTemp;
		double timestamp = Double.NaN, timestampIniziale = 0;
		// Clears the chart first, because a reload from the axis switch adds a whole new set of
		// points.
		chartView.reset();
		long last = tdTrainerProviderUtils.getLastSessionSampleId(sessionId);
		long first = tdTrainerProviderUtils.getFirstSessionSampleId(sessionId);
		boolean isFirstTrack = true;
		Session session = tdTrainerProviderUtils.getSession(sessionId);
		double distance = 0;
		double distanceTot = session.getDistanceTot();
		boolean isKilometer = false;
		// The larger unit is used once the total passes one of it; e.g. 1500 m gives km, 800 m
		// stays in metres.
		if (measureUnits == 0) {

			if (distanceTot > 1000) { // 1000 metri = 1 km
				chartView.setXAxisUnit(true);
				isKilometer = true;
			} else {
				chartView.setXAxisUnit(false);
				isKilometer = false;
			}
		} else {
			if (distanceTot > 5280) { // 5280 feet = 1 mile
				chartView.setXAxisUnit(true);
				isKilometer = true;
			} else {
				chartView.setXAxisUnit(false);
				isKilometer = false;
			}
		}

		double startSessionTime = tdTrainerProviderUtils.getSession(sessionId).getStartReal();
		double stopSessionTime = tdTrainerProviderUtils.getSession(sessionId).getStopReal();

		Cursor cursor = tdTrainerProviderUtils.getSessionSampleCursor(sessionId, first, (int) (last - first), false);
		while (null != cursor && cursor.moveToNext()) {
			dataPoint = new double[8];
			// X values later multiply this by 1000, and the gap logic steps by 3 and 3000, so it
			// is treated as seconds.
			timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_relative"));
			if (isFirstTrack) {
				time2 = timestamp;
				isFirstTrack = false;
				// The first sample sets distance directly; later rows add their "distance" value
				// to it, so each row is read as an increment.
				if (chartByDistance) {
					if (measureUnits == 0) {
						if (isKilometer) {
							distance = cursor.getFloat(cursor.getColumnIndexOrThrow("distance"))
									* 1e-3;
						} else {
							distance = cursor.getFloat(cursor.getColumnIndexOrThrow("distance"));
						}
					} else {
						if (isKilometer) {
							// Metres to miles; e.g. 2000 m gives about 1.24.
							distance = cursor.getFloat(cursor.getColumnIndexOrThrow("distance"))
									* (6.21371192 * 1e-4);
						} else {
							distance = cursor.getFloat(cursor.getColumnIndexOrThrow("distance"))
									* 3.28083989376;
						}
					}

					dataPoint[0] = distance;

				} else {
					// Whatever the first timestamp, the origin ends up at the session's real
					// start; e.g. start 100 and a sample at 112 give x = 12000.
					timestampIniziale = timestamp;
					if (startSessionTime != timestampIniziale) {
						timestampIniziale = startSessionTime;
					}

					dataPoint[0] = ((timestamp) - timestampIniziale) * 1000;
				}
				dataPoint[1] = cursor.getFloat(cursor.getColumnIndexOrThrow("altitude"));
				if (measureUnits != 0) {
					// Altitude in metres times 3.2808 gives feet when non-metric units are chosen.
					dataPoint[1] *= 3.28083989376;
				}
				if (dataPoint[1] != 0) {
					pendingValidity[0] = true;
				}
				// Speed is multiplied by 3.6 to km/h (5 m/s gives 18), then by 0.6214 to mph for
				// non-metric units.
				dataPoint[2] = (double) (cursor.getFloat(cursor.getColumnIndexOrThrow("speed")) * 3.6);
				if (measureUnits != 0) {
					dataPoint[2] *= 0.621371192;
				}
				if (dataPoint[2] != 0) {
					pendingValidity[1] = true;
				}
				// Minutes per unit; e.g. 30 km/h gives 2.0, and zero speed gives 0 to avoid a
				// division by zero.
				dataPoint[3] = (dataPoint[2] == 0) ? 0 : (double) (60.0 / dataPoint[2]);
				dataPoint[4] = (double) (cursor.getInt(cursor.getColumnIndexOrThrow("heart_rate")));
				if (dataPoint[4] != 0) {
					pendingValidity[2] = true;
				}
				dataPoint[5] = (double) 0; // cadence
				if (dataPoint[5] != 0) {
					pendingValidity[3] = true;
				}
				dataPoint[6] = (double) (cursor.getFloat(cursor.getColumnIndexOrThrow("power")));
				if (dataPoint[6] != 0) {
					pendingValidity[4] = true;
				}

				double Ribaltamento = cursor.getFloat(cursor.getColumnIndexOrThrow("slope"));
				// Values outside -1..1 count as 0 and do not mark slope as valid.
				if (Ribaltamento < -1 || Ribaltamento > 1) {
					Ribaltamento = 0;
				} else {
					pendingValidity[5] = true;
				}
				// Slope is drawn around a base of 400; e.g. 0.05 gives 405 and -0.1 gives 390.
				dataPoint[7] = (double) (400 + (100 * Ribaltamento));

				pendingPoints.add(dataPoint);

			} else {
				// Fill gaps longer than 5 s with copies of the previous point, one every 3 s
				if ((timestamp - time2) > 5) {
					// A 14 s gap gives 14/3 - 1 = 3.67, so 3 copies; a gap of exactly 5 adds none.
					numLocation = (((timestamp - time2) / 3) - 1);
					for (int count = 1; count <= numLocation; count++) {
						// Each copy duplicates the last list entry, which after the first pass is
						// the previous copy, so x grows by 3000 per copy.
						dataTemp = (double[]) Arrays.copyOf(pendingPoints.get(pendingPoints.size() - 1),
								pendingPoints.get(pendingPoints.size() - 1).length);
						if (!chartByDistance) {
							// By distance the copies keep the same x, so the line stays flat over
							// the gap.
							dataTemp[0] += 3000;
						}
						// Copies get the 400 base so slope shows as level over the gap.
						dataTemp[7] = (double) 400;

						pendingPoints.add(dataTemp);
					}
				}
				if (chartByDistance) {
					if (measureUnits == 0) {
						if (isKilometer) {
							distance = distance
									+ (cursor.getFloat(cursor.getColumnIndexOrThrow("distance")) * 1e-3);
						} else {
							distance = distance
									+ cursor.getFloat(cursor.getColumnIndexOrThrow("distance"));
						}

					} else {
						if (isKilometer) {
							distance = distance
									+ (cursor.getFloat(cursor.getColumnIndexOrThrow("distance")) * (6.21371192 * 1e-4));
						} else {
							distance = distance
									+ (cursor.getFloat(cursor.getColumnIndexOrThrow("distance")) * 3.28083989376);
						}
					}
					dataPoint[0] = distance;
				} else {
					dataPoint[0] = ((timestamp) - timestampIniziale) * 1000;
				}
				dataPoint[1] = cursor.getFloat(cursor.getColumnIndexOrThrow("altitude"));
				if (measureUnits != 0) {
					dataPoint[1] *= 3.28083989376;
				}
				if (dataPoint[1] != 0) {
					pendingValidity[0] = true;
				}
				dataPoint[2] = (double) (cursor.getFloat(cursor.getColumnIndexOrThrow("speed")) * 3.6);
				if (measureUnits != 0) {
					dataPoint[2] *= 0.621371192;
				}
				if (dataPoint[2] != 0) {
					pendingValidity[1] = true;
				}
				dataPoint[3] = (dataPoint[2] == 0) ? 0 : (double) (60.0 / dataPoint[2]);
				dataPoint[4] = (double) (cursor.getInt(cursor.getColumnIndexOrThrow("heart_rate")));
				if (dataPoint[4] != 0) {
					pendingValidity[2] = true;
				}
				dataPoint[5] = (double) 0; // cadence
				if (dataPoint[5] != 0) {
					pendingValidity[3] = true;
				}
				dataPoint[6] = (double) (cursor.getFloat(cursor.getColumnIndexOrThrow("power")));
				if (dataPoint[6] != 0) {
					pendingValidity[4] = true;
				}

				double Ribaltamento = cursor.getFloat(cursor.getColumnIndexOrThrow("slope"));
				if (Ribaltamento < -1 || Ribaltamento > 1) {
					Ribaltamento = 0;
				} else {
					pendingValidity[5] = true;
				}
				dataPoint[7] = (double) (400 + (100 * Ribaltamento));

				pendingPoints.add(dataPoint);
				// Updated only after the gap check, so each gap is measured from the previous real
				// sample.
				time2 = timestamp;
			}
		}

		// When the samples end before the session stop, a final copy at the session's duration
		// extends the time axis; e.g. start 100 and stop 700 give x = 600000.
		if (timestamp < stopSessionTime && chartByDistance == false) {
			dataTemp = (double[]) Arrays.copyOf(pendingPoints.get(pendingPoints.size() - 1),
					pendingPoints.get(pendingPoints.size() - 1).length);
			dataTemp[0] = (stopSessionTime - startSessionTime) * 1000;

			dataTemp[7] = (double) 400;
			pendingPoints.add(dataTemp);
		}

		cursor.close();

		// With no heart-rate data the preference is turned off so later settings checks keep
		// series 3 off.
		if (!pendingValidity[2]) {
			PrefUtils.setBoolean(getActivity(), R.string.chart_show_heart_rate_key, false);
		}
		chartView.addDataPoints(pendingPoints);

		// Later reloads, such as after the axis switch, leave allPoints unchanged, so playback
		// keeps the first point count.
		if (allPoints.isEmpty()) {
			for (int c = 0; c < pendingPoints.size(); c++) {
				allPoints.add(pendingPoints.get(c));
			}
		}
		pendingPoints.clear();
		// Requests the redraw through updateChart.
		getActivity().runOnUiThread(updateChart);
	}

	/**
	 * Enable/Disable series. Return true if changed.
	 */
	private boolean setSeriesEnabled(int index, boolean value) {
		// Returns false when nothing changes, so callers can skip a redraw.
		if (chartShow[index] == value) {
			return false;
		}

		chartShow[index] = value;
		chartView.setChartValueSeriesEnabled(index, value);
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic progress changes from playback or updateCounter skip this block and only
		// set secondary progress.
		if (fromUser == true) {
			// Dragging to the end jumps to the last point and puts playback in the finished state.
			if (progress == seekBar.getMax()) {
				chartView.drawInfoBar(true, allPoints.size() - 1);
				isFinishedPlaying = true;
				isPlaying = false;
				btnPlayPause.setImageResource(R.drawable.btn_resume);
				counterTimer = allPoints.size() - 1;
			} else {

				if (isPlaying) {
					btnPlayPause.setImageResource(R.drawable.btn_pause);
				} else {
					btnPlayPause.setImageResource(R.drawable.btn_play);
				}
				isFinishedPlaying = false;
			}
			// Gestione multiple chiamate on progress durante il
			// trascinamento[ nr oscillatorio ]
			if (!isFinishedPlaying || Math.abs(startTouch - progress) > 2) {
				// Moving left by 2 or more redraws the info bar from counterTimer down to the new
				// position; e.g. from 10 to 7 draws 10, 9, 8, 7.
				if (startTouch - progress > 1) {
					startTouch = progress;
					for (int count = counterTimer; count >= startTouch; count--) {
						chartView.drawInfoBar(true, count);
					}
				} else {
					// Moving right redraws from counterTimer up to the new position; a step back
					// of exactly 1 leaves startTouch as it was.
					if (startTouch - progress < 0) {
						startTouch = progress;
						for (int count = counterTimer; count <= startTouch; count++) {
							chartView.drawInfoBar(true, count);
						}
					}
				}
				// Playback continues from the last accepted drag position.
				counterTimer = startTouch;
				counterChanged();
			}

		}
		seekBar.setSecondaryProgress(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

		if (isPlaying) {
			// Set only while playing; otherwise startTouch keeps its previous value, 0 at first.
			startTouch = seekBar.getProgress();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
