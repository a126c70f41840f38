package ch.bribedex.sphcycling.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.TachimeterManager;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.Test;
import ch.bribedex.sphcycling.content.TestSample;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.service.EliteTestServiceConnection;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dsi.ant.AntSupportChecker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainEliteTestActivity extends SherlockFragmentActivity implements SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener {

    private static final String TAG = "CYC." + MainEliteTestActivity.class.getSimpleName();

    public static final String CURRENT_VALUES_SAMPLES = "elite_current_values_samples1";
    public static final String CURRENT_VALUES_CADSENS = "elite_current_values_cadsens1";
    public static final String SIMULATION_END_MSG = "elite_simulation_end_message1";
    public static final String SIMULATION_FAILED_MSG = "elite_simulation_failed_message1";
    public static final String SIMULATION_TEST_COMPLETE = "elite_current_test_complete1";
    public static final String PAUSE_TEST = "elite_current_test_pause1";
    public static final String SHOW_TOAST_MSG = "elite_show_toast_message1";

    // Costanti relative alla gestione dello screen-lock e dello stop.
    private static final int ZERO_PROGRESS = 50;
    private static final int STOP_CONFIRMATION_TIME = 5; // 5 secondi.
    private static final long STOPPING_UPDATE_PERIOD = 250; // 250 millisecondi.
    private static final long PLAYING_UPDATE_PERIOD = 28; // 28 millisecondi.

    private Activity activity;
    private ActionBar actionBar;
    private EliteTestServiceConnection serviceConnection;
    private PowerManager powerManager;

    private ImageView tachimeterSopra;
    private TachimeterManager tachimeterInternal;
    private TachimeterManager tachimeterExternal;
    private TachimeterManager tachimeterInternalTarget;
    private TachimeterManager tachimeterExternalTarget;
    private TachimeterManager tachimeterCountdown;

    private TextView tvTimer, tvCountdown, tvSpeedNow, tvSpeedNowMU, tvPowerHeartNow, tvPowerHeartNowMU, tvResistanceNow;
    private RelativeLayout layCenterData, layExtraData, layStopPauseLeftRight;
    private ImageView imgThresholdUp;
    private SeekBar sbLocker;

    private DataUpdateReceiver dataUpdateReceiver;

    private boolean isReproducing = false;

    // TestMode corrente.
    private byte testMode = 0;
    // Pausa (in campioni) della simulazione.
    private int samplesPause = 0;

    // Posizione e id dei campioni inseriti.
    private int samplePosition = 1;
    private long testId;
    private long firstSampleId = -1;
    private long lastSampleId = -1;
    private long prevTestSampleId = -1;

    // Controlli per gli stop e i pause abilitati.
    private final int BORDER = 8;
    private boolean isReproducingPaused = false;
    private int counterPausedTime = 0;
    private boolean isStopFlashing = false;
    private boolean isSecondStop = false;
    private int counterStop = 0;

    // Controllo che l'utente abbia inserito i valori.
    private boolean isDialogPressed = false;

    // Dialog per l'inserimento dei valori dei campioni.
    TestSampleValuesMaderDialog maderValuesDialog = null;
    TestSampleValuesConconiDialog conconiValuesDialog = null;

    // Controllo se l'applicazione è in foreground.
    private boolean isAppForeground = true;

    // Diciamo al sistema di inserire un certo colore nel tachimetro del countdown.
    private int[] colorArray;
    // Colore da utilizzare per il tachimetro del countdown.
    private int color;
    // Misura del tachimetro.
    private int measureUnits;

    // Handler per il countdown necessario a gestire la grafica.
    private Handler handlerTimer;
    // Contatore da utilizzare con il TimerTask per decrementare le slice nel countdown.
    private int counterCountdown;
    private int counterSlice;

    // Inserimento manuale di dati durante il test.
    private float insertedLacticAcid = 0;
    private int insertedHeartrate = 0;

    // Controlli di gestione del simulatore.
    private boolean isScreenLocked = false;
    private ImageButton btnStopLeft, btnPauseRight, btnRecRight, btnLockUnlockSx, btnLockUnlockDx, btnRecStop;
    private boolean isFirstCheckpointDone = false;
    private boolean isSecondCheckpointDone = false;
    private boolean isAllCheckpointDone = false;
    private boolean isCountdown = false;
    private TimerTask timeStoppingTask;
    private TimerTask timeCountdownTask;
    private final Timer timer = new Timer();

    private int numberDim = 28;
    private FragmentManager fm;

    // Gestione TTS.
    private TextToSpeech tts;
    private boolean isSpeechAllowed = true;
    private AudioManager audioManager;
    private float lastSpeedCadsens = -1;

    private final int SHOW_REC_BUTTON = 0;
    private final int SHOW_HALFED_BUTTON = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_elite_test);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Usato per sapere se lo schermo e' acceso.
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        activity = this;

        // Knowing which measure units the user has set in Settings.
        measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);

        fm = this.getSupportFragmentManager();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        tts = new TextToSpeech(this, this);

        isSpeechAllowed = true;
        listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Inizializzazione Handler per il countdown.
        handlerTimer = new Handler();

        // Ricerca tutte le widget dell'Activity.
        tachimeterCountdown = (TachimeterManager) activity.findViewById(R.id.aEliteTest_tachimeterCountdown);
        tachimeterSopra = (ImageView) activity.findViewById(R.id.aEliteTest_tachimeterUpper);
        tachimeterInternal = (TachimeterManager) activity.findViewById(R.id.aEliteTest_tachimeterPower);
        tachimeterInternalTarget = (TachimeterManager) activity.findViewById(R.id.aEliteTest_tachimeterPowerTarget);
        tachimeterExternal = (TachimeterManager) activity.findViewById(R.id.aEliteTest_tachimeterSpeed);
        tachimeterExternalTarget = (TachimeterManager) activity.findViewById(R.id.aEliteTest_tachimeterSpeedTarget);
        tvTimer = (TextView) activity.findViewById(R.id.aEliteTest_lblTimer);
        tvCountdown = (TextView) activity.findViewById(R.id.aEliteTest_lblCountdown);
        tvCountdown.setVisibility(View.INVISIBLE);
        imgThresholdUp = (ImageView) activity.findViewById(R.id.aEliteTest_imgThresholdUp);

        layStopPauseLeftRight = (RelativeLayout) activity.findViewById(R.id.aEliteTest_LayoutHalfButtons);
        btnPauseRight = (ImageButton) findViewById(R.id.aEliteTest_btnPauseRight);
        btnRecRight = (ImageButton) findViewById(R.id.aEliteTest_btnRecRight);
        btnStopLeft = (ImageButton) findViewById(R.id.aEliteTest_btnStopLeft);
        btnRecStop = (ImageButton) findViewById(R.id.aEliteTest_btnRecStop);
        btnLockUnlockSx = (ImageButton) findViewById(R.id.aEliteTest_lockScreenSx);
        btnLockUnlockDx = (ImageButton) findViewById(R.id.aEliteTest_lockScreenDx);

        // SeekBar usata come slide to unlock.
        sbLocker = (SeekBar) findViewById(R.id.aEliteTest_sbUnlock);
        sbLocker.setOnSeekBarChangeListener(this);

        layCenterData = (RelativeLayout) activity.findViewById(R.id.aEliteTest_layCenterData);
        layExtraData = (RelativeLayout) activity.findViewById(R.id.aEliteTest_layExtraData);
        tvSpeedNow = (TextView) activity.findViewById(R.id.aEliteTest_lblSpeedNow);
        tvSpeedNowMU = (TextView) activity.findViewById(R.id.aEliteTest_lblSpeedNowMU);
        tvPowerHeartNow = (TextView) activity.findViewById(R.id.aEliteTest_lblPowerHeartNow);
        tvPowerHeartNowMU = (TextView) activity.findViewById(R.id.aEliteTest_lblPowerHeartNowMU);
        tvResistanceNow = (TextView) activity.findViewById(R.id.aEliteTest_lblResistance);

        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            layCenterData.setPadding(0, SystemUtils.getDpFromPixels(activity, 15), 0, SystemUtils.getDpFromPixels(activity, 15));
            layExtraData.setPadding(SystemUtils.getDpFromPixels(activity, 30), 0, 0, 0);
            break;
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            layCenterData.setPadding(0, SystemUtils.getDpFromPixels(activity, 10), 0, SystemUtils.getDpFromPixels(activity, 10));
            layExtraData.setPadding(SystemUtils.getDpFromPixels(activity, 30), 0, 0, 0);
            break;
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
            layCenterData.setPadding(0, 0, 0, 0);
            layExtraData.setPadding(SystemUtils.getDpFromPixels(activity, 10), 0, 0, 0);
            break;
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            layCenterData.setPadding(0, SystemUtils.getDpFromPixels(activity, 15), 0, SystemUtils.getDpFromPixels(activity, 15));
            layExtraData.setPadding(SystemUtils.getDpFromPixels(activity, 30), 0, 0, 0);
            break;
        default:
            layCenterData.setPadding(0, 0, 0, 0);
            layExtraData.setPadding(SystemUtils.getDpFromPixels(activity, 10), 0, 0, 0);
            break;
        }

        // Resetta i values presenti all'interno dell'interfaccia grafica di simulazione.
        resetInterfaceValues();

        // Recupero l'id del test relativo alla precedente Activity.
        testId = getIntent().getExtras().getLong("ID");

        // Inizializzazione del test corrente.
        initTest();

        // Controllo lo status della simulazione.
        long tempSessionId = PrefUtils.getLong(activity, R.string.simulating_elite_session_id_key, -1L);
        if (tempSessionId == -1) {
            unlockScreen(0);
        } else {
            Log.w(TAG, "Devo riesumare la simulazione rimasta appesa...");
            isReproducing = true;
            isReproducingPaused = PrefUtils.getBoolean(activity, R.string.simulation_paused_key, false);
            unlockScreen(1);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Disegna i tachimetri all'interno della schermata.
        tachimeterExternal.setDimension(BORDER, BORDER, tachimeterSopra.getWidth() - BORDER, tachimeterSopra.getHeight());
        tachimeterExternal.updateExternalTachimeter(0, measureUnits, false);
        tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterExternal.invalidate();

        tachimeterExternalTarget.setDimension(BORDER, BORDER, tachimeterSopra.getWidth() - BORDER, tachimeterSopra.getHeight() + BORDER * 2);

        tachimeterInternalTarget.setDimension(Math.round((tachimeterSopra.getWidth() / 7.0F) - 5.0F), Math.round((tachimeterSopra.getHeight() / 7.0F) - 5.0F),
                Math.round((tachimeterSopra.getWidth() * 6) / 7.0F), Math.round((tachimeterSopra.getHeight() * 6) / 7.0F));
        tachimeterInternal.setDimension(Math.round((tachimeterSopra.getWidth() / 7.0F) - 5.0F), Math.round((tachimeterSopra.getHeight() / 7.0F) - 5.0F),
                Math.round((tachimeterSopra.getWidth() * 6) / 7.0F), Math.round((tachimeterSopra.getHeight() * 6) / 7.0F));

        tachimeterInternal.updateInternalTachimeter(0, 0);
        tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterInternal.invalidate();

        tachimeterCountdown.setDimension(Math.round(tachimeterSopra.getWidth() / 3.0F), Math.round((tachimeterSopra.getHeight() / 3.0F)),
                Math.round((tachimeterSopra.getWidth() * 2) / 3.0F), Math.round((tachimeterSopra.getHeight() * 2) / 3.0F));
        tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterCountdown.invalidate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isAppForeground = true;

        // Attiva il flag per mantenere lo schermo sempre acceso se la simulazione e' in corso.
        if (isReproducing) {
            enableScreenAlwaysOn(true);
        }

        // Setta la velocità nell'unità di misura specificata dall'utente.
        tvSpeedNowMU.setText(measureUnits == 0 ? R.string.unit_kilometer_per_hour : R.string.unit_mile_per_hour);

        // Setta sempre la Potenza in Watt sul valore corrispondente del tachimetro.
        tvPowerHeartNowMU.setText(R.string.unit_watt);

        // Creazione e registrazione del BroadcastReceiver.
        if (dataUpdateReceiver == null) {
            dataUpdateReceiver = new DataUpdateReceiver();
        }
        registerReceiver(dataUpdateReceiver, new IntentFilter(PAUSE_TEST));
        registerReceiver(dataUpdateReceiver, new IntentFilter(SIMULATION_TEST_COMPLETE));
        registerReceiver(dataUpdateReceiver, new IntentFilter(CURRENT_VALUES_SAMPLES));
        registerReceiver(dataUpdateReceiver, new IntentFilter(CURRENT_VALUES_CADSENS));
        registerReceiver(dataUpdateReceiver, new IntentFilter(SHOW_TOAST_MSG));
        registerReceiver(dataUpdateReceiver, new IntentFilter(SIMULATION_END_MSG));
        registerReceiver(dataUpdateReceiver, new IntentFilter(SIMULATION_FAILED_MSG));
    }

    @Override
    protected void onPause() {
        if (dataUpdateReceiver != null) {
            unregisterReceiver(dataUpdateReceiver);
        }

        isAppForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Effettuiamo l'unbindService() se il servizio e' stato avviato.
        if (serviceConnection != null) {
            serviceConnection.doUnbindAndStopService();
        }

        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        timer.cancel();
        listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
        }

        super.onDestroy();
    }

    private void startSimulation() {
        // Settaggio UI nella fase di avvio del test.
        isReproducing = true;
        actionBar.hide();

        tvCountdown.setVisibility(View.INVISIBLE);
        tachimeterCountdown.setVisibility(View.INVISIBLE);
        tvTimer.setVisibility(View.VISIBLE);
        layExtraData.setVisibility(View.VISIBLE);
        tvResistanceNow.setVisibility(View.VISIBLE);

        enableScreenAlwaysOn(true);

        // Avvia il servizio di simulazione.
        PrefUtils.setLong(activity, R.string.simulating_elite_session_id_key, testId);
        serviceConnection = new EliteTestServiceConnection(activity);
        if (serviceConnection != null) {
            serviceConnection.doStartAndBindService();
        }

    }

    private void stopSimulation() {
        // Settaggio UI all'uscita dalla fase di test.
        isReproducing = false;
        unlockScreen(0);
        showThresholdArrowsInTachymeter(false, false);
        tachimeterExternalTarget.setDimension(BORDER, BORDER, tachimeterSopra.getWidth() - BORDER, tachimeterSopra.getHeight() + BORDER * 2);
        tachimeterExternalTarget.updateExternalTachimeter(0, measureUnits, true);
        tachimeterExternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterExternalTarget.invalidate();
        tachimeterInternalTarget.updateInternalTargetTachimeter(0, 0);
        tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterInternalTarget.invalidate();
        actionBar.show();
        enableScreenAlwaysOn(false);

        // Flag che controllano l'animazione del Rec flaschante nella fase di Stop.
        isStopFlashing = false;
        isSecondStop = false;
        counterStop = 0;

        resetInterfaceValues();

        // Ferma il servizio.
        if (serviceConnection != null) {
            serviceConnection.doUnbindAndStopService();
        }

        PrefUtils.setLong(activity, R.string.simulating_elite_session_id_key, -1L);

        // Se il test contiene piu' di 4 campioni lancia la TestSamplesListActivity,
        // altrimenti il test viene eliminato.
        TDTrainerProviderUtils tdtProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
        Test test = tdtProviderUtils.getTest(testId);
        if (tdtProviderUtils.getAllTestSamples(testId).size() > 4) {
            Intent intent = new Intent(activity, TestSamplesListActivity.class);
            intent.putExtra("SourceActivity", "MainList");
            intent.putExtra("TestId", testId);
            activity.startActivity(intent);
            activity.finish();
        } else {
            // Elimina e rimuovi il test da TDT.
            tdtProviderUtils.markForDeleteTest(testId);
            tdtProviderUtils.executeDeleteTest(testId);
            backActivity();
        }
    }

    // Questo metodo setta un flag nel dispositivo per disabilitare e riabilitare lo screen lock.
    private void enableScreenAlwaysOn(boolean isStart) {
        if (isStart) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void resetInterfaceValues() {
        // Si resettano i valori del primo Tachimetro.
        tachimeterExternal.updateExternalTachimeter(0, measureUnits, false);
        tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterExternal.invalidate();
        tachimeterInternal.updateInternalTachimeter(0, 5);
        tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterInternal.invalidate();

        // Resetta i testi al loro valore di default.
        tvTimer.setText("00:00:00");
        tvSpeedNow.setText("0");
        tvPowerHeartNow.setText("0");
        tvResistanceNow.setText("0");
    }

    // Controlla se in questo dispositivo è supportato il protocollo ANT+.
    private boolean isAntSupported() {
        return AntSupportChecker.hasAntFeature(activity) || AntSupportChecker.hasAntAddOn(activity);
    }

    // #########-----Gestione delle SeekBar-----#########
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Controllo per il riconoscimento del Progresso.
        if (fromUser && ((progress >= (ZERO_PROGRESS - 10) && progress < ZERO_PROGRESS) || (progress > ZERO_PROGRESS && progress <= (ZERO_PROGRESS + 10)))) {
            isFirstCheckpointDone = true;
        } else if (fromUser && isFirstCheckpointDone && ((progress >= (ZERO_PROGRESS - 20) && progress < (ZERO_PROGRESS - 10)) || (progress > (ZERO_PROGRESS + 10) && progress <= (ZERO_PROGRESS + 20)))) {
            isSecondCheckpointDone = true;
        } else if (fromUser && isSecondCheckpointDone && ((progress >= (ZERO_PROGRESS - 30) && progress < (ZERO_PROGRESS - 20)) || (progress > (ZERO_PROGRESS + 20) && progress <= (ZERO_PROGRESS + 30)))) {
            isAllCheckpointDone = true;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        sbLocker = seekBar;

        // Controllo su quale deve avvenire lo sblocco dello schermo.
        if (isScreenLocked && isAllCheckpointDone && !isCountdown && (seekBar.getProgress() > (ZERO_PROGRESS + 30) || seekBar.getProgress() < (ZERO_PROGRESS - 30))) {
            Log.i(TAG, "Schermo sbloccato!");

            // Resetto il valore espresso in progresso.
            seekBar.setProgress(ZERO_PROGRESS);
            isFirstCheckpointDone = false;
            isSecondCheckpointDone = false;
            isAllCheckpointDone = false;

            if (isReproducing) {
                unlockScreen(1);
            } else {
                unlockScreen(0);
            }
        } else {
            // Resetto il valore espresso in progresso.
            seekBar.setProgress(ZERO_PROGRESS);
        }
    }

    // #########-----Gestione blocco dello schermo-----#########
    private void lockScreen() {
        isScreenLocked = true;
        btnRecStop.setVisibility(View.INVISIBLE);
        layStopPauseLeftRight.setVisibility(View.INVISIBLE);

        // Abilita la visibilita' della SeekBar.
        sbLocker.setVisibility(View.VISIBLE);
        Drawable thumb = getResources().getDrawable(R.drawable.btn_locker_standard);
        thumb.setBounds(new Rect(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight()));
        sbLocker.setThumb(thumb);

        // Abilita la visibilita' dei bottoni di gestione dello sblocco dello schermo.
        btnLockUnlockSx.setVisibility(View.VISIBLE);
        btnLockUnlockSx.setImageResource(R.drawable.device_access_not_secure);
        btnLockUnlockDx.setVisibility(View.VISIBLE);
        btnLockUnlockDx.setImageResource(R.drawable.device_access_not_secure);

        // Rimette sempre la SeekBar in posizione centrale.
        sbLocker.setMax(0);
        sbLocker.setMax(100);
        sbLocker.setProgress(0);
        sbLocker.setProgress(ZERO_PROGRESS);

        // Modifica l'icona di blocco dello schermo solo a schermo bloccato.
        btnLockUnlockSx.setVisibility(View.VISIBLE);
        btnLockUnlockSx.setImageResource(R.drawable.device_access_not_secure);
        btnLockUnlockDx.setVisibility(View.VISIBLE);
        btnLockUnlockDx.setImageResource(R.drawable.device_access_not_secure);
    }

    private void unlockScreen(int mode) {
        isScreenLocked = false;
        btnRecStop.setVisibility(View.VISIBLE);

        switch (mode) {
        case SHOW_REC_BUTTON:
            // Nasconde i bottoni halfed.
            layStopPauseLeftRight.setVisibility(View.GONE);

            // Abilita la visibilita' del REC.
            btnRecStop.setVisibility(View.VISIBLE);
            btnRecStop.setImageResource(R.drawable.btn_rec_full);
            break;
        case SHOW_HALFED_BUTTON:
            // Nasconde il bottone REC.
            btnRecStop.setVisibility(View.GONE);

            // Abilita la visibilita' dei bottoni halfed.
            layStopPauseLeftRight.setVisibility(View.VISIBLE);


            if (isReproducingPaused) {
                btnStopLeft.setVisibility(View.VISIBLE);
                btnRecRight.setVisibility(View.VISIBLE);
                btnPauseRight.setVisibility(View.INVISIBLE);
            } else {
                btnStopLeft.setVisibility(View.VISIBLE);
                btnRecRight.setVisibility(View.INVISIBLE);
                btnPauseRight.setVisibility(View.VISIBLE);
            }
            break;
        default:
            return;
        }

        // Disabilita la visibilita' del seekbar.
        sbLocker.setVisibility(View.INVISIBLE);

        // Modifica l'icona di blocco dello schermo solo a schermo bloccato.
        btnLockUnlockSx.setVisibility(View.VISIBLE);
        btnLockUnlockSx.setImageResource(R.drawable.device_access_secure);
        btnLockUnlockDx.setVisibility(View.VISIBLE);
        btnLockUnlockDx.setImageResource(R.drawable.device_access_secure);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_main_simulator_elite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Non rendo cliccabile i pulsanti menu se lo screen e' bloccato oppure si sta in modalita' riproduzione.
        if (!isScreenLocked && !isReproducing) {
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("dialog");

            switch (item.getItemId()) {
            case android.R.id.home:
                backActivity();
                break;
            case R.id.elite_menu_settings:
                Intent intent = new Intent(activity, SimulatorEliteSettingsActivity.class);
                intent.putExtra("ID", testId);
                intent.putExtra("From", "EliteTest");
                activity.startActivity(intent);
                activity.finish();
                break;
            case R.id.elite_menu_help:
                if (prev == null) {
                    ft.addToBackStack(null);
                    HelperDialog myHelperDialog = new HelperDialog();
                    myHelperDialog.show(ft, "dialog");
                    myHelperDialog.passData(activity, 38);
                }
                break;
            default:
                break;
            }
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        backActivity();
    }

    private void backActivity() {
        Intent intent = new Intent(activity, MultiListActivity.class);
        intent.putExtra("DestinationActivity", "TestHistory");
        activity.startActivity(intent);
        activity.finish();
    }

    private void showThresholdArrowsInTachymeter(boolean isToShow, boolean isToIncrease) {
        if (!isToShow) {
            imgThresholdUp.setVisibility(View.GONE);
        } else {
            if (isToIncrease) {
                imgThresholdUp.setVisibility(View.VISIBLE);
                imgThresholdUp.setImageResource(R.drawable.ic_threshold_increase);
            } else {
                imgThresholdUp.setVisibility(View.VISIBLE);
                imgThresholdUp.setImageResource(R.drawable.ic_threshold_decrease);
            }
        }
    }

    // ##############################################################
    // ############----- Gestione dei TimerTask ------###############
    // ##############################################################
    private void launchRecordingStopTask() {
        // Task che gestisce l'animazione del REC nella fase di Stop.
        if (timeStoppingTask == null) {
            timeStoppingTask = new TimerTask() {
                @Override
                public void run() {
                    handlerTimer.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isSecondStop && isReproducing && isStopFlashing) {
                                Log.d(TAG, "Reagisco al secondo stop...");

                                // Viene dato pure un secondo stop quindi fermo la registrazione.
                                if (timeStoppingTask != null) {
                                    timeStoppingTask.cancel();
                                    timeStoppingTask = null;
                                }

                                stopSimulation();
                            } else {
                                if ((counterStop * ((long) STOPPING_UPDATE_PERIOD)) / 1000 >= STOP_CONFIRMATION_TIME) {
                                    Log.d(TAG, "Reagisco alla scadenza dello stop lampeggiante...");

                                    // Il tempo di conferma e' scaduto e quindi rimetto a false i flag.
                                    isStopFlashing = false;
                                    isSecondStop = false;

                                    // Riporto la situazione dello schermo alla condizione precedente al blocco.
                                    unlockScreen(1);
                                    btnLockUnlockSx.setVisibility(View.VISIBLE);
                                    btnLockUnlockDx.setVisibility(View.VISIBLE);

                                    if (timeStoppingTask != null) {
                                        timeStoppingTask.cancel();
                                        timeStoppingTask = null;
                                    }
                                } else {
                                    // Lampeggio gestito continuamente con un Timer Task.
                                    if (counterStop % 2 == 0) {
                                        btnRecStop.setImageResource(R.drawable.btn_stop_flash_off);
                                    } else {
                                        btnRecStop.setImageResource(R.drawable.btn_stop_flash_on);
                                    }

                                    counterStop++;
                                }
                            }
                        }
                    });
                }
            };

            timer.schedule(timeStoppingTask, 0, STOPPING_UPDATE_PERIOD);
        }
    }

    // #########-----Gestione TTS-----#########
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Locale locale = getResources().getConfiguration().locale;

            // Check if the language is supported.
            int languageAvailability = tts.isLanguageAvailable(locale);

            if (languageAvailability == TextToSpeech.LANG_MISSING_DATA || languageAvailability == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "Unsupported speech language! Use English...");
                locale = Locale.ENGLISH;
            }

            tts.setLanguage(locale);
            tts.setSpeechRate((float) 1.2);
        } else {
            Log.e(TAG, "TTS initialization failed!");
        }
    }

    private void speakAnnouncement(String announcement, boolean isPartOfFlow, boolean isHighPriority) {
        // Se l'utente imposta un valore DIFFERENTE DA ZERO, oppure se e' un annuncio prioritario
        if ((isHighPriority) || (!(PrefUtils.getInt(activity, R.string.voice_frequency_key, 600) == 0))) {
            if (!isSpeechAllowed) {
                Log.i(TAG, "Speech is not allowed at this time.");
            } else {
                if (!isPartOfFlow) {
                    // Acquisisce il focus audio: l'applicazione puo' riprodurre il suo annuncio.
                    // Durante la riproduzione dell'annuncio, l'app interrompe la riproduzione dell'audio dell'altro lettore
                    // e puo' chiedere al sistema di abbassare il proprio volume (stiamo usando AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).
                    int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                        Log.w(TAG, "Failed to request audio focus.");
                    }
                }

                HashMap<String, String> SPEECH_PARAMS = new HashMap<String, String>();
                SPEECH_PARAMS.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "not_used");
                tts.speak(announcement, TextToSpeech.QUEUE_ADD, SPEECH_PARAMS);
            }
        }
    }

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // If there is a phone call, mute the speech.
            isSpeechAllowed = (state == TelephonyManager.CALL_STATE_IDLE);
            if (!isSpeechAllowed && tts != null) {
                if (tts.isSpeaking()) {
                    tts.stop();
                }
            }
        }
    };

    protected void listenToPhoneState(PhoneStateListener listener, int events) {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            telephony.listen(listener, events);
        }
    }
    // #########-----Metodi liberi lanciati in output da bottoni-----#########
    public void onClick_btnRecStopElite(View v) {
        // Se siamo nella fase di simulazione, il REC funge da STOP.
        // Secondo STOP.
        if (isReproducing) {
            Log.d(TAG, "Sentito il secondo stop... Fermo la registrazione!");
            isSecondStop = true;
        } else {
            int posTrainerModel = PrefUtils.getInt(activity, R.string.simulating_elite_trainer_model_key, 0);
            int devNumber = PrefUtils.getInt(activity, R.string.simulating_elite_device_number_key, 1);
            if ((posTrainerModel == 0) || (posTrainerModel < 0) || (devNumber <= 0)) {
                Toast.makeText(activity, R.string.aMainSimulatorElite_toast_wrong_config, Toast.LENGTH_SHORT).show();
            } else {
                if (testId == -1) {
                    // Vuol dire che siamo in un caso limite, e cioe' l'utente ha avviato il simulatore senza aver settato
                    // il test di riferimento.
                    Toast.makeText(activity, R.string.aMainSimulatorElite_toast_corrupted_test, Toast.LENGTH_SHORT).show();
                } else if (!isAntSupported()) {
                    // Vuol dire che siamo su un dispositivo su cui non è supportato il protocollo ANT.
                    Toast.makeText(activity, R.string.aMainSimulatorElite_toast_ant_not_supported, Toast.LENGTH_SHORT).show();
                } else {
                    // Evento al click del bottone REC.
                    lockScreen();
                    tvTimer.setVisibility(View.INVISIBLE);
                    layExtraData.setVisibility(View.INVISIBLE);
                    tvResistanceNow.setVisibility(View.INVISIBLE);
                    // Durata del countdown a seconda delle preferenze dell'utente (60 o 10 secondi).
                    // Con 10 secondi viene utilizzata la lista colorArray da 11 colori.
                    if (PrefUtils.getBoolean(activity, R.string.settings_longer_countdown_enabled_key, false)) {
                        // Questo counterCountdown Parte da 60 secondi, 60 slice.
                        counterCountdown = 60;
                        colorArray = null;
                    } else {
                        counterCountdown = 10;
                        colorArray = Constants.colorArray11;
                    }
                    // Per i secondi del countdown nel tachimetro.
                    counterSlice = 0;
                    tvCountdown.setVisibility(View.VISIBLE);
                    tachimeterCountdown.setVisibility(View.VISIBLE);

                    // Richiede il focus audio per gli annunci vocali.
                    int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                        Log.w(TAG, "Failed to request audio focus.");
                    }

                    // Flag che controllano l'animazione del Rec flaschante nella fase di Stop.
                    isStopFlashing = false;
                    isSecondStop = false;
                    counterStop = 0;
                    PrefUtils.setBoolean(activity, R.string.simulation_paused_key, false);
                    lastSpeedCadsens = -1;

                    isCountdown = false;
                    startSimulation();
                    Log.d(TAG, "Avvio la simulazione...");
                }
            }
        }
    }

    public void onClick_btnLockUnlockDxSxElite(View v) {
        // Click per bloccare lo schermo.
        if (!isScreenLocked && !isStopFlashing) {
            lockScreen();
        }
    }

    public void onClick_btnStopLeftElite(View v) {
        // STOP del simulatore.
        // Primo STOP.
        Log.d(TAG, "Sentito il primo stop... Lancio il lampeggio!");
        layStopPauseLeftRight.setVisibility(View.GONE);
        btnRecStop.setVisibility(View.VISIBLE);

        counterStop = 0;
        isStopFlashing = true;

        btnLockUnlockSx.setVisibility(View.INVISIBLE);
        btnLockUnlockDx.setVisibility(View.INVISIBLE);

        // Task che gestisce l'animazione del REC nella fase di Stop.
        launchRecordingStopTask();
    }

    public void onClick_btnPauseRightElite(View v) {
        // Pausa per la simulazione.
        Log.d(TAG, "Entro in pausa...");
        isReproducingPaused = true;
        lockScreen();

        PrefUtils.setBoolean(activity, R.string.simulation_paused_key, true);
    }

    public void onClick_btnRecRightElite(View v) {
        // Ripresa della simulazione dalla pausa.
        Log.d(TAG, "Esco dalla pausa...");
        isReproducingPaused = false;
        lockScreen();

        PrefUtils.setBoolean(activity, R.string.simulation_paused_key, false);
    }

    // #########-----Gestione FinestreDialog-----#########
    static public class TestSampleValuesMaderDialog extends DialogFragment {
        private MainEliteTestActivity activity;
        private EditText txtLacticAcid, txtHeartrate;

        // Con setCancelable(false) l'utente non potra' cliccare indietro o fuori dal Dialog.
        public TestSampleValuesMaderDialog() {
            setCancelable(false);
        }

        @Override
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Recreated by the system, passData was not called: the activity is taken again.
            if (savedInstanceState != null) {
                passData((MainEliteTestActivity) getActivity());
            }
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = layoutInflater.inflate(R.layout.dialog_test_sample_values_mader, null);

            txtLacticAcid = (EditText) layout.findViewById(R.id.dialogTestSampleValuesMader_txtLacticAcid);
            txtHeartrate = (EditText) layout.findViewById(R.id.dialogTestSampleValuesMader_txtHeartrate);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.set_test_sample_values);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String lacticAcid = txtLacticAcid.getText().toString();
                    String heartrate = txtHeartrate.getText().toString();
                    boolean shouldShowToast = false;

                    // Riporta i valori fuori dai limiti entro i limiti ammessi.
                    if (!lacticAcid.isEmpty()) {
                        float lacticAcidNumeric = Float.parseFloat(lacticAcid);
                        if (lacticAcidNumeric > 25.0F) {
                            lacticAcid = String.valueOf(25.0F);
                            shouldShowToast = true;
                        } else if (lacticAcidNumeric < 1.0F) {
                            lacticAcid = String.valueOf(1.0F);
                            shouldShowToast = true;
                        }
                    }

                    if (!heartrate.isEmpty()) {
                        float heartrateNumeric = Float.parseFloat(heartrate);
                        if (heartrateNumeric > 220.0F) {
                            heartrate = String.valueOf(220);
                            shouldShowToast = true;
                        } else if (heartrateNumeric < 30.0F) {
                            heartrate = String.valueOf(30);
                            shouldShowToast = true;
                        }
                    }

                    if (shouldShowToast) {
                        Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
                    }

                    ((MainEliteTestActivity) getActivity()).communicationDialogToActivity(lacticAcid, heartrate);

                    dialog.dismiss();
                }
            });

            builder.setView(layout);
            return builder.create();
        }

        public void passData(MainEliteTestActivity activity) {
            this.activity = activity;
        }
    }

    static public class TestSampleValuesConconiDialog extends DialogFragment {
        private MainEliteTestActivity activity;
        private EditText txtHeartrate;

        public TestSampleValuesConconiDialog() {
            setCancelable(false);
        }

        @Override
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Recreated by the system, passData was not called: the activity is taken again.
            if (savedInstanceState != null) {
                passData((MainEliteTestActivity) getActivity());
            }
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = layoutInflater.inflate(R.layout.dialog_test_sample_values_conconi, null);

            txtHeartrate = (EditText) layout.findViewById(R.id.dialogTestSampleValuesConconi_txtHeartrate);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.set_test_sample_values);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String heartrate = txtHeartrate.getText().toString();
                    if (!heartrate.isEmpty()) {
                        float heartrateNumeric = Float.parseFloat(heartrate);
                        if (heartrateNumeric > 220.0F) {
                            heartrate = String.valueOf(220);
                            Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
                        } else if (heartrateNumeric < 30.0F) {
                            heartrate = String.valueOf(30);
                            Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
                        }
                    }

                    ((MainEliteTestActivity) getActivity()).communicationDialogToActivity("", heartrate);

                    dialog.dismiss();
                }
            });

            builder.setView(layout);
            return builder.create();
        }

        public void passData(MainEliteTestActivity activity) {
            this.activity = activity;
        }
    }

    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Analizza il segnale ricevuto dal servizio e lo interpreta in modo da mostrare un messaggio.
            if (intent.getAction().equals(CURRENT_VALUES_SAMPLES)) {
                // Nuovo campione della simulazione.
                float speedSample = intent.getFloatExtra("speedSample", 0);
                int resistance = intent.getIntExtra("resistance", 0);
                float powerExpected = intent.getFloatExtra("powerExpected", 0);

                // Scrive nella TextView la resistenza attuale.
                tvResistanceNow.setText(String.valueOf(resistance));
                tachimeterExternalTarget.updateExternalTachimeter(measureUnits == 1 ? (float) (speedSample * 2.23693629)
                        : (float) (speedSample * 3.6), measureUnits, true);
                tachimeterExternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
                tachimeterExternalTarget.invalidate();
                tachimeterInternalTarget.updateInternalTargetTachimeter(powerExpected, 0);
                tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
                tachimeterInternalTarget.invalidate();

                // Gestione della velocita' teorica rispetto a quella reale a seconda se
                // sono all'interno della soglia o al di fuori.
                if (lastSpeedCadsens > 0) {
                    float maxSpeedTh = (float) (speedSample + (5 / 3.6)); // 5 Km/h.
                    float minSpeedTh = (float) (speedSample - (5 / 3.6)); // 5 Km/h.
                    if (lastSpeedCadsens > maxSpeedTh) {
                        // Mostro la freccia verso il basso se ci muoviamo troppo velocemente.
                        showThresholdArrowsInTachymeter(true, false);
                    } else if (lastSpeedCadsens < minSpeedTh) {
                        showThresholdArrowsInTachymeter(true, true);
                    } else {
                        showThresholdArrowsInTachymeter(false, false);
                    }
                } else {
                    showThresholdArrowsInTachymeter(false, false);
                }

                // Controllo per la pausa inserita.
                // Se la pausa inserita è 0 ("senza pausa") allora non faccio partire questo if.
                if (samplesPause != 0) {
                    // Entro nella pausa tra i campioni.
                    isReproducingPaused = true;
                    isDialogPressed = false;
                    PrefUtils.setBoolean(activity, R.string.simulation_paused_key, true);

                    if (isStopFlashing) {
                        isStopFlashing = false;
                        isSecondStop = false;

                        if (timeStoppingTask != null) {
                            timeStoppingTask.cancel();
                            timeStoppingTask = null;
                        }

                    }
                }

                // Inserimento del campione nel database.
                insertCompletedTestSample();

                // La resetto dopo l'inserimento del campione.
                insertedLacticAcid = 0;
                insertedHeartrate = 0;

                // Se l'applicazione e' in foreground e se lo schermo del telefono e' acceso.
                if (isAppForeground && (powerManager.isScreenOn())) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment prev = fm.findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // A seconda del TestMode attuale lancia un dialog differente.
                    if (testMode == 2) {
                        // E' l'utente che deve chiudere (andare OK) al dialog.
                        maderValuesDialog = new TestSampleValuesMaderDialog();
                        maderValuesDialog.passData((MainEliteTestActivity) activity);
                        // Show dialog, dove con 'dialog' intendiamo il tag del fragment che creiamo.
                        maderValuesDialog.show(ft, "dialog");
                    } else {
                        conconiValuesDialog = new TestSampleValuesConconiDialog();
                        conconiValuesDialog.passData((MainEliteTestActivity) activity);
                        conconiValuesDialog.show(ft, "dialog");
                    }
                } else if (samplesPause == -1) {
                    // Con pausa indefinita e senza dialog, si considera l'inserimento come confermato.
                    isDialogPressed = true;
                    insertedLacticAcid = 0;
                    insertedHeartrate = 0;
                    return;
                }

                samplePosition++;
            } else if (intent.getAction().equals(CURRENT_VALUES_CADSENS)) {
                // Valori rilevati dai sensori.
                if ((samplesPause != 0) && (conconiValuesDialog != null) && conconiValuesDialog.isAdded()) {
                    conconiValuesDialog.dismiss();
                } else if ((samplesPause != 0) && (maderValuesDialog != null) && maderValuesDialog.isAdded()) {
                    maderValuesDialog.dismiss();
                }

                long time = intent.getLongExtra("time", 0);
                if (time == 0) {
                    speakAnnouncement(getString(R.string.various_go), true, true);
                }

                intent.getFloatExtra("cadenceCadsens", 0);
                float speedCadsens = intent.getFloatExtra("speedCadsens", 0);
                int powerFromSensor = intent.getIntExtra("power", 0);

                // Gestione del tempo trascorso.
                String[] cronoTimeParts = StringUtils.formatCronoTimeArray(time);
                tvTimer.setText(cronoTimeParts[0] + ":" + cronoTimeParts[1] + ":" + cronoTimeParts[2]);

                // Aggiornamento del tachimetro con valori ANT+.
                // speedCadsens sta in m/s, quindi lo moltiplico per 3.6 per tornare ai Km/h,
                // oppure lo moltiplico per 2.23693629 per arrivare alle M/h.
                int speedPrintable = (int) (Math.round(measureUnits == 0 ? speedCadsens * 3.6 : speedCadsens * 2.23693629));
                tachimeterExternal.updateExternalTachimeter(speedPrintable, measureUnits, false);
                tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
                tachimeterExternal.invalidate();

                tachimeterInternal.updateInternalTachimeter(powerFromSensor, 0);
                tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
                tachimeterInternal.invalidate();

                // Gestione del valore 'numerico' di Velocità.
                tvSpeedNow.setText(String.valueOf(speedPrintable));
                tvPowerHeartNow.setText(String.valueOf(powerFromSensor));

                // Salvataggio dell'ultima velocita'.
                lastSpeedCadsens = speedCadsens;
            } else if (intent.getAction().equals(SHOW_TOAST_MSG)) {
                // Controlla quale intent abbiamo ricevuto e mostra il messaggio di Toast corrispondente.
                int stringId = intent.getIntExtra("stringId", 0);
                if (stringId != 0) {
                    Toast.makeText(activity, stringId, Toast.LENGTH_SHORT).show();
                }
            } else if (intent.getAction().equals(SIMULATION_END_MSG)) {
                // Ricezione del messaggio di fine simulazione.
                insertCompletedTestSample();

                // Simulation complete.
                stopSimulation();

                // Avviso che la simulazione si e' conclusa correttamente.
                Toast.makeText(activity, R.string.elite_simulator_end_notification, Toast.LENGTH_SHORT).show();
                speakAnnouncement(getString(R.string.elite_simulator_end_notification), false, true);
            } else if (intent.getAction().equals(SIMULATION_FAILED_MSG)) {
                // Avviso che c'e' stato un problema nella simulazione.
                stopSimulation();
                Toast.makeText(activity, R.string.elite_simulator_failed_notification, Toast.LENGTH_SHORT).show();
                speakAnnouncement(getString(R.string.elite_simulator_failed_notification), false, true);
            } else if (intent.getAction().equals(PAUSE_TEST)) {
                // Controllo per la sola pausa. Si contano i secondi effettivi della pausa.
                // Se la pausa inserita fosse -1, allora bloccare lo schermo fino al click dell'utente.
                if ((samplesPause == -1) && isDialogPressed) {
                    unlockScreen(1);
                } else {
                    counterPausedTime++;

                    // Se il tempo contato ha raggiunto il tempo impostato dall'utente.
                    if (counterPausedTime == samplesPause) {
                        isReproducingPaused = false;
                        lockScreen();
                        PrefUtils.setBoolean(activity, R.string.simulation_paused_key, false);
                        counterPausedTime = 0;
                    }
                }
            }
        }
    }

    // Ritraccia tutti i passi per popolare TDT di un campione.
    private void insertCompletedTestSample() {
        TDTrainerProviderUtils tdtProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
        Test test = tdtProviderUtils.getTest(testId);

        TestSample testSample = new TestSample();
        testSample.setSampleIndex(samplePosition);
        testSample.setSampleInterval(test.getSamplesDuration());
        testSample.setSampleValue(test.getSamplesOffset() + (samplePosition - 1) * test.getSamplesIncrement());
        testSample.setSampleStep(test.getSamplesIncrement());
        testSample.setTestId(testId);
        Uri uri = tdtProviderUtils.insertTestSample(testSample);
        long testSampleId = Long.valueOf(uri.getLastPathSegment());

        // Se il prevTestSampleId e' diverso da -1 e se un tra insertedHeartrate e insertedLacticAcid e' diverso da 0...
        if (prevTestSampleId != -1 && (insertedHeartrate != 0 || insertedLacticAcid != 0)) {
            TestSample prevTestSample = tdtProviderUtils.getTestSample(prevTestSampleId);
            prevTestSample.setHeartrate(insertedHeartrate);
            prevTestSample.setLacticAcid(insertedLacticAcid);
            tdtProviderUtils.updateTestSample(prevTestSample);
        }

        prevTestSampleId = testSampleId;
        if (firstSampleId == -1) {
            firstSampleId = testSampleId;
        }
        lastSampleId = testSampleId;
    }

    private void initTest() {
        TDTrainerProviderUtils tdtProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
        Test test = tdtProviderUtils.getTest(testId);

        // Ottiene il TestMode.
        testMode = test.getTestMode();
        // Ottiene la pausa tra i samples.
        samplesPause = test.getPauseDuration();

        // Imposta l'inizio del test.
        test.setStartTimestamp(SystemUtils.getCurrentTimeSecs());
        tdtProviderUtils.updateTest(test);
    }

    // Metodo richiamato dai dialog per passare i valori inseriti dall'utente.
    private synchronized void communicationDialogToActivity(String lacticAcid, String heartrate) {
        isDialogPressed = true;
        insertedLacticAcid = (!lacticAcid.isEmpty()) ? Float.parseFloat(lacticAcid) : 0;
        insertedHeartrate = (!heartrate.isEmpty()) ? Integer.parseInt(heartrate) : 0;
    }
}
