/*
 * Replays one stored training session point by point on speed and power or heart-rate gauges and
 * on a map fragment. onCreate takes the session id from the intent extras, and chartDataLoader
 * turns the session's samples into pendingPoints, which are 13-value arrays with interpolated map
 * points in long gaps and an optional closing point. The list then goes to the StaticMapFragment
 * and sizes the seekbar. A java.util.Timer task posts each tick to the UI handler; each tick draws
 * the point at counterTimer and then increments it. counterTimer, isPlaying, isFinishedPlaying,
 * fieldToShow and numFieldSelected are shared by the timer, the seekbar callbacks, the menu and
 * the button handlers. Path creation and the KML export for Google Earth run on worker threads
 * that post their dialog and toast work back to the UI thread.
 */
package ch.bribedex.sphcycling.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.TachimeterManager;
import ch.bribedex.sphcycling.content.Path;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.dialog.SocialSharingDialog;
import ch.bribedex.sphcycling.export.KmlSessionWriter;
import ch.bribedex.sphcycling.fragment.StaticMapFragment;
import ch.bribedex.sphcycling.util.GoogleEarthUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity replays a recorded session on the tachimeter and on the map.
 */
public class MainHistoryActivity extends SherlockFragmentActivity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Log tag; savePath logs with it.
	 */
	private static final String TAG = "SPH." + MainHistoryActivity.class.getSimpleName();
	
	/**
	 * Inner gauge; updateTachimeter feeds it heart rate or power depending on
	 * isHeartrateTachimeterShown.
	 */
	private TachimeterManager tachimeterInternal;
	/**
	 * Outer gauge drawing the current speed, scaled by measureUnits.
	 */
	private TachimeterManager tachimeterExternal;
	/**
	 * Gauge showing the min/max band of the current subsession; only
	 * updateTachimeterAndSubsIfNeeded draws on it, and only for session types 10 and 11.
	 */
	private TachimeterManager tachimeterTarget;
	
	private LinearLayout layChangeSpeed, tacLayout;
	private RelativeLayout layInfoCenter, layValueShowOnMap;
	/**
	 * inGps is true while the map view replaces the gauge layout; it travels to ReportActivity and
	 * back in the "ISGPS" extra.
	 */
	private boolean inGps = false, isPathPublic;
	/**
	 * numFieldSelected picks the value the map colours and the floating map label shows: 2 speed,
	 * 3 altitude, 4 power, 5 heart rate, so altitude is the start value.
	 */
	private int numFieldSelected = 3, accountLevel, chosenSessionType = 1;
	private ImageButton btnGps, btnPlayPause;
	private TextView tvSessionTimer;
	private Bundle fragmentBundle;
	/**
	 * Only session types 2 to 5 load a target; for every other type it stays 0.
	 */
	private float chosenSessionTarget = 0;
	private String from, pathName;
	/**
	 * counterTimer is the index in pendingPoints of the next point to play. BORDER is the pixel
	 * inset of the outer gauge. subsessionCount is the total number of subsessions for types 10
	 * and 11.
	 */
	private int counterTimer = 0, BORDER = 8, subsessionCount = 0;
	private TextView tvSpeedNowMU, tvSpeedNow;
	private TextView lblSpeedSlow, lblSpeedNormal, lblSpeedFast;
	FragmentManager fm;
	private ImageView ivSessionType, imgSlow, imgNormal, imgFast;	
	private SeekBar sbProgress;
	/**
	 * Seekbar progress when a drag starts; onStopTrackingTouch compares it with stopTouch to tell
	 * the direction of the drag.
	 */
	private int startTouch;
	private int stopTouch;
	public ImageView tachimeterSopra;
	private TextView tvPowerHeartNow, tvPowerHeartNowMU, tvValueShowOnMap;
	private Session session;
	private long sessionId;
	/**
	 * Each entry holds 13 values: 0 latitude, 1 longitude, 2 speed (km/h, or mph when imperial), 3
	 * altitude (m or ft), 4 power, 5 heart rate, 6 distance step (summed by the display), 7
	 * calories, 8 seconds since session start, 9 subsession id, 10 lap, 11 slope, 12 cadence.
	 */
	private final ArrayList<double[]> pendingPoints = new ArrayList<double[]>();
	private StaticMapFragment fragment;
	/**
	 * isFinishedPlaying is set once the replay passes the last point, and the play button then
	 * restarts from the beginning.
	 */
	private boolean isPlaying = false, isFinishedPlaying = false;
	/**
	 * Single timer shared by all replay tasks. Speed changes cancel the current task and schedule
	 * a new one on it, and onDestroy cancels the timer itself.
	 */
	private Timer timer = new Timer();
	private TimerTask updatePlayingTask;
	/**
	 * Created with the activity on the main thread, so runnables posted from the Timer thread run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Any non-zero value switches the conversions in chartDataLoader and the labels to imperial
	 * units.
	 */
	private int measureUnits = 0;								// 0 for metrics
	/**
	 * chartDataLoader sets an entry when any sample has a non-zero value in that channel: 0 speed,
	 * 1 altitude, 2 power, 3 heart rate, 4 distance, 5 calories.
	 */
	private boolean pendingValidity[] = {false, false, false, false,false, false, false};
	
	private ImageView imgValueShowOnMap;
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	private Activity activity;
	/**
	 * Index into isFieldEnable, moved by nextVoice and prevVoice. It selects the case in
	 * showFieldInTachimeter.
	 */
	private int fieldToShow = 0;
	/**
	 * Enable flags per label field: 0 time, 1 distance, 2 calories, 3 heart rate, 4 power, 5 path
	 * name, 6 subsessions, 7 target, 8 altitude, 9 cadence. onCreate turns on 4 for account levels
	 * 2 and 3, 5 when a path is linked, 6 for types 10 and 11, and 7 for types 2 to 5.
	 */
	private boolean[] isFieldEnable = {true, true, true, false, false, false,false, false, true,true};
	/**
	 * One-based position of the current subsession: the point's subsession id minus the session's
	 * first subsession id plus 1.
	 */
	private int subsessionsCounter = 0;
	/**
	 * Kept so later handlers can swap icons or hide items; it is null until onCreateOptionsMenu
	 * has run.
	 */
	private Menu menuHistory;

	/**
	 * Context reference used inside the anonymous runnables of the worker threads.
	 */
	final Context contextHere = this;
	ProgressDialog progress;
	/**
	 * Written by the path-creation thread and read by the UI runnable it posts afterwards.
	 */
	boolean resultCreatePath = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_main);
		System.gc();
		activity = this;
		fm = getSupportFragmentManager();
		
        // Create utilities
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(this);
		// Must be read before chartDataLoader, because the unit conversions there depend on it.
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
		
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The list must start empty, because chartDataLoader only appends to it.
		pendingPoints.clear();
		
		// Show separate back arrow icon
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// When Play Services are missing, need an update or are disabled, the library's own error
		// dialog is shown. Any other result code carries on without a dialog.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    	
        if(resultCode == ConnectionResult.SERVICE_MISSING || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || resultCode == ConnectionResult.SERVICE_DISABLED) {
        	GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
        }
		
		// Defaults to -1 when nothing is stored. That is below 2, so the power field and the power
		// menu item stay hidden.
		accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
		
		// Layout parts
		tacLayout = (LinearLayout)activity.findViewById(R.id.aMainHistory_tachimeterLayout);
		tachimeterSopra = (ImageView)activity.findViewById(R.id.aMainHistory_tachimeterUpper);
    	tachimeterExternal = (TachimeterManager)activity.findViewById(R.id.aMainHistory_tachimeterSpeed);
    	tachimeterInternal = (TachimeterManager)activity.findViewById(R.id.aMainHistory_tachimeterPower);
    	tachimeterTarget = (TachimeterManager)activity.findViewById(R.id.aMainHistory_tachimeterTarget);
    	
		// Contextual buttons
        btnGps = (ImageButton)activity.findViewById(R.id.aMainHistory_btnGPS);
        btnPlayPause = (ImageButton)activity.findViewById(R.id.aMainHistory_btnPlayPause);
        sbProgress = (SeekBar)activity.findViewById(R.id.aMainHistory_sbProgress);
		layChangeSpeed = (LinearLayout)activity.findViewById(R.id.aMainHistory_LayoutListSpeed);
		tvSessionTimer = (TextView)activity.findViewById(R.id.aMainHistory_Timer);
		ivSessionType = (ImageView)activity.findViewById(R.id.aMainHistory_ivSessionType);
		layInfoCenter = (RelativeLayout)activity.findViewById(R.id.aMainHistory_layCenterData);
		
		tvSpeedNow = (TextView)activity.findViewById(R.id.aMainHistory_lblSpeedNow);
		tvSpeedNowMU = (TextView)activity.findViewById(R.id.aMainHistory_lblSpeedNowMU);
		tvPowerHeartNow =  (TextView)activity.findViewById(R.id.aMainHistory_lblPowerHeartNow);
	    tvPowerHeartNowMU = (TextView)activity.findViewById(R.id.aMainHistory_lblPowerHeartNowMU);
	    // Speed unit label follows measureUnits: km/h for 0, mph otherwise.
	    tvSpeedNowMU.setText(measureUnits == 0 ? R.string.unit_kilometer_per_hour : R.string.unit_mile_per_hour);
		
		imgSlow = (ImageView) activity.findViewById(R.id.aMainHistory_speedSlow);
		imgNormal = (ImageView) activity.findViewById(R.id.aMainHistory_speedNormal);
		imgFast = (ImageView)activity.findViewById(R.id.aMainHistory_speedFast);
		lblSpeedSlow = (TextView)activity.findViewById(R.id.aMainHistory_lblSpeedSlow);
		lblSpeedNormal = (TextView)activity.findViewById(R.id.aMainHistory_lblSpeedNormal);
		lblSpeedFast = (TextView)activity.findViewById(R.id.aMainHistory_lblSpeedFast);
		layValueShowOnMap = (RelativeLayout)activity.findViewById(R.id.aMainHistory_valueShowOnMapContainer);
		tvValueShowOnMap = (TextView)activity.findViewById(R.id.aMainHistory_valueShowOnMapText);
		imgValueShowOnMap = (ImageView)activity.findViewById(R.id.aMainHistory_valueShowOnMapImg);
		
		// General variables
	    Bundle bundle = getIntent().getExtras();
		// The extras must exist; the session id comes from the "ID" long extra.
		sessionId = bundle.getLong("ID");
		
		// Must run before anything reads pendingPoints: the subsession counter below, the restore
		// from the chart, the map fragment and the seekbar maximum.
		chartDataLoader();
		
		session = tdTrainerProviderUtils.getSession(sessionId); 
		// The session type decides the icon and which optional label fields become reachable.
		chosenSessionType = session.getSessionType();
		
		fieldToShow=0;
		
		// Label starts at zero elapsed time until a point is shown.
		tvSessionTimer.setText(StringUtils.formatDurationTime(Math.round(0), 0));
	
		// What kind of session type?
    	switch (chosenSessionType){
    		case 1: 
    			// Free training
    			ivSessionType.setImageResource(R.drawable.free_training_white);
    			break;
    		case 2:
    			// Distance
    			isFieldEnable[7] = true;
    			ivSessionType.setImageResource(R.drawable.distance_training_white);
    			chosenSessionTarget = session.getSessionTarget();
    			break;
    		case 3:
    			// Time
    			isFieldEnable[7] = true;
    			ivSessionType.setImageResource(R.drawable.time_training_white);
    			chosenSessionTarget = session.getSessionTarget();
    			break;
    		case 4:
    			// Calories
    			isFieldEnable[7] = true;
    			ivSessionType.setImageResource(R.drawable.ic_calories_white);
    			chosenSessionTarget = session.getSessionTarget();
    			break;
    		case 5:
    			// Circuit
    			isFieldEnable[7] = true;
    			ivSessionType.setImageResource(R.drawable.ic_circuit_white);
    			// Distance, time, calories and circuit sessions each load the target in their case.
    			chosenSessionTarget = session.getSessionTarget();
    			break;
    		case 6:
    			// Challenge
    			ivSessionType.setImageResource(R.drawable.ic_challenge_white);
    			break;
    		case 10:
    			// Manual training
    			ivSessionType.setImageResource(R.drawable.manual_training_white);
    			List<Subsession> subsessions = tdTrainerProviderUtils.getSubsessionsBySessionID(sessionId);
   	    		subsessionCount = subsessions.size();
    			isFieldEnable[6] = true;
    			break;
    		case 11:
    			// Automatic training
    			ivSessionType.setImageResource(R.drawable.automatic_training_white);
    			subsessions = tdTrainerProviderUtils.getSubsessionsBySessionID(sessionId);
   	    		subsessionCount = subsessions.size();
    			isFieldEnable[6] = true;
    			break;
    		default: 
    			// On default set free training 
    			ivSessionType.setImageResource(R.drawable.free_training_white);
    			break;
    	}
    	
    	// Power field only for account levels 2 and 3; every other level, including the -1
    	// default, hides it.
    	if ((accountLevel == 2)|(accountLevel == 3)){
			isFieldEnable[4] = true;
		} else {
			isFieldEnable[4] = false;
		}
		
		// Check if the session is associated to a path
    	if (session.getPathId()!=-1) isFieldEnable[5] = true;
    	
    	// Check if the session is Manual or Automatic
    	if (session.getSessionType() == 10 || 
    			session.getSessionType() == 11 ) {
    		
    		List<Subsession> subsessions = tdTrainerProviderUtils.getSubsessionsBySessionID(sessionId);
    		subsessionCount = subsessions.size();
    		
    		long firstSub = session.getFirstIdSub();
    		// Example: first subsession id 40 and point subsession id 42 give 42 - 40 + 1 = 3.
    		subsessionsCounter = (int) ( pendingPoints.get(counterTimer)[9] - firstSub + 1);
    	}
 
    	fragmentBundle = new Bundle();
    	// The "FROM" extra must be present, because equals is called on it.
    	from = bundle.getString("FROM");
    	
    	// Which activity moved to this one?
    	if (from.equals("CHART")) {
	       	// Mark as the optimal point the one where the user was in chart
	    	isPlaying = bundle.getBoolean("PLAYING");
	    	counterTimer = bundle.getInt("COUNTER");
	    	// If it's finished playing, set counterTimer to the last point so it doesn't break
	    	if (counterTimer == pendingPoints.size()) {
	    		counterTimer = pendingPoints.size() - 1;
	    		isFinishedPlaying = true;
	    		isPlaying = false;
	    	}
	    	// Shows the elapsed seconds of the restored point as a stopwatch time.
	    	tvSessionTimer.setText(StringUtils.formatCronoTime((long)pendingPoints.get(counterTimer)[8]));
	    	showFieldInTachimeter(fieldToShow, counterTimer);
	    	inGps = bundle.getBoolean("ISGPS");
	    	
	    	// With justStopSliding true, nextVoice and prevVoice show the current point instead of
	    	// the one before it.
	    	justStopSliding = true;
	    	
	    	// Makes onWindowFocusChanged redraw the gauges once for the restored point.
	    	jusOpenPageFromFragment = true;
    	}
    	
    	// Local variable with the same manager as the field.
    	FragmentManager fm = getSupportFragmentManager();
	    // After recreation the fragment manager may already hold the map fragment, so it is looked
	    // up before a new one is added.
	    fragment = (StaticMapFragment) fm.findFragmentById(R.id.activity_main_history_pager);
    	
    	// Arguments for a new fragment: the source tag, the start index and the field that colours
    	// the map.
    	fragmentBundle.putString("index", "MainHistoryActivity");
    	fragmentBundle.putInt("COUNTER", counterTimer);
    	fragmentBundle.putInt("CampoColore", numFieldSelected);
    	
    	if (fragment == null) {
	    	FragmentTransaction ft = fm.beginTransaction();
    		fragment = (StaticMapFragment)
					Fragment.instantiate(activity, StaticMapFragment.class.getName(), fragmentBundle);
			ft.add(R.id.activity_main_history_pager, fragment);
			ft.commit();
    	} else {
			// The fragment restored by the fragment manager is kept.
    	}
    	
    	// The points are handed over on every creation, also to a restored fragment.
    	if (!pendingPoints.isEmpty()) fragment.passArrayPoints(pendingPoints);
    	
    	// The maximum is the last index, so progress and counterTimer use the same numbering.
    	// Example: 120 points give a maximum of 119.
    	sbProgress.setMax(pendingPoints.size()-1);
    	sbProgress.setOnSeekBarChangeListener(this);
		sbProgress.setProgress(counterTimer);
		sbProgress.setSecondaryProgress(counterTimer);
		// Draws the gauges for counterTimer, which is 0 unless it was restored from the chart.
		updateTachimeter();
		
		// Button icon: resume when finished. When returning in play state the timer restarts and
		// the pause icon shows; otherwise play.
		if (isFinishedPlaying) {
			btnPlayPause.setImageResource(R.drawable.btn_resume);
		} else {
			if (isPlaying) {
				startPlayingTask();
				btnPlayPause.setImageResource(R.drawable.btn_pause);
			}
			else btnPlayPause.setImageResource(R.drawable.btn_play);
		}
    	
    	// If in Google Maps
    	if (inGps) {
    		tacLayout.setVisibility(View.INVISIBLE);
    		btnGps.setImageResource(R.drawable.ic_tachimeter_on);
    		layValueShowOnMap.setVisibility(View.VISIBLE);
    	}
	}

	@Override
	public void onResume(){
		super.onResume();
		// Gauge preference: heart rate (1) by default, power (0) when it is switched off. This
		// also sets the unit label.
		setTachimeterAppearance(PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true) ? 1 : 0 );
		
		// Forces one gauge redraw at the next focus change.
		jusOpenPageFromFragment = true;
	}
	
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
    	// Sizes depend on the measured size of tachimeterSopra, which exists only after layout.
    	// They are reapplied at every focus change.
    	super.onWindowFocusChanged(hasFocus);
	    Display display = getWindowManager().getDefaultDisplay();
    	
	    RelativeLayout.LayoutParams layoutparams;
	    // Map label width is two fifths of the display width, with integer division first.
	    // Example: 1080 px gives 1080/5 = 216, times 2 = 432. A height of -2 is WRAP_CONTENT.
	    layoutparams = new RelativeLayout.LayoutParams(display.getWidth()/5*2, -2);
	    layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    layValueShowOnMap.setLayoutParams(layoutparams);
	    
		// Add Tachimeter to background
		tachimeterExternal.setDimension(BORDER, BORDER, tachimeterSopra.getWidth() - BORDER, tachimeterSopra.getHeight());
		// Draws zero speed first; the redraw below replaces it with the current point when
		// requested.
		tachimeterExternal.updateExternalTachimeter(0, measureUnits, false);
		tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterExternal.invalidate();
		
		// Internal Tachimeter to write speed in the center
		tachimeterInternal.setDimension(Math.round(tachimeterSopra.getWidth()/7.0f - 5), Math.round(tachimeterSopra.getHeight()/7.0f-5), 
				Math.round(tachimeterSopra.getWidth()*6/7.0f), Math.round(tachimeterSopra.getHeight()*6/7.0f));
		tachimeterInternal.updateInternalTachimeter(0, 0);		// 0 to write 0 in the middle 
		tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterInternal.invalidate();
		
		// Internal tachimeter to show training target
		tachimeterTarget.setDimension(Math.round(tachimeterSopra.getWidth()/7.0f - 5), Math.round(tachimeterSopra.getHeight()/7.0f-5), 
				Math.round(tachimeterSopra.getWidth()*6/7.0f), Math.round(tachimeterSopra.getHeight()*6/7.0f));

		// Centre data box scaled from the gauge image. Example: 700 x 700 gives height
		// round(304.3) = 304 and width round(259.3) = 259.
		int high = Math.round(tachimeterSopra.getHeight()/2.3f);
		int width = Math.round(tachimeterSopra.getWidth()/2.7f);
 	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, high);
 	    
 	    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layInfoCenter.setLayoutParams(params);
		
		// Reapplies map mode and centres the map at zoom 16.
		if (inGps) {
			tacLayout.setVisibility(View.INVISIBLE);
    		btnGps.setImageResource(R.drawable.ic_tachimeter_on);
			fragment.inGps = true;
	    	fragment.centerMap(16.0f);
    	}
		
		// Runs once after opening or resuming, so the gauges show counterTimer's values instead of
		// the zeros drawn above.
		if (jusOpenPageFromFragment) {
			updateTachimeter();
			jusOpenPageFromFragment = false;
		}
    }
	
    @Override
    public void onStop(){
    	super.onStop();
    	// Leaving the screen pauses playback. The timer task stays scheduled, but its ticks do not
    	// advance while isPlaying is false.
    	this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	isPlaying = false;
    	btnPlayPause.setImageResource(R.drawable.btn_play);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Cancels every task on the timer; a cancelled Timer cannot schedule again.
    	timer.cancel();
    }
    
	/**
	 * Builds pendingPoints from the session samples. It converts units, records in pendingValidity
	 * which channels hold data, inserts interpolated map points in gaps longer than 5 seconds, and
	 * appends a closing point when the session stops after its last sample.
	 */
	private void chartDataLoader() {	
		Cursor sessionSamplesCursor;
		double prevTimestamp = Double.NaN;
		double lastTimestamp = Double.NaN;
		double firstTimestamp = Double.NaN;
		boolean firstTime = true;
		
		double latitude;
		double longitude;
		double speed;
		double altitude;
		double power;
		double heartrate;
		double distance;
	    double calories;
	    long   subsessionId;
	    double lap;
	    double slope;
	    double cadence;
	    
		// Get board note samples
		int sessionCount = (int)(tdTrainerProviderUtils.getLastSessionSampleId(sessionId) - tdTrainerProviderUtils.getFirstSessionSampleId(sessionId));
    	long firstSessionSampleId = tdTrainerProviderUtils.getFirstSessionSampleId(sessionId);
    	
 	    // Get start & stop Session time
    	double startSessionTime = tdTrainerProviderUtils.getSession(sessionId).getStartReal();
 		double stopSessionTime = tdTrainerProviderUtils.getSession(sessionId).getStopReal();
    	
	    sessionSamplesCursor = tdTrainerProviderUtils.getSessionSampleCursor(sessionId, firstSessionSampleId, sessionCount, false);
		
		while ((sessionSamplesCursor != null) && sessionSamplesCursor.moveToNext()) {
	    	// Thirteen values for each sample
			double[] data = new double[13];

			// timestamp_relative is read as a whole number. The gap test below treats it as
			// seconds.
			lastTimestamp = sessionSamplesCursor.getLong(sessionSamplesCursor.getColumnIndexOrThrow("timestamp_relative"));
			
			// The first sample anchors the time base and is stored without interpolation.
			if (firstTime) {
				firstTimestamp = lastTimestamp;

				// Avoid bug of the difference between now and the time of the first sample received
				if (startSessionTime != firstTimestamp) {
					firstTimestamp = startSessionTime;
				}
				
				// prevTimestamp marks the last real sample for the gap test.
				prevTimestamp = lastTimestamp;
				firstTime = false;
				
				// GPS data
				latitude = sessionSamplesCursor.getDouble(sessionSamplesCursor.getColumnIndexOrThrow("latitude"));
				data[0] = latitude;
				longitude = sessionSamplesCursor.getDouble(sessionSamplesCursor.getColumnIndexOrThrow("longitude"));
				data[1] = longitude;
				
				// Speed data (to select also which units we should convert from with there is a change between Metric and Imperial system)
				speed = sessionSamplesCursor.getFloat(sessionSamplesCursor.getColumnIndexOrThrow("speed")) *3.6;
				if (measureUnits != 0) {
					speed *= 0.621371192;
				}
				// A single non-zero sample marks the channel as present; zeros everywhere leave
				// the flag false.
				if (speed!=0) pendingValidity[0] = true;
				data[2] = speed;
				
				// Altitude data
				altitude = sessionSamplesCursor.getFloat(sessionSamplesCursor.getColumnIndexOrThrow("altitude"));
				if (measureUnits != 0) {
					// Metres to feet. Example: 100 m gives about 328.08 ft.
					altitude *= 3.28083989376;
				}
				if (altitude!=0) pendingValidity[1] = true;
				data[3] = altitude;
				
				// Power data
				power = sessionSamplesCursor.getFloat(sessionSamplesCursor.getColumnIndexOrThrow("power"));
				if (power!=0) pendingValidity[2] = true;
				data[4] = power;
				
				// Heartrate data
				heartrate = sessionSamplesCursor.getInt(sessionSamplesCursor.getColumnIndexOrThrow("heart_rate"));
				if (heartrate!=0) pendingValidity[3] = true;
				data[5] = heartrate;
				
				// Distance data
				distance = sessionSamplesCursor.getFloat(sessionSamplesCursor.getColumnIndexOrThrow("distance"));
				if (measureUnits != 0) {
					// Distance uses the same feet factor when imperial.
					distance *= 3.28083989376;
				}
				if (distance!=0) pendingValidity[4] = true;
				data[6] = distance;
				
				// Calories data
				calories = sessionSamplesCursor.getInt(sessionSamplesCursor.getColumnIndexOrThrow("calories"));
				if (calories!=0) pendingValidity[5] = true;
				
				data[7] = calories;
				
				// Timestamp data
				data[8] = lastTimestamp - firstTimestamp;
				
				// Subsession data
				subsessionId = sessionSamplesCursor.getLong(sessionSamplesCursor.getColumnIndexOrThrow("subsession_id_fk"));
				data[9] = subsessionId;
				
				// Lap data
				lap = sessionSamplesCursor.getInt(sessionSamplesCursor.getColumnIndexOrThrow("lap"));
				data[10] = lap;
				
				// Slope data
				slope = sessionSamplesCursor.getDouble(sessionSamplesCursor.getColumnIndexOrThrow("slope"));
				data[11] = slope;
				
				// Cadence data
				cadence = sessionSamplesCursor.getInt(sessionSamplesCursor.getColumnIndexOrThrow("cadence"));
				data[12] = cadence;
				
				//Add point to array of points
				pendingPoints.add(data);
			} else {
				double[] dataTemp;	// Interpolated points
				
				// GPS data
				latitude = sessionSamplesCursor.getDouble(sessionSamplesCursor.getColumnIndexOrThrow("latitude"));
				longitude = sessionSamplesCursor.getDouble(sessionSamplesCursor.getColumnIndexOrThrow("longitude"));
				
				// If more than 5 seconds from last point
				if (( lastTimestamp - prevTimestamp) > 5) {
					// Check how many points we should add
					double numLocationFittizie = ((lastTimestamp - prevTimestamp) /3) -1;
					
					// Calculate latitude difference
					double latDifference = ((latitude - pendingPoints.get(pendingPoints.size()-1)[0]) / numLocationFittizie);
					double latFittizia = pendingPoints.get(pendingPoints.size()-1)[0];
					// Calculate longitude difference
					double lngDifference = ((longitude - pendingPoints.get(pendingPoints.size()-1)[1]) / numLocationFittizie);
					double lngFittizia = pendingPoints.get(pendingPoints.size()-1)[1];
					
					// Add the points
					for(int i=1;i<=numLocationFittizie;i++) {
						latFittizia+=latDifference;
						lngFittizia+=lngDifference;
						
						// Copies the previous entry, so the other channels carry over. Distance
						// step and slope are zeroed so summed distance is not counted twice. Time
						// advances by 3 on each copy.
						dataTemp = Arrays.copyOf(pendingPoints.get(pendingPoints.size()-1), pendingPoints.get(pendingPoints.size()-1).length);
						
						dataTemp[0] = latFittizia;
						dataTemp[1] = lngFittizia;
						dataTemp[6] = 0;
						dataTemp[8] += 3;
						dataTemp[11]=0;
						
						pendingPoints.add(dataTemp);
					}
				}
				
				data[0] = latitude;
				data[1] = longitude;
				
				// Speed data (to select also which units we should convert from with there is a change between Metric and Imperial system)
				speed = sessionSamplesCursor.getFloat(sessionSamplesCursor.getColumnIndexOrThrow("speed")) *3.6;
				if (measureUnits != 0) {
					speed *= 0.621371192;
				}
				if (speed!=0) pendingValidity[0] = true;
				data[2] = speed;
				
				// Altitude data
				altitude = sessionSamplesCursor.getFloat(sessionSamplesCursor.getColumnIndexOrThrow("altitude"));
				if (measureUnits != 0) {
					altitude *= 3.28083989376;
				}
				if (altitude!=0) pendingValidity[1] = true;
				data[3] = altitude;
				
				// Power data
				power = sessionSamplesCursor.getFloat(sessionSamplesCursor.getColumnIndexOrThrow("power"));
				if (power!=0) pendingValidity[2] = true;
				data[4] = power;
				
				// Heartrate data
				heartrate = sessionSamplesCursor.getInt(sessionSamplesCursor.getColumnIndexOrThrow("heart_rate"));
				if (heartrate!=0) pendingValidity[3] = true;
				data[5] = heartrate;
				
				// Distance data
				distance = sessionSamplesCursor.getFloat(sessionSamplesCursor.getColumnIndexOrThrow("distance"));
				if (measureUnits != 0) {
					distance *= 3.28083989376;
				}
				if (distance!=0) pendingValidity[4] = true;
				data[6] = distance;
				
				// Calories data
				calories = sessionSamplesCursor.getInt(sessionSamplesCursor.getColumnIndexOrThrow("calories"));
				if (calories!=0) pendingValidity[5] = true;
				data[7] = calories;
				
				// Timestamp data
				data[8] = lastTimestamp - firstTimestamp;
				
				// Subsession data
				subsessionId = sessionSamplesCursor.getLong(sessionSamplesCursor.getColumnIndexOrThrow("subsession_id_fk"));
				data[9] = subsessionId;
				
				// Lap data
				lap = sessionSamplesCursor.getInt(sessionSamplesCursor.getColumnIndexOrThrow("lap"));
				data[10] = lap;
				
				// Slope data
				slope = sessionSamplesCursor.getDouble(sessionSamplesCursor.getColumnIndexOrThrow("slope"));
				data[11] = slope;
				
				// Cadence data
				cadence = sessionSamplesCursor.getInt(sessionSamplesCursor.getColumnIndexOrThrow("cadence"));
				data[12] = cadence;
				
				//Add point to array of points
				pendingPoints.add(data);
				
				// Only real samples update prevTimestamp, so every gap is measured between real
				// samples.
				prevTimestamp = lastTimestamp;
			}
		}
		// Seconds left between the last sample and the session stop.
		stopSessionTime = stopSessionTime - lastTimestamp;

		// If needed, add one sample in the end of the chart with 0 distance
		if ((stopSessionTime > 0)) {
			double[] dataTemp = Arrays.copyOf(pendingPoints.get(pendingPoints.size()-1), pendingPoints.get(pendingPoints.size()-1).length);
			dataTemp[6] = 0;
			dataTemp[8] = lastTimestamp + stopSessionTime - firstTimestamp;
			dataTemp[9] = -1;
			dataTemp[11] = 0;
			
			pendingPoints.add(dataTemp);
	   	}
	    // Closes the sample cursor once the list is built.
	    sessionSamplesCursor.close();

	}

	/**
	 * Runs SystemUtils.createPathFromSession on a worker thread between a progress dialog and a
	 * result toast. pathName and isPathPublic must be set first, as DialogConfirmSavePath does.
	 * Both UI runnables run in posting order, so progress is assigned before dismiss uses it.
	 */
	private void savePath() {
		Thread threadCreatePath = new Thread(new Runnable() {
			public void run() {
				
				runOnUiThread(new Runnable() {
			         public void run() {
			        	 progress = ProgressDialog.show(contextHere, getString(R.string.path_creation_dialog_title), getString(R.string.path_creation_dialog_body), true,false);
			         }
			     	});
				
				Log.e(TAG, "Generating a path from session: " + sessionId);
				// Result goes into a field because the posted runnable reads it.
				resultCreatePath   = SystemUtils.createPathFromSession(activity, session,pathName,isPathPublic);
				
				runOnUiThread(new Runnable() {
			         public void run() {
			        	 progress.dismiss();
			 			 if (resultCreatePath == false)
			 				Toast.makeText(contextHere, R.string.path_creation_failed, Toast.LENGTH_SHORT).show();
			 			 else Toast.makeText(contextHere, R.string.toast_path_created, Toast.LENGTH_SHORT).show();
			 			 
			 			 // The create-path item is hidden after the attempt, whether it succeeded
			 			 // or failed.
			 			 menuHistory.findItem(R.id.menu_history_create_path).setVisible(false);
			         }
			    });
			}
		});
		
		threadCreatePath.start();

	}
	
	// Method to increase counter of fields and select right field
	private void nextVoice(boolean fromButton){
		fieldToShow ++;
		if (fieldToShow<=isFieldEnable.length-1){												// If the next voice is inside array
			if (isFieldEnable[fieldToShow]) {													// If is necessary to show it according to accountLevel
				// During playback counterTimer already points past the last drawn point, so a
				// button press after playback ticks shows counterTimer - 1.
				if (fromButton && (counterTimer>0) && justStopSliding==false)					// If it's playing (so show the field 1 position ago)
					showFieldInTachimeter(fieldToShow, counterTimer-1); 
				else
					showFieldInTachimeter(fieldToShow, counterTimer);
			} else {
				nextVoice(fromButton);															// Recursive to find the right voice
			}
		} else {																				// If index is out of range
			fieldToShow = 0;																	// fieldToShow = first
			if (fromButton && (counterTimer>0) && justStopSliding==false)						// If it's playing (so show the field 1 position ago)
				showFieldInTachimeter(fieldToShow, counterTimer-1); 
			else
				showFieldInTachimeter(fieldToShow, counterTimer);
		}
	}
	
	// Method to decrease counter of fields and select right field
	private void prevVoice(boolean fromButton){
		// Moves fieldToShow to the previous enabled index. Below 0 it wraps to the last index (9)
		// and keeps going back through disabled entries.
		fieldToShow--;
		if (fieldToShow>=0) {																	// If the previous voice is inside array
			if (isFieldEnable[fieldToShow]) {													// If is necessary to show it according to accountLevel
				if (fromButton && (counterTimer>0) && justStopSliding==false)					// If it's playing (so show the field 1 position ago)
					showFieldInTachimeter(fieldToShow, counterTimer-1); 
				else
					showFieldInTachimeter(fieldToShow, counterTimer);
			} else {
				prevVoice(fromButton);															// Recursive to find the right voice
			}
		} else {																				// If index is out of range
			// After the wrap the last index is checked like any other, so a disabled cadence field
			// is skipped.
			fieldToShow = isFieldEnable.length-1;											// fieldToShow = last
			if (isFieldEnable[fieldToShow]) {													// If is necessary to show it according to accountLevel
				if (fromButton && (counterTimer>0) && justStopSliding==false)					// If it's playing (so show the field 1 position ago)
					showFieldInTachimeter(fieldToShow, counterTimer-1); 
				else
					showFieldInTachimeter(fieldToShow, counterTimer);
			} else {
				prevVoice(fromButton);															// Recursive to find the right voice
			}
		}
	}
	
	// Method to write data on the tachimeter according to voice selected
	private void showFieldInTachimeter(int field, int position) {
		// Temporary variables definition
		double tempDistance = 0, tempHeartrate = 0, tempPower = 0, tempCalories = 0, tempLaps = 0, altitude, cadence;
		String pathNameToWrite;
		
		switch (field){
			case 0:																				// Session type
				// Setting icon
				if (chosenSessionType == 1) {
	        		// Free training
					ivSessionType.setImageResource(R.drawable.free_training_white);
	        	} else if (chosenSessionType == 3) {
	        		// Time
	    			ivSessionType.setImageResource(R.drawable.time_training_white);
	    		} else if (chosenSessionType == 2) {
	    			// Distance
	    			ivSessionType.setImageResource(R.drawable.distance_training_white);
	    		} else if (chosenSessionType == 4) {
	    			// Calories
	    			ivSessionType.setImageResource(R.drawable.ic_calories_white);
	    		} else if (chosenSessionType == 5){
	    			// Circuit
	    			ivSessionType.setImageResource(R.drawable.ic_circuit_white);
	    		} else if (chosenSessionType == 6){
	    			// Challenge
	    			ivSessionType.setImageResource(R.drawable.ic_challenge_white);
	    		} else if (chosenSessionType == 10){
	    			// Manual
	    			ivSessionType.setImageResource(R.drawable.manual_training_white);
	    		} else {
	    			// Automatic
	    			ivSessionType.setImageResource(R.drawable.automatic_training_white);
	    		}
				
				// Shows the elapsed seconds at that point as a duration.
				if (pendingPoints != null)
					tvSessionTimer.setText(StringUtils.formatDurationTime((long)pendingPoints.get(position)[8], 0));
				else tvSessionTimer.setText(StringUtils.formatDurationTime(Math.round(0), 0));
				return;
			case 1:																				// Distance
				ivSessionType.setImageResource(R.drawable.ic_distance_ruler_white);				// Setting distance ic
				
				// Calculate temporary distance
				if (pendingPoints != null)
					for (int i=0; i<position; i++)
						tempDistance = tempDistance + pendingPoints.get(i)[6];
				else tempDistance = 0;
				
				tvSessionTimer.setText(StringUtils.formatDistance(activity, tempDistance, measureUnits));
					
				return;
			case 2:																				// Calories
				ivSessionType.setImageResource(R.drawable.ic_calories_white);					// Setting calories ic
				
				// Calories are taken as recorded at that point, not summed.
				if (pendingPoints != null) tempCalories = pendingPoints.get(position)[7];
				
				tvSessionTimer.setText(StringUtils.formatCalories(activity, tempCalories));
				return;
			case 3:																				// Heartrate
				ivSessionType.setImageResource(R.drawable.ic_heartrate_white);					// Setting heartrate ic
				
				// Check if possible to show right value in tachimeter
				if (pendingPoints != null)
					if (!pendingValidity[3]) {
						tempHeartrate = pendingPoints.get(position)[5];
					}
				tvSessionTimer.setText(StringUtils.formatHeartrate(activity, tempHeartrate, true));
				return;
			case 4:																				// Power
				ivSessionType.setImageResource(R.drawable.ic_power_white);						// Setting power ic
				
				if (pendingPoints != null) tempPower = pendingPoints.get(position)[4];
				
				tvSessionTimer.setText(StringUtils.formatPower(activity, tempPower, true));
				return;
			case 5:																				// Path Name
				ivSessionType.setImageResource(R.drawable.ic_path_white);						// Setting path ic
				
				// Path name of the linked path; this field is enabled only when the session's path
				// id is not -1.
				pathNameToWrite = tdTrainerProviderUtils.getPath(session.getPathId()).getName();
				
				// Check if to long (if so, shorten and add "...")
				if (pathNameToWrite.length()>31) {
					pathNameToWrite = pathNameToWrite.substring(0,30);
					pathNameToWrite = pathNameToWrite.concat(getResources().getString(R.string.three_points));
				}
				
				tvSessionTimer.setText(pathNameToWrite);
				return;
			case 6:																				// Subsessions
				if (chosenSessionType == 10){
					// Manual
					ivSessionType.setImageResource(R.drawable.manual_training_white);
				} else 
				if (chosenSessionType == 11) {
					// Automatic
					ivSessionType.setImageResource(R.drawable.automatic_training_white);
				}
				// Shows the current subsession position and the total, joined by the
				// test_sample_number string.
				tvSessionTimer.setText(subsessionsCounter + " " + getString(R.string.test_sample_number) + " " + subsessionCount);
				return;
			// Target progress by type: elapsed time, summed distance, calories or laps, each next
			// to the target. Other types leave the label as it was.
			case 7:																				// Target
				if (chosenSessionType == 3){
					ivSessionType.setImageResource(R.drawable.time_training_white);										// Time
					tvSessionTimer.setText(StringUtils.formatDurationTime(Math.round((long)pendingPoints.get(position)[8]), 0) +
							" " + getString(R.string.test_sample_number) + " " + StringUtils.formatDurationTime(Math.round(chosenSessionTarget), 0));
					return;
				} else 
				if (chosenSessionType == 2){
					ivSessionType.setImageResource(R.drawable.distance_training_white);									// Distance
					
					// Calculate temporary distance
					if (pendingPoints != null)
						for (int i=0; i<position; i++)
							tempDistance = tempDistance + pendingPoints.get(i)[6];
					else tempDistance = 0;
					
					tvSessionTimer.setText(StringUtils.formatDistance(activity, tempDistance, measureUnits) + " " + 
							getString(R.string.test_sample_number) + " " + StringUtils.formatDistance(activity, chosenSessionTarget, measureUnits));
					return;
				} else 
				if (chosenSessionType == 4){
					ivSessionType.setImageResource(R.drawable.ic_calories_white);										// Calories
					if (pendingPoints != null) tempCalories = pendingPoints.get(position)[7];

					tvSessionTimer.setText(StringUtils.formatCalories(activity, tempCalories) + " " + 
							getString(R.string.test_sample_number) + " " + StringUtils.formatCalories(activity, chosenSessionTarget));
					return;
				} else 
				if (chosenSessionType == 5) {
					ivSessionType.setImageResource(R.drawable.ic_circuit_white);										// Circuit
					if (pendingPoints != null) tempLaps = pendingPoints.get(position)[10];
					
					// Laps and target are doubles, so they print with a decimal part, for example
					// 2.0.
					tvSessionTimer.setText(tempLaps + " " + getString(R.string.test_sample_number) + " " 
							+ chosenSessionTarget);
					return;
				}
				return;
			case 8:																				// Altitude
				ivSessionType.setImageResource(R.drawable.ic_altitude_white);
				
				// Check if possible to show right value in tachimeter
				if (pendingPoints != null)
					altitude = pendingPoints.get(position)[3];
				else altitude = 0;
				
				// Altitude goes through the distance formatter with the same unit flag.
				tvSessionTimer.setText(StringUtils.formatDistance(activity, altitude, measureUnits));
				return;
			case 9:																				// Cadence
				ivSessionType.setImageResource(R.drawable.ic_pace_white);
				
				// Check if possible to show right value in tachimeter
				if (pendingPoints != null)
					cadence = pendingPoints.get(position)[12];
				else cadence = 0;
				
				tvSessionTimer.setText(StringUtils.formatCadence(activity, cadence));
				return;
			default:
				return;
		}
		
	}
	
	
	// Method to start the updating task
    private void startPlayingTask() {
		if (updatePlayingTask == null) {
			updatePlayingTask = new TimerTask() {
	            @Override
	            public void run() {
	                // The Timer thread only posts; all view work runs on the UI thread through the
	                // handler.
	                handler.post(new Runnable() {
	                	@Override
			            public void run() {
	                		// Each tick draws point counterTimer and then increments it, so
	                		// between ticks counterTimer is the next point to draw.
	                		if (isPlaying && (counterTimer<pendingPoints.size())) {				// If in play and we have points to show
	                			justStopSliding = false;
	                			updatePosition();											// Draw next position
	                			updateBar();  												// Move seekbar to next position
	            				updateTachimeterAndSubsIfNeeded();
	                			showFieldInTachimeter(fieldToShow, counterTimer);			// Move the now field
	                			counterTimer++;
	                		} else if (counterTimer>=pendingPoints.size()) {												// If is the end of our samples
	                				pathFinished();
	                				isFinishedPlaying = true;								// Set playing as finished
	                		} 
	                	}
	                });
	            }
	        };
	        // A delay of 0 draws the first point at once. The period comes from the preference
	        // (1000, 200 or 100 ms, with a default of 1000).
	        timer.schedule(updatePlayingTask, 0, PrefUtils.getLong(activity, R.string.history_timer_update_period_key, 1000));
		}
	}
    
    // Method that updates tachimeter and subsessions, if needed
    private void updateTachimeterAndSubsIfNeeded() {
    	// If session is Manual or Automatic, update the label showing what sample is activated
    	if (session.getSessionType() == 10 || 
    			session.getSessionType() == 11 ) {
    		
    		long firstSub = session.getFirstIdSub();
    		// Must run before counterTimer is incremented, so the position matches the drawn
    		// point.
    		subsessionsCounter = (int) (pendingPoints.get(counterTimer)[9] - firstSub + 1);
    		
    		// Get subsession
    		Subsession subsession = tdTrainerProviderUtils.getSubsession(subsessionsCounter + firstSub - 1);
    		
    		// When no subsession is found, the target gauge keeps its last band.
    		if (subsession != null) {
    			// Get subsession data
    			int subsType = subsession.getSubsessionType();
    			float valueMin = subsession.getSubsessionValueMin();
    			float valueMax = subsession.getSubsessionValueMax();
    			
    			// Draw subs
    			if (subsType == 1) {
    				// If subs is Heartrate
        			tachimeterTarget.updateInternalTargetTachimeter(valueMin, valueMax, 1);
        			
        			// Update tachimeter UI
        			setTachimeterAppearance(1);
        		} else
        			if (subsType == 2) {	
        				// If subs is Power
        				tachimeterTarget.updateInternalTargetTachimeter(valueMin, valueMax, 0);
        				
        				// Update tachimeter UI
        				setTachimeterAppearance(0);
        			} else {
        				// If subs is NOT set
        				tachimeterTarget.updateInternalTargetTachimeter(0, 0, 2);
        				
        				// Update tachimeter UI
        				setTachimeterAppearance(PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true) ? 1 : 0);
        			}
    			
    			tachimeterTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
    			tachimeterTarget.invalidate();
    		}
    	}
    }
    
    /**
     * Read by updateTachimeter to pick heart rate or power; only setTachimeterAppearance changes
     * it.
     */
    private boolean isHeartrateTachimeterShown = false;
    
    /**
     * Method that updates UI according to the settings choice
     * @param tachimeterType 0 - Power Tachimeter
     * 						 1 - Heartrate Tachimeter
     */
    private void setTachimeterAppearance(int tachimeterType) {
    	if (tachimeterType == 1){
			isHeartrateTachimeterShown = true;
			tvPowerHeartNowMU.setText(R.string.unit_heartrate);
		}
		else {
			isHeartrateTachimeterShown = false;
			tvPowerHeartNowMU.setText(R.string.unit_watt_ext);
		}
		
		// The background image is the same for both gauge types; only the unit label differs.
		tachimeterSopra.setBackgroundResource(R.drawable.tachimeter_empty_on);
    }
    
    /**
     * Draws the last point, stops playback and rewinds counterTimer to 0 so the next play starts
     * from the beginning.
     */
    private void pathFinished() {
		counterTimer = pendingPoints.size()-1;
		updatePosition();
		showFieldInTachimeter(fieldToShow, counterTimer);
		isPlaying = false;
		counterTimer = 0;
		// Size is one above the maximum; SeekBar clamps it to the maximum, so the thumb sits at
		// the end.
		sbProgress.setProgress(pendingPoints.size());
		btnPlayPause.setImageResource(R.drawable.btn_resume);
		
		// If should show subsession
		if (session.getSessionType() == 10 || 
				session.getSessionType() == 11 ) {
			// Clears the subsession position for the next run.
			subsessionsCounter = 0;
		}
	}
    
	// Method to update tachimeter with speed values
	private void updateTachimeter() {
		float fSpeed = (float)pendingPoints.get(counterTimer)[2];

		// Update speed and measure units
		tachimeterExternal.updateExternalTachimeter(fSpeed, measureUnits, false);
		tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterExternal.invalidate();
		// Speed label is the rounded value in the current units.
		tvSpeedNow.setText(String.valueOf(Math.round(fSpeed)));
		
		updateValueFieldShowOnMap();

		// Update internal tachimeter
		if (isHeartrateTachimeterShown){
			float fHeartrate = (float)pendingPoints.get(counterTimer)[5];
			tachimeterInternal.updateInternalTachimeter(fHeartrate, 1);
			tvPowerHeartNow.setText(String.valueOf(Math.round(fHeartrate)));
		}
		else {
			float fPower = (float)pendingPoints.get(counterTimer)[4];
			tachimeterInternal.updateInternalTachimeter(fPower, 0);
			
			// Only the label is capped at 9999; the gauge already received the uncapped value.
			if (fPower >= 9999) fPower = (float)9999;
			
			tvPowerHeartNow.setText(String.valueOf(Math.round(fPower)));
		}
		tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));	
		tachimeterInternal.invalidate();
	}
	
	/**
	 * Updates the floating map label for numFieldSelected. Values outside 2 to 5 leave it
	 * unchanged.
	 */
	private void updateValueFieldShowOnMap() {
		Double speedInTachimeter;
		Double altitudeInTachimeter;
		
		switch (numFieldSelected) {
			case 2:					//Speed
				// Stored speed goes back to m/s before formatting, with measureUnits passed along.
				// Example: 11.18 mph × 1.609344 gives 18 km/h, and × 0.2778 gives 5 m/s.
				speedInTachimeter = pendingPoints.get(counterTimer)[2];
				
				// Back to km/h if imperial
				if (measureUnits != 0) {
					speedInTachimeter *= 1.6093440006146922;
				}
				
				// From km/h to m/s
				speedInTachimeter *= 0.2777777777777778; 
				
				tvValueShowOnMap.setText(StringUtils.formatSpeedDecimal(activity, speedInTachimeter, measureUnits, true));
				
				imgValueShowOnMap.setImageResource(R.drawable.ic_speed_white);
				break;
			case 3:					//Altitude
				altitudeInTachimeter = pendingPoints.get(counterTimer)[3];
				
				// Back to meters if imperial
				if (measureUnits != 0) {
					// Feet back to metres. Example: 328.08 ft gives 100 m.
					altitudeInTachimeter *= 0.30480000011641895;
				}
				
				tvValueShowOnMap.setText(StringUtils.formatAltitude(activity, altitudeInTachimeter, measureUnits));
					
				imgValueShowOnMap.setImageResource(R.drawable.ic_altitude_white);
				break;
			case 4:					//Power
				tvValueShowOnMap.setText(StringUtils.formatPower(activity, pendingPoints.get(counterTimer)[4], true));
				imgValueShowOnMap.setImageResource(R.drawable.ic_power_white);
				break;
			case 5:					//Heartrate
				tvValueShowOnMap.setText(StringUtils.formatHeartrate(activity, pendingPoints.get(counterTimer)[5], true));
				imgValueShowOnMap.setImageResource(R.drawable.ic_heartrate_white);
				break;
		}		
	}
	
	/**
	 * Redraws the gauges and moves the map marker to counterTimer. An empty list does nothing.
	 */
	private void updatePosition() {
		if (!pendingPoints.isEmpty()) {
			updateTachimeter();										// Update Android-implemented tachimeter
			fragment.updatePlayingLocation(counterTimer);			// Update location
		}
	}
	
	private void updateBar() {
		sbProgress.setProgress(counterTimer);
	}
	
	
	/**
	 * Returns to the history list. The replay period is reset to 1000 ms, so the next replay
	 * starts at the slow speed.
	 */
	private void backActivity() {
		Intent intent = new Intent(activity, MultiListActivity.class);
		// The list screen receives the id as an int in "Id".
		intent.putExtra("Id", (int)sessionId);
		intent.putExtra("DestinationActivity", "History");
		activity.startActivity(intent);
		activity.finish();
		PrefUtils.setLong(activity, R.string.history_timer_update_period_key, 1000);
	}
	
    @Override
	public void onBackPressed() {
		backActivity();
	}
    
	/**
	 * A drag to the maximum ends the replay through pathFinished. Any other user position clears
	 * the finished state and shows the icon for the current play state. Secondary progress always
	 * follows.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Avoid to lose last point
		if (fromUser) {
			if (progress == seekBar.getMax()) {
				pathFinished();
				isFinishedPlaying = true;
			} else{
				// Set play button to match position
				if (isPlaying)
					btnPlayPause.setImageResource(R.drawable.btn_pause);
				else btnPlayPause.setImageResource(R.drawable.btn_play);
				
				isFinishedPlaying = false;
			}
			
		}
		
		seekBar.setSecondaryProgress(progress);
	}

	@Override
	// Need to get seekbar start touch position, so we can move it if needed
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Remembers where the drag began.
		startTouch=seekBar.getProgress();
	}

	/**
	 * Cleared by the first timer tick; while it is set, label switching uses the current point.
	 */
	private boolean justStopSliding = true;
	/**
	 * Set in onCreate and onResume, and cleared by onWindowFocusChanged after its one redraw.
	 */
	private boolean jusOpenPageFromFragment = false;
	
	/**
	 * A drag changes nothing while finished. A backward drag over 1 step (50 to 20) moves the map
	 * to 20 and draws point 21. A forward or unchanged drag (20 to 50) draws 49; a release at 1
	 * draws 2. In every case counterTimer ends at startTouch, which is the release position except
	 * after a one-step backward drag (21 to 20 keeps 21).
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (!isFinishedPlaying) {
			stopTouch=seekBar.getProgress();
			
			if ((startTouch-stopTouch) > 1) {
				// If the start point is more than 1 after the end point, the user moved backwards
				startTouch=stopTouch;
				fragment.updateLocation(startTouch);
				counterTimer = startTouch + 1;
				updateTachimeter();
				updateTachimeterAndSubsIfNeeded();
				showFieldInTachimeter(fieldToShow, counterTimer);
			} else {
				if ((startTouch-stopTouch) < 1) {
					// If the start point is less than 1 after the end point, the user moved forward
					// To compensate for the problem from backwards slide, we need to pass one location back
					startTouch=stopTouch;
					
					fragment.updateLocation(startTouch);
					
					if ((startTouch - 1)  <=0) counterTimer = startTouch+1;
					else counterTimer = startTouch - 1;
					
					updateTachimeter();
					updateTachimeterAndSubsIfNeeded();
					showFieldInTachimeter(fieldToShow, counterTimer);
				} 
			}
			
			// Playback continues from here; the point drawn above is only shown.
			counterTimer = startTouch;
		}
	}
	
	// Create the menu
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater(); 
		inflater.inflate(R.menu.main_history_with_elite, menu);
		
		Path oldPath = tdTrainerProviderUtils.getPathBySessionId(sessionId);
		
		// Set visibility of Create path menu item to correct value
		if ((oldPath != null) ||
				session.getPathId() > 0)
			menu.findItem(R.id.menu_history_create_path).setVisible(false);
		
		// Power channel only for account level 2 or higher
		if (accountLevel < 2) {
			menu.findItem(R.id.menu_history_change_power).setVisible(false);
		} else {
			menu.findItem(R.id.menu_history_change_power).setVisible(true);
		}

		// Check if heartrate channel has been analyzed
		if (!pendingValidity[3]) menu.findItem(R.id.menu_history_change_heartrate).setVisible(false);
		
		// Check which channel should be shown as currently used in map
		if (numFieldSelected == 3) {						// Altitude
			// Select Altitude
			menu.findItem(R.id.menu_history_change_altitude).setIcon(R.drawable.bkg_menu_green_full);
			// Unselect the other icons
			menu.findItem(R.id.menu_history_change_heartrate).setIcon(R.drawable.bkg_menu_red_empty);
			menu.findItem(R.id.menu_history_change_power).setIcon(R.drawable.bkg_menu_orange_empty);
			menu.findItem(R.id.menu_history_change_speed).setIcon(R.drawable.bkg_menu_blue_empty);
		} else {
			if (numFieldSelected == 5) {					// Heartrate
				// Select Heartrate
				menu.findItem(R.id.menu_history_change_heartrate).setIcon(R.drawable.bkg_menu_red_full);
				// Unselect the other icons
				menu.findItem(R.id.menu_history_change_altitude).setIcon(R.drawable.bkg_menu_green_empty);
				menu.findItem(R.id.menu_history_change_power).setIcon(R.drawable.bkg_menu_orange_empty);
				menu.findItem(R.id.menu_history_change_speed).setIcon(R.drawable.bkg_menu_blue_empty);
			} else {
				if (numFieldSelected == 4) {				// Power
					// Select Power
					menu.findItem(R.id.menu_history_change_power).setIcon(R.drawable.bkg_menu_orange_full);
					// Unselect the other icons
					menu.findItem(R.id.menu_history_change_altitude).setIcon(R.drawable.bkg_menu_green_empty);
					menu.findItem(R.id.menu_history_change_heartrate).setIcon(R.drawable.bkg_menu_red_empty);
					menu.findItem(R.id.menu_history_change_speed).setIcon(R.drawable.bkg_menu_blue_empty);
				} else {
					if (numFieldSelected == 2) {			// Speed
						// Select Speed
						menu.findItem(R.id.menu_history_change_speed).setIcon(R.drawable.bkg_menu_blue_full);
						// Unselect the other icons
						menu.findItem(R.id.menu_history_change_altitude).setIcon(R.drawable.bkg_menu_green_empty);
						menu.findItem(R.id.menu_history_change_heartrate).setIcon(R.drawable.bkg_menu_red_empty);
						menu.findItem(R.id.menu_history_change_power).setIcon(R.drawable.bkg_menu_orange_empty);
					}
				}
			}
		}
		// Stored so selection and path handlers can change items later.
		menuHistory = menu;
		return true; 
	} 

    // Listen for button clicks
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
    	// A transaction is started for every item; the dialogs commit it through show. The
    	// "dialog" tag check stops a second dialog from opening on top of one already shown.
    	FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        
    	switch(item.getItemId()) {	  
    		case android.R.id.home:
    			backActivity();
    			break;
    		case R.id.menu_history_help:
                // Create and show the dialog.
                if (prev == null) {
                	ft.addToBackStack(null);
                    HelperDialog myHelperDialog = new HelperDialog();

                	myHelperDialog.show(ft, "dialog");
                	myHelperDialog.passData(activity, 2);
                }
	            break;
	            
	        case R.id.menu_history_create_path:
	        	if (prev == null) {
	        		ft.addToBackStack(null);
	                DialogConfirmSavePath dialog2 = new DialogConfirmSavePath();

	                dialog2.show(ft, "dialog"); 
	            }
            	break;
            	
	    	case R.id.menu_history_change_altitude:					//Altitude
	    		item.setIcon(R.drawable.bkg_menu_green_full);
	    			    		
	    		// Each channel item marks itself, clears the other icons, recolours the map
	    		// through the fragment and refreshes the map label.
	    		numFieldSelected = 3;
				menuHistory.findItem(R.id.menu_history_change_heartrate).setIcon(R.drawable.bkg_menu_red_empty);
				menuHistory.findItem(R.id.menu_history_change_power).setIcon(R.drawable.bkg_menu_orange_empty);
				menuHistory.findItem(R.id.menu_history_change_speed).setIcon(R.drawable.bkg_menu_blue_empty);
				
				fragment.updateFieldSelected(numFieldSelected);
				
				updateValueFieldShowOnMap();
			                               
				break;
				
	    	case R.id.menu_history_change_heartrate:				//Heartrate
	    		item.setIcon(R.drawable.bkg_menu_red_full);
	    			    		
	    		numFieldSelected = 5;
				menuHistory.findItem(R.id.menu_history_change_altitude).setIcon(R.drawable.bkg_menu_green_empty);
				menuHistory.findItem(R.id.menu_history_change_power).setIcon(R.drawable.bkg_menu_orange_empty);
				menuHistory.findItem(R.id.menu_history_change_speed).setIcon(R.drawable.bkg_menu_blue_empty);
				
				fragment.updateFieldSelected(numFieldSelected);
				
				updateValueFieldShowOnMap();
			                               
				break;
				
	    	case R.id.menu_history_change_power:					//Power
	    		item.setIcon(R.drawable.bkg_menu_orange_full);
	    			    		
	    		numFieldSelected = 4;
				menuHistory.findItem(R.id.menu_history_change_altitude).setIcon(R.drawable.bkg_menu_green_empty);
				menuHistory.findItem(R.id.menu_history_change_heartrate).setIcon(R.drawable.bkg_menu_red_empty);
				menuHistory.findItem(R.id.menu_history_change_speed).setIcon(R.drawable.bkg_menu_blue_empty);
				
				fragment.updateFieldSelected(numFieldSelected);
				
				updateValueFieldShowOnMap();
			                               
				break;
				
	    	case R.id.menu_history_change_speed:					//Speed
	    		item.setIcon(R.drawable.bkg_menu_blue_full);
	    		
	    		numFieldSelected = 2;
				menuHistory.findItem(R.id.menu_history_change_altitude).setIcon(R.drawable.bkg_menu_green_empty);
				menuHistory.findItem(R.id.menu_history_change_heartrate).setIcon(R.drawable.bkg_menu_red_empty);
				menuHistory.findItem(R.id.menu_history_change_power).setIcon(R.drawable.bkg_menu_orange_empty);
				
				fragment.updateFieldSelected(numFieldSelected);
				
				updateValueFieldShowOnMap();
			                               
				break;
				
	        case R.id.menu_item_share:
	        	// Unsynced sessions only get an information dialog. Private sessions are switched
	        	// to public with sync time -1 and saved, then a message is shown, so sharing needs
	        	// another tap. Only public, synced sessions open SocialSharingDialog.
	        	if (session.isInSync() == false) {	
	        		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	                builder.setTitle(getString(R.string.various_share));
	    			builder.setMessage(getString(R.string.social_session_failed_sync));
	    			builder.setPositiveButton(R.string.various_close, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {} 
		            });  
	    			builder.show();
	
				} else if (session.getPrivacy() == Constants.PRIVACY_PRIVATE) {
					session.setPrivacy(Constants.PRIVACY_PUBLIC);
					session.setSyncTime(-1);
					tdTrainerProviderUtils.updateSession(session);
					
	        		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	                builder.setTitle(getString(R.string.various_share));
	    			builder.setMessage(getString(R.string.social_session_failed_private));
	    			builder.setPositiveButton(R.string.various_close, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {} 
		            });  
	    			builder.show();
				} else {
					new SocialSharingDialog(activity, 0, sessionId).show();
				}
            	break;
            
	    	case R.id.menu_history_simulate_elite:
	    		// Opens the simulator with the same "ID" extra and finishes this screen.
	    		Intent intent = new Intent(activity, MainSimulatorEliteActivity.class);
            	intent.putExtra("ID", sessionId);
            	activity.startActivity(intent);
            	activity.finish();
			                               
				break;
        }
        // Returns false for every item, handled or not.
        return false; 
    }
    
	// Saves the session in a KML file and opens it in Google Earth
	private void showSessionInGoogleEarth(final Session session) {
		Thread showSession = new Thread(new Runnable() {
		
			public void run() {
				boolean result = false;
				boolean flagMsg1 = false;
				boolean flagMsg2 = false;
				
			    runOnUiThread(new Runnable() {
			         public void run() {
			        	// Show progress dialog while the KML file is prepared
			            progress = ProgressDialog.show(contextHere, getString(R.string.session_export_google_earth_dialog_title), 
			            		getString(R.string.session_export_google_earth_dialog_body), true, false);
			         }
			     	});
			    
			    // Check if Google Earth is installed
    			if (GoogleEarthUtils.isEarthInstalled(activity)) {
	   				// Check if Storage is present, writable
	   				if (Environment.getExternalStorageDirectory().canWrite()) {
	   					result = createFileForGoogleEarth (session);
	   					
	   				} else {
	   				// Memory not available
		   				flagMsg1 = true;
	    			}
    			} else {
    			// Google Earth not installed
   				flagMsg2 = true;
    			}
    			
    			// Final copies for the anonymous runnable.
    			final boolean flagMsg1Const = flagMsg1;
    			final boolean flagMsg2Const = flagMsg2;
			    
			    runOnUiThread(new Runnable() {
			         public void run() {
			        	if (flagMsg1Const) Toast.makeText(activity, R.string.application_external_memory_not_available, Toast.LENGTH_LONG).show();
			        	else if (flagMsg2Const) Toast.makeText(activity, R.string.application_no_google_earth_available, Toast.LENGTH_LONG).show();
			        	progress.dismiss();
			         }
			     	});
			    
			    // Starts Google Earth only after a successful write, using the same file path
			    // createFileForGoogleEarth writes.
			    if (result) {
			    	File file = new File(Environment.getExternalStorageDirectory(), "/SportPlusHealth/SPH_Session.kml");
	   				startActivity(GoogleEarthUtils.getPlayInGoogleEarthIntent(activity, file));
			    }
			    
			}
			
			
		});
		
		showSession.start();
		
	}
	
	// Creates the KML file of the session
	private boolean createFileForGoogleEarth(Session session) {

		if (session == null){
			return false;
		} 
			
		// Get samples to be exported
		List<Location> samples = tdTrainerProviderUtils.getSessionSamplesBySessionId(session.getId(),false, 0);		

		if (samples.size() <= 0) return false;

		File folder = new File(Environment.getExternalStorageDirectory() + "/SportPlusHealth/");
		
		// Creates the folder if it is missing; mkdir makes only this one level.
		if (!folder.isDirectory()) folder.mkdir();
		
		File file = new File(Environment.getExternalStorageDirectory(), "/SportPlusHealth/SPH_Session.kml");
		if (file.exists()) file.delete(); 

		// Write to file
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
				
			KmlSessionWriter trackWriter = new KmlSessionWriter();

			trackWriter.prepare(activity, outputStream);

			trackWriter.writeHeader(session);
			// The first and last samples bound the session in the KML, and every sample is written
			// in between.
			trackWriter.writeBeginSession(session, samples.get(0));

			for(int i = 0; i < samples.size(); i++) {
				trackWriter.writeLocation(samples.get(i));
			}

			trackWriter.writeEndSession(session, samples.get(samples.size()-1));

			trackWriter.writeFooter();
			trackWriter.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The stream is closed here as well, after the writer's close.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return true;
		
	}
    

	// Dialog to choose path name
	public static class DialogConfirmSavePath extends DialogFragment {
		private EditText txtPathName;
		private CheckBox cbSharePath;
		
		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			final View layout = factory.inflate(R.layout.dialog_save_path, null);
			
			// Get control
			txtPathName = (EditText) layout.findViewById(R.id.dialogSavePath_pathName);
			cbSharePath = (CheckBox) layout.findViewById(R.id.dialogSavePath_cbShare);
			
			// Setting defaults
			cbSharePath.setChecked(true);
			
			AlertDialog.Builder savePathDialog = new AlertDialog.Builder(getActivity());
			savePathDialog.setTitle(R.string.save_path_dialog_title);

			savePathDialog.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// An empty name becomes the default name plus the session start date.
					// getStartReal is multiplied by 1000 to turn seconds into milliseconds.
					if (txtPathName.getText().toString().isEmpty()) {
						Session session = ((MainHistoryActivity)getActivity()).session;
						((MainHistoryActivity)getActivity()).pathName = getString(R.string.path_name_default) + " " + StringUtils.formatDateDMY(session.getStartReal() * 1000L);
					} else { 
						((MainHistoryActivity)getActivity()).pathName = txtPathName.getText().toString();
					}
					
					// A duplicate name gets a toast and no save. The dialog closes either way.
					boolean isAlreadyUsed = ((MainHistoryActivity)getActivity()).tdTrainerProviderUtils.checkPathNameForDuplicates(((MainHistoryActivity)getActivity()).pathName);
					if (isAlreadyUsed) {
						Toast.makeText((MainHistoryActivity)getActivity(), R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
					} else {
						((MainHistoryActivity)getActivity()).isPathPublic  = cbSharePath.isChecked();
						// Trigger save path on the main activity
						((MainHistoryActivity)getActivity()).savePath();
					}
					
					dialog.dismiss();
				}
			});
			
			savePathDialog.setNegativeButton(getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// Do nothing
					dialog.dismiss();
				}
			});

			savePathDialog.setView(layout);
			
			return savePathDialog.create();
		}
	}

	
	public void onClick_imgNextVoice (View v){
		// true marks a button press, so a playing replay labels the last drawn point.
		nextVoice(true);
	}
	
	public void onClick_imgPrevVoice (View v){
		prevVoice(true);
	}
	
	//Button that leads to graphic page
	public void onClick_btnGraph(View v){
		layChangeSpeed.setVisibility(View.GONE);
		
		Intent intent = new Intent(activity, ReportActivity.class);
    	intent.putExtra("WHERE","GRAPH");
    	intent.putExtra("ID", sessionId);
    	intent.putExtra("SourceActivity", "History");
    	intent.putExtra("ISGPS", inGps);
    	intent.putExtra("PLAYING", isPlaying);
    	intent.putExtra("COUNTER", counterTimer);
    	activity.startActivity(intent);
    	activity.finish();
	}
	
	//Button to switch to Gps view
	public void onClick_btnGps(View v){
		layChangeSpeed.setVisibility(View.GONE);
		if (inGps) {
    		tacLayout.setVisibility(View.VISIBLE);
    		layValueShowOnMap.setVisibility(View.GONE);
    		btnGps.setImageResource(R.drawable.ic_gps_on);
    		inGps = false;
    		fragment.inGps = false;
	    	fragment.centerMap(16.0f);
    	} else {
    		inGps = true;
    		fragment.inGps = true;
    		fragment.centerMap(16.0f);
    		layValueShowOnMap.setVisibility(View.VISIBLE);
    		tacLayout.setVisibility(View.GONE);
    		btnGps.setImageResource(R.drawable.ic_tachimeter_on);
    	}
	}

	public void onClick_btnSummary(View v){
		layChangeSpeed.setVisibility(View.GONE);
		
		Intent intent = new Intent(activity, ReportActivity.class);
    	intent.putExtra("WHERE", "SUMMARY");
    	intent.putExtra("ID", sessionId);
    	intent.putExtra("SourceActivity", "History");
    	intent.putExtra("ISGPS", inGps);
    	intent.putExtra("PLAYING", isPlaying);
    	intent.putExtra("COUNTER", counterTimer);
    	activity.startActivity(intent);
    	activity.finish();
	}
	
	/**
	 * Toggles the speed panel and highlights the current period: 1000 ms slow, 200 ms normal, any
	 * other value fast.
	 */
	public void onClick_btnChangeSpeedTimer(View v){
		if (layChangeSpeed.getVisibility() == View.GONE){
			if (PrefUtils.getLong(activity, R.string.history_timer_update_period_key, 1000L) == 1000) {
				imgSlow.setImageResource(R.drawable.ic_play_on);
				lblSpeedSlow.setTextColor(getResources().getColor(R.color.blueTitle));
				imgNormal.setImageResource(R.drawable.ic_play_fast);
				lblSpeedNormal.setTextColor(getResources().getColor(R.color.grayTitle));
				imgFast.setImageResource(R.drawable.ic_play_very_fast);
				lblSpeedFast.setTextColor(getResources().getColor(R.color.grayTitle));
			} else if (PrefUtils.getLong(activity, R.string.history_timer_update_period_key, 1000L) == 200) {
				imgSlow.setImageResource(R.drawable.ic_play);
				lblSpeedSlow.setTextColor(getResources().getColor(R.color.grayTitle));
				imgNormal.setImageResource(R.drawable.ic_play_fast_on);
				lblSpeedNormal.setTextColor(getResources().getColor(R.color.blueTitle));
				imgFast.setImageResource(R.drawable.ic_play_very_fast);
				lblSpeedFast.setTextColor(getResources().getColor(R.color.grayTitle));
			} else {
				imgSlow.setImageResource(R.drawable.ic_play);
				lblSpeedSlow.setTextColor(getResources().getColor(R.color.grayTitle));
				imgNormal.setImageResource(R.drawable.ic_play_fast);
				lblSpeedNormal.setTextColor(getResources().getColor(R.color.grayTitle));
				imgFast.setImageResource(R.drawable.ic_play_very_fast_on);
				lblSpeedFast.setTextColor(getResources().getColor(R.color.blueTitle));
			}
			
			layChangeSpeed.setVisibility(View.VISIBLE);
			
		} else layChangeSpeed.setVisibility(View.GONE);
	}
	
	public void onClick_btnGoogleEarth(View v){
		// Google Earth export needs a fast network; otherwise only a toast is shown.
		if (!SystemUtils.isFastNetworkConnected(activity)) {
			Toast.makeText(contextHere, R.string.aMainHistory_toast_slow_network, Toast.LENGTH_SHORT).show();
		} else {
        	showSessionInGoogleEarth(session);
        }
	}
	
	/**
	 * Finished replays start again from counterTimer, which pathFinished left at 0. Otherwise the
	 * button toggles isPlaying. Pausing only clears the flag; the task keeps ticking without
	 * advancing.
	 */
	public void onClick_btnPlayPause(View v){
		layChangeSpeed.setVisibility(View.GONE);
		
		if (isFinishedPlaying){
			isPlaying = true;
			startPlayingTask();
			isFinishedPlaying = false;
			btnPlayPause.setImageResource(R.drawable.btn_pause);
		} else {
			if (isPlaying){
				isPlaying=false;
				btnPlayPause.setImageResource(R.drawable.btn_play);
			} else{
				if (!isPlaying){
					isPlaying=true;
					startPlayingTask();
					btnPlayPause.setImageResource(R.drawable.btn_pause);
				}
			}
		}
	}

	public void onClick_layFast(View v){
		layChangeSpeed.setVisibility(View.GONE);
		// Stores 100 ms, then replaces the task so the new period applies. The new task runs even
		// when paused, but advances only while isPlaying is true.
		PrefUtils.setLong(activity, R.string.history_timer_update_period_key, 100);
    	if (updatePlayingTask != null) {
        	updatePlayingTask.cancel();
    		updatePlayingTask = null;
    	}
        startPlayingTask();
	}
	
	public void onClick_laySlow(View v){
		layChangeSpeed.setVisibility(View.GONE);
		// Slow speed is 1000 ms, the same value backActivity restores.
		PrefUtils.setLong(activity, R.string.history_timer_update_period_key, 1000);
    	if (updatePlayingTask != null) {
        	updatePlayingTask.cancel();
    		updatePlayingTask=null;
    	}
        startPlayingTask();
	}
	
	public void onClick_layNormal(View v){
		layChangeSpeed.setVisibility(View.GONE);
		// Normal speed is 200 ms, which onClick_btnChangeSpeedTimer highlights as the middle
		// option.
		PrefUtils.setLong(activity, R.string.history_timer_update_period_key, 200);
    	if (updatePlayingTask != null) {
        	updatePlayingTask.cancel();
    		updatePlayingTask=null;
    	}
        startPlayingTask();
	}
}
