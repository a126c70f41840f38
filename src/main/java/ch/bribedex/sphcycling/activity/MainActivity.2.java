package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.MediaButtonReceiver;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.TachimeterManager;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.TrackDataHub;
import ch.bribedex.sphcycling.content.TrackDataListener;
import ch.bribedex.sphcycling.dialog.EshopAdvertisementDialog;
import ch.bribedex.sphcycling.dialog.Eula;
import ch.bribedex.sphcycling.fragment.RealTimeMapFragment;
import ch.bribedex.sphcycling.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphcycling.service.data.SyncManager;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Main activity for the Tachimeter and the recording of the session
 */
public class MainActivity extends SherlockFragmentActivity implements TrackDataListener, SeekBar.OnSeekBarChangeListener,
        TextToSpeech.OnInitListener, RequestManager.RequestListener {
    private Activity activity;
    //Tachimeter
    private boolean internalTachimeterShowHeartrate = true;
    private int BORDER = 8;

    //Views
    private TextView tvSpeedNow, tvSpeedNowMU, tvPowerHeartNow, tvPowerHeartNowMU, tvCountdown, tvTimer;
    private ImageView imgNextVoice, imgPrevVoice, imgThresholdUp, imgThresholdDown, imgGpsQuality, imgCardio, imgPower, imgCadence, ivSessionType;
    private ImageButton btnTrainingList, btnGPS, btnGraph, btnSummary;
    private LinearLayout tachimeterLayout, layButtonOption;
    private RelativeLayout layUnlockScreen, layRecStopLeftRight, layRecStopSubSpecial, layInfoCenter, layExtraData;
    private ActionBar actionBar;
    private ImageButton btnRecStop, btnLockUnlockSx, btnLockUnlockDx, btnStopLeft, btnPauseRight, btnRecRight, btnSpecStop, btnSpecJump, btnSpecStay;
    private SeekBar sbLocker;
    private FragmentManager fm;
    //Third party modules
    private TachimeterManager tachimeterExternal, tachimeterInternal, tachimeterCountdown, tachimeterInternalTarget;

    private ImageView tachimeterSopra;
    //Maps
    private RealTimeMapFragment mapFragment;

    //utils
    private SharedPreferences sharedPreferences;

    private Bundle fragmentBundle;

    //Recording service
    private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
    private TrackDataHub trackDataHub;
    private TDTrainerProviderUtils tdtrainerProviderUtils;
    private AudioManager audioManager;
    private TextToSpeech tts;
    private boolean isSpeechAllowed;
    ComponentName mediaButtonComponent;

    // intent stuff
    private DataUpdateReceiver dataUpdateReceiver;

    // preferences
    private boolean isJustFinishPause, isEnteringPauseWithMapFullscreen, isScreenLocked, isCountdown, isSummaryShow, isChartShow;
    private long recordingSessionId;
    private int measureUnits, accountLevel;
    public boolean isRecording, isPathNeeded, isSessionPathNeeded;
    private long chosenPathId, chosenGhostId;
    private boolean[] isFieldEnable;
    private boolean isFromSessionEnd;

    private boolean isEnergySaverEnabled;
    private Handler handler, handlerTimer;

    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;
    private final Runnable bindChangedCallback;
    private final PhoneStateListener phoneStateListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        System.gc();

        this.activity = MainActivity.this;
        tdtrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);

        accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
        measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
        internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
        isEnergySaverEnabled = PrefUtils.getBoolean(activity, R.string.settings_energy_saver_enabled_key, true);

        // Volume keys adjust the music stream while this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        activity.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        this.audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        tts = new TextToSpeech(this, this);

        mediaButtonComponent = new ComponentName(this.getPackageName(), MediaButtonReceiver.class.getName());
        // Registered here and unregistered in onDestroy, so headset buttons reach
        // MediaButtonReceiver only while this activity exists.
        audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        int gmsStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Only these three statuses get the Play Services error dialog. Any other status shows
        // nothing.
        if (gmsStatus == ConnectionResult.SERVICE_MISSING || gmsStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || gmsStatus == ConnectionResult.SERVICE_DISABLED) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(gmsStatus, this, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }

        // All the filters below share one receiver, and a single unregisterReceiver in onDestroy
        // removes every one of them.
        if (dataUpdateReceiver == null) {
            dataUpdateReceiver = new DataUpdateReceiver();
        }

        //Registro diversi tipi di intent filter
        registerReceiver(dataUpdateReceiver, new IntentFilter("recording_current_values1"));
        registerReceiver(dataUpdateReceiver, new IntentFilter("recording_hr_values1"));
        registerReceiver(dataUpdateReceiver, new IntentFilter("recording_cad_values1"));
        registerReceiver(dataUpdateReceiver, new IntentFilter("recording_show_toast_message1"));
        registerReceiver(dataUpdateReceiver, new IntentFilter("automatic_pause_manager1"));
        registerReceiver(dataUpdateReceiver, new IntentFilter("subsession_pause_manager1"));
        registerReceiver(dataUpdateReceiver, new IntentFilter("headset_click_manager1"));

        fragmentBundle = new Bundle();
        fragmentBundle.putString("index", "MainActivity");

        fm = getSupportFragmentManager();
        // After a configuration change the fragment manager may already hold the map fragment, so
        // it is looked up before one is added.
        mapFragment = (RealTimeMapFragment) fm.findFragmentById(R.id.activity_main_pager);
        if (mapFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            mapFragment = (RealTimeMapFragment) Fragment.instantiate(activity, RealTimeMapFragment.class.getName(), fragmentBundle);
            ft.add(R.id.activity_main_pager, mapFragment);
            ft.commit();
            // commit() is asynchronous, so the fragment may not be attached yet. inGps is set on
            // the object directly, so that does not matter here.
            mapFragment.inGps = false;
        } else {
            mapFragment = (RealTimeMapFragment) Fragment.instantiate(activity, RealTimeMapFragment.class.getName(), fragmentBundle);
            mapFragment.inGps = false;
        }

        ivSessionType = (ImageView) activity.findViewById(R.id.aMain_ivSessionType);
        imgNextVoice = (ImageView) activity.findViewById(R.id.aMain_imgGoUp);
        imgPrevVoice = (ImageView) activity.findViewById(R.id.aMain_imgGoDown);
        imgThresholdUp = (ImageView) activity.findViewById(R.id.aMain_imgThresholdUp);
        imgThresholdDown = (ImageView) activity.findViewById(R.id.aMain_imgThresholdDown);
        layInfoCenter = (RelativeLayout) activity.findViewById(R.id.aMain_layCenterData);
        imgGpsQuality = (ImageView) activity.findViewById(R.id.aMain_icoGpsSignalQuality);
        imgCardio = (ImageView) activity.findViewById(R.id.aMain_icoCardio);
        imgPower = (ImageView) activity.findViewById(R.id.aMain_icoPowerMeter);
        imgCadence = (ImageView) activity.findViewById(R.id.aMain_icoCadence);

        Bundle bundle = this.getIntent().getExtras();
        boolean isFromSplash = false;

        if (bundle != null && !bundle.isEmpty()) {

            if (bundle.containsKey("FromActivity")) {
                String fromActivity = bundle.getString("FromActivity");
                if (fromActivity.equals(SplashActivity.class.getSimpleName())) {
                    isFromSplash = true;
                } else if (fromActivity.equals(ReportActivity.class.getSimpleName())) {

                    //Nel caso di provenienza dalla summary a fine sessione, riceve l'informazione
                    //che con wifi può fare la sincronizzazione
                    boolean isAutoSyncActive = PrefUtils.getBoolean(activity, R.string.settings_auto_sync_enabled_key, true);
                    boolean isWiFiNetworkConnected = SystemUtils.isWifiNetworkConnected(activity);

                    // End-of-session sync is only scheduled when auto sync is on and Wi-Fi is
                    // connected at this moment. The sync itself starts in onResume.
                    if (isAutoSyncActive && isWiFiNetworkConnected) {
                        Log.e("AAAAA", "SEGNO CHE POSSO LANCIARE LA SINC AUTOMATICA A FINE SESSIONE");

                        isFromSessionEnd = true;
                    }
                }
            } else {
                handleIncomingBundle(bundle);

            }
        }


        //Prende l'array di settaggio campi
        if (PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true)) {
            // Field 3 is enabled only for account levels 2 and 3.
            isFieldEnable[3] = (accountLevel == 2 || accountLevel == 3) ? true : false;  //true: con abbonamento, false: senza abbonamento
        }

        // The change listener is registered on the "SettingsActivity" file, not on the default
        // preferences read for the EULA flags below.
        sharedPreferences = activity.getSharedPreferences("SettingsActivity", 0);
        trackDataHub = TrackDataHub.newInstance(activity);

        handler = new Handler();
        handlerTimer = new Handler();

        tachimeterSopra = (ImageView) activity.findViewById(R.id.aMain_tachimeterUpper);

        tachimeterCountdown = (TachimeterManager) activity.findViewById(R.id.aMain_tachimeterCountdown);
        tachimeterExternal = (TachimeterManager) activity.findViewById(R.id.aMain_tachimeterSpeed);
        tachimeterInternal = (TachimeterManager) activity.findViewById(R.id.aMain_tachimeterPower);
        tachimeterLayout = (LinearLayout) activity.findViewById(R.id.aMain_tachimeterLayout);
        tachimeterInternalTarget = (TachimeterManager) activity.findViewById(R.id.aMain_tachimeterTarget);
        // The rolling flag for the central field is forced to true on every creation, whatever was
        // stored before.
        PrefUtils.setBoolean(activity, R.string.tachymeter_central_field_rolling_key, true);

        layExtraData = (RelativeLayout) activity.findViewById(R.id.aMain_layExtraData);
        tvSpeedNow = (TextView) activity.findViewById(R.id.aMain_lblSpeedNow);
        tvSpeedNowMU = (TextView) activity.findViewById(R.id.aMain_lblSpeedNowMU);
        tvPowerHeartNow = (TextView) activity.findViewById(R.id.aMain_lblPowerHeartNow);
        tvPowerHeartNowMU = (TextView) activity.findViewById(R.id.aMain_lblPowerHeartNowMU);
        // Unit 0 shows km/h. Any other value shows mph.
        tvSpeedNowMU.setText((measureUnits == 0) ? R.string.unit_kilometer_per_hour : R.string.unit_mile_per_hour);
        tvCountdown = (TextView) activity.findViewById(R.id.aMain_Countdown);
        tvCountdown.setVisibility(View.INVISIBLE);
        tvTimer = (TextView) activity.findViewById(R.id.aMain_Timer);

        btnTrainingList = (ImageButton) activity.findViewById(R.id.aTraining_btnTrainingList);
        btnGPS = (ImageButton) activity.findViewById(R.id.aTraining_btnGPS);
        btnGraph = (ImageButton) activity.findViewById(R.id.aTraining_btnGraph);
        btnSummary = (ImageButton) activity.findViewById(R.id.aTraining_btnSummary);
        layUnlockScreen = (RelativeLayout) activity.findViewById(R.id.activity_main_LayoutStartStop);
        layButtonOption = (LinearLayout) activity.findViewById(R.id.aTraining_LayoutBottoniOpzioni);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstStart = mPrefs.getBoolean("eula_accepted_key", false);
        // The EULA dialog is shown whenever "eula_accepted_key" is false, whatever the caller.
        // firstStart holds true once it has been accepted.
        if (!firstStart) {
            new Eula(this).show();

        } else {
            // The e-shop dialog and the sync toast are alternatives: the toast is skipped on a
            // splash start that still shows the advertisement.
            if (isFromSplash) {
                boolean firstAdvertisementStart = mPrefs.getBoolean("eshop_advertisement_accepted_key", false);
                if (!firstAdvertisementStart) {
                    new EshopAdvertisementDialog(this).show();

                } else {
                    showSyncToastIfNeeded(this, isFromSplash);
                }

            } else {
                showSyncToastIfNeeded(this, isFromSplash);
            }
        }

        trainingRecordingServiceConnection = new TrainingRecordingServiceConnection(activity, bindChangedCallback);
        isSpeechAllowed = true;
        listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // The app version check and help toast run only on a start from the splash screen with the
        // EULA already accepted.
        if (isFromSplash && firstStart) {
            Request requestAppVersionCheck = tdtrainerProviderUtils.checkAppVersionSync(this);
            SyncManager.from(this).addRequestListener(this, requestAppVersionCheck);
            showHelpToastIfNeeded(this, 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        sbLocker = (SeekBar) findViewById(R.id.activity_main_sbUnlock);
        sbLocker.setOnSeekBarChangeListener(this);

        btnRecStop = (ImageButton) findViewById(R.id.activity_main_btnRecStop);
        btnLockUnlockSx = (ImageButton) findViewById(R.id.activity_main_lockScreenSx);
        btnLockUnlockDx = (ImageButton) findViewById(R.id.activity_main_lockScreenDx);

        layRecStopLeftRight = (RelativeLayout) findViewById(R.id.activity_main_LayoutHalfButtons);
        btnPauseRight = (ImageButton) findViewById(R.id.activity_main_btnPauseRight);
        btnRecRight = (ImageButton) findViewById(R.id.activity_main_btnRecRight);
        btnStopLeft = (ImageButton) findViewById(R.id.activity_main_btnStopLeft);


        layRecStopSubSpecial = (RelativeLayout) findViewById(R.id.activity_main_LayoutSubsessionSpecial);
        btnSpecStay = (ImageButton) findViewById(R.id.activity_main_btnSpecStay);
        btnSpecStop = (ImageButton) findViewById(R.id.activity_main_btnSpecStop);
        btnSpecJump = (ImageButton) findViewById(R.id.activity_main_btnSpecJump);

        // The lock controls are looked up just above, so unlockScreen(0) must come after them.
        unlockScreen(0);

    }

    /**
     * Start the real-time display of the tachimeter, and register the sensible changed handler.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Reset della dimension delle immagini del tachimetro
        setTachimeterAppearance();
        isJustFinishPause = true;

        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        // Calling the listener directly with null arguments applies the current preference values
        // at once, so the listener has to accept a null key and null preferences.
        sharedPreferenceChangeListener.onSharedPreferenceChanged(null, null);

        // Chosen paths are redrawn on each resume so the map shows them again after returning.
        if (isPathNeeded) {
            mapFragment.drawPathIfNeeded(tdtrainerProviderUtils.getAllPathPoints(chosenPathId));
        }
        if (isSessionPathNeeded) {
            mapFragment.drawSessionIfNeeded(tdtrainerProviderUtils.getSessionSamplesBySessionId(chosenGhostId, false, 0));
        }

        if (isFromSessionEnd) {

            Log.e("AAAAA", "LANCIO LA SINC AUTOMATICA A FINE SESSIONE");

            String username = PrefUtils.getString(activity, R.string.settings_profile_account_username_key, "");
            // Sync runs only with a stored username and an account level of at least 0, since -1
            // is the default when none is stored. If it does not run, isFromSessionEnd stays set
            // and the next resume tries again.
            if (!username.isEmpty() && accountLevel >= 0) {
                tdtrainerProviderUtils.serverSync(activity);
                isFromSessionEnd = false;
            }
        }

        // A recordingSessionId of -1 means no session is being recorded.
        isRecording = (recordingSessionId != -1);
        // The countdown branch is tested first and wins over recording. During the countdown the
        // extra data stays hidden and no timer or sensor state is restored.
        if (isCountdown) {
            lockScreen();
            setTachimeterAppearance();
            imgNextVoice.setVisibility(View.INVISIBLE);
            imgPrevVoice.setVisibility(View.INVISIBLE);
            layExtraData.setVisibility(View.INVISIBLE);

        } else if (isRecording) {
            lockScreen();
            setTachimeterAppearance();
            imgNextVoice.setVisibility(View.INVISIBLE);
            imgPrevVoice.setVisibility(View.INVISIBLE);
            layExtraData.setVisibility(View.VISIBLE);
            enableScreenAlwaysOn(true);
            manageGpsSignal();
            manageCardioSignal();
            managePowerSignal();
            manageCadenceSignal();
            prepareRecordingEnv(true);
            resumeTimer();
        }
    }

    /**
     * Remembers whether the map was shown fullscreen when pausing.
     */
    @Override
    public void onPause() {
        super.onPause();
        //Salva in memoria quale schermo era attivo
        if (tachimeterLayout.getVisibility() == View.INVISIBLE) {
            //Sono in GPS Map
            isEnteringPauseWithMapFullscreen = true;
        } else {
            isEnteringPauseWithMapFullscreen = false;
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // isJustFinishPause is set in onResume, so only the first focus gain after a resume
        // restores the screen remembered in onPause. Later focus changes only hide the tachimeter
        // while the summary or chart is shown.
        if (isJustFinishPause) {
            isJustFinishPause = false;
            if (isEnteringPauseWithMapFullscreen) {
                tachimeterLayout.setVisibility(View.INVISIBLE);
                // The GPS button icon is only switched when no overlay, countdown or lock is
                // active, so it does not replace the icons those states set.
                if (!isSummaryShow && !isChartShow && !isCountdown && !isScreenLocked) {
                    btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
                }
            } else {
                tachimeterLayout.setVisibility(View.VISIBLE);
                if (!isSummaryShow && !isChartShow && !isCountdown && !isScreenLocked) {
                    btnGPS.setImageResource(R.drawable.ic_gps_on);
                }
            }
        } else {
            // Outside the first focus gain after a resume, the tachimeter is hidden exactly while
            // the summary or chart is shown.
            tachimeterLayout.setVisibility((isSummaryShow || isChartShow) ? View.INVISIBLE : View.VISIBLE);
        }

        //Il tachimeter esterno non ha valore
        tachimeterExternal.setDimension(BORDER, BORDER, tachimeterSopra.getWidth() - BORDER, tachimeterSopra.getHeight());
        // The outer dial starts at 0 until live values arrive.
        tachimeterExternal.updateExternalTachimeter(0f, measureUnits, false);
        tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterExternal.invalidate();

        //Tachimeter Interno eviene settato a 0
        tachimeterInternal.setDimension(Math.round(tachimeterSopra.getWidth() / 7.0f - 5.0f),
                Math.round(tachimeterSopra.getHeight() / 7.0f - 5.0f),
                Math.round(tachimeterSopra.getWidth() * 6 / 7.0f),
                Math.round(tachimeterSopra.getHeight() * 6 / 7.0f));
        // The inner dial box above starts one seventh in, minus 5, and ends six sevenths in. For a
        // width of 700 that is round(95.0)=95 to round(600.0)=600.
        tachimeterInternal.updateInternalTachimeter(0f, 0);
        tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterInternal.invalidate();

        // The target dial uses the same box as the inner dial so the two overlap exactly.
        tachimeterInternalTarget.setDimension(Math.round(tachimeterSopra.getWidth() / 7.0f - 5.0f),
                Math.round(tachimeterSopra.getHeight() / 7.0f - 5.0f),
                Math.round(tachimeterSopra.getWidth() * 6 / 7.0f),
                Math.round(tachimeterSopra.getHeight() * 6 / 7.0f));

        //Countdown
        tachimeterCountdown.setDimension(Math.round(tachimeterSopra.getWidth() / 3.0f),
                Math.round(tachimeterSopra.getHeight() / 3.0f),
                Math.round(tachimeterSopra.getWidth() * 2 / 3.0f),
                Math.round(tachimeterSopra.getHeight() * 2 / 3.0f));
        // The countdown box above is the middle third: for a width of 700, round(233.3)=233 to
        // round(466.7)=467.
        tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterCountdown.invalidate();


        // The centre info block is sized from the dial image. For 700x690 it is round(259.3)=259
        // wide and 300 high.
        int layHeight = Math.round(tachimeterSopra.getHeight() / 2.3f);
        int layWidth = Math.round(tachimeterSopra.getWidth() / 2.7f);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layWidth, layHeight);
        // -1 is RelativeLayout.TRUE, so the block is centred in its parent.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        layInfoCenter.setLayoutParams(params);

    }

    /**
     * Unbind all the receiver/listener/sharedPref that have been creates.
     */
    @Override
    public void onDestroy() {

        // Listeners, the receiver, the service binding and the data hub started in onCreate and
        // onResume are released here.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        if (dataUpdateReceiver != null) {
            unregisterReceiver(dataUpdateReceiver);
        }
        trainingRecordingServiceConnection.unbind();
        trackDataHub.stop();

        if (mediaButtonComponent != null && this.audioManager != null) {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        }

        // Don't forget to shutdown tts!
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        // Clears the keep-screen-on flag that recording turns on.
        enableScreenAlwaysOn(false);
        super.onDestroy();
    } // on destroy

    @Override
    public void onBackPressed() {
        // Back leaves normally only when neither recording nor counting down. Otherwise it closes
        // the summary or chart, returns from the map to the tachimeter, or finally sends the task
        // to the back.
        if (!isRecording && !isCountdown) {
            super.onBackPressed();
        } else {
            if (isSummaryShow) {
                hideFragment();
                btnSummary.setImageResource(R.drawable.ic_summary_on);
            } else if (isChartShow) {
                hideFragment();
                btnGraph.setImageResource(R.drawable.ic_graph_on);
            } else if (tachimeterLayout.getVisibility() == View.INVISIBLE) {
                btnGPS.setImageResource(R.drawable.ic_gps_on);
                mapFragment.inGps = false;
                if (isSummaryShow) {
                    hideFragment();
                    btnSummary.setImageResource(R.drawable.ic_summary_on);
                } else if (isChartShow) {
                    hideFragment();
                    btnGraph.setImageResource(R.drawable.ic_graph_on);
                } else {
                    tachimeterLayout.setVisibility(View.VISIBLE);
                }
            } else{
                // moveTaskToBack keeps the activity, and the recording it shows, alive instead of
                // finishing it.
                moveTaskToBack(true);
            }
        }
    }
}
