/*
 * Builds the settings screen from stored preferences and writes each change back as soon as the
 * user makes it. onCreate reads the stored values, binds the views, shows the paired sensors and
 * starts a Bluetooth LE scan where supported. It then decides which controls the account level
 * allows, wiping stored paid options below the needed level, and attaches the radio and checkbox
 * listeners last. Sensors are chosen three ways: classic Bluetooth from the adapter's device list,
 * Bluetooth Smart from a 15-second LE scan whose results collect in BLTLEList and are handed to
 * DeviceLETypeDialog, and ANT+ through the plugin's asynchronous requestAccess callbacks. The
 * static dialog fragments write their choice to preferences and then update the host activity's
 * labels directly; all of them share the fragment tag "dialog".
 */
package ch.bribedex.sphcycling.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.dialog.AntSupportDialog;
import ch.bribedex.sphcycling.dialog.PayDialog;
import ch.bribedex.sphcycling.util.BluetoothDeviceUtils;
import ch.bribedex.sphcycling.util.NumericUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity itself is the seek-bar listener for all nine ON/OFF switches. The fields hold view
 * references found once in onCreate, the scan state shared by the scan helpers, and one ANT+
 * plugin handle per sensor kind, which onDestroy releases.
 */
@SuppressLint({ "NewApi", "InflateParams" })
public class SettingsActivity extends SherlockFragmentActivity implements
        SeekBar.OnSeekBarChangeListener {

    // Log tag built from "SPH." and the simple class name, shared by the nested dialogs through
    // the enclosing class.
    private static final String TAG = "SPH." + SettingsActivity.class.getSimpleName();
    // Role codes passed to DeviceLETypeDialog.passData. The dialog's click handler branches on
    // them to decide which sensor's address, name and protocol preferences to overwrite; any other
    // value makes a click do nothing.
    public final static int HRM_SELECTION = 1;
    public final static int CADENCE_SELECTION = 2;
    public final static int POWER_SELECTION = 3;
    // Created in onCreate when LE is supported, or lazily in startScanning. It must be the same
    // instance for startLeScan and stopLeScan, since the platform stops a scan by the callback
    // that started it.
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    // True between startLeScan and stopLeScan. Both helpers test it, so no second scan starts
    // while one runs, and onPause and the delayed stop only act on a running scan.
    private boolean mScanning;
    private BluetoothAdapter mBluetoothAdapter;
    // Static because the static nested DeviceLETypeDialog can reach only static members of the
    // activity. The dialog sets it when opening the system Bluetooth settings; onResume clears it
    // and rescans once.
    private static boolean isGoneToBt4Settings = false;
    // Devices seen in the current scan, deduplicated by the scan callback. Replaced by an empty
    // list when the adapter is off or missing. Each LE dialog copies names and addresses out of it
    // when opened, so later scan results don't reach a dialog already open.
    private ArrayList<BluetoothDevice> BLTLEList = new ArrayList<BluetoothDevice>();
    // Scan length in milliseconds: 15000 ms, so each start or restart scans for 15 seconds before
    // the delayed stop runs.
    private static final long SCAN_PERIOD = 15000;
    // Replaced on every launchAutostopSearchLE call after its queued stops are removed.
    private Handler mHandler;
    private Activity activity;
    private PackageManager manager;
    private FragmentManager fm;
    private SeekBar sbBarometer;
    private TextView lblBarometer;
    private SeekBar sbEnergySaver;
    private SeekBar sbLongerCountdown;
    private SeekBar sbSubsPause;
    private SeekBar sbAutoPause;
    private SeekBar sbAutoStop;
    private SeekBar sbAutoSync;
    private RelativeLayout rlayPayAutoSync;
    private SeekBar sbEnablePopup;
    private SeekBar sbEnableLastPosition;
    private RelativeLayout rlayPayLastPosition;
    private RelativeLayout rlayPayPower;
    private TextView lblChosenDeviceModelHRM;

    // ** Sensore cardiofrequenzimetro
    private RelativeLayout layBltLEChoiceHRM;
    private TextView lblChosenBltLEHRM;

    // ** Sensore cadenze
    private LinearLayout layCadenceAndPowerSensors;
    private TextView lblChosenAntPlusHRM;
    private RelativeLayout layBltLEChoiceCadence;
    private TextView lblChosenBltLECadence;
    private TextView lblChosenAntPlusCadence;

    // ** Sensore potenza
    private TextView lblChosenAntPlusPower;
    private TextView lblChosenBltLEPower;
    private RelativeLayout layAntPlusChoicePower;
    private RelativeLayout layBltLEChoicePower;
    private ImageButton imgClearPowerPreference;
    private RelativeLayout layPayPowerMeter;
    private CheckBox cbSpeedChoice;
    private RelativeLayout layWheelSize;
    private TextView lblWheelSize;
    private TextView lblChosenGpsAccuracy;
    private RadioGroup rdgTachimeter;
    private RadioButton rbtHeart;
    private RadioButton rbtPower;
    private RadioGroup rdgSpeedOrPace;
    private RadioButton rbtSpeed;
    private RadioButton rbtPace;
    private TextView lblTTSFrequency;
    // Read once in onCreate with -1 as the default when nothing is stored; the tier section
    // compares it with 2, 1 and 0 in that order.
    private int accountLevel;
    // Cached SDK_INT, used for the LE check (API 18 and up) and to pick the radio button padding.
    private int sdkLevel;

    // Runs strictly in this order: bind views, show stored sensors, set up LE scanning, restore
    // switches and labels, apply the account tier, then attach the radio and checkbox listeners.
    // Because those listeners come after the setChecked calls, restoring the saved state doesn't
    // write preferences or raise the profile-changed flag. The seek bars get their listener early
    // but ignore changes not made by the user.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the findViewById calls below; each reference is
        // cached in a field because the listeners and the nested dialogs use them later.
        setContentView(R.layout.activity_settings);

        activity = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Kept for the two feature checks below, LE support and barometer presence.
        manager = getPackageManager();
        // Every chooser below is shown through this support fragment manager under the tag
        // "dialog".
        fm = getSupportFragmentManager();

        // Measure units default to 0; they choose how the GPS accuracy, voice frequency and wheel
        // size labels are formatted.
        int measureUnits = PrefUtils.getInt(this, R.string.settings_profile_user_measure_units_key, 0);
        this.accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
        this.sdkLevel = android.os.Build.VERSION.SDK_INT;

        // Ottengo i riferimenti ai controlli
        this.sbBarometer = (SeekBar) findViewById(R.id.aSettings_seekBarometer);
        this.lblBarometer = (TextView) findViewById(R.id.aSettings_lblBarometerNotAvail);
        this.sbEnergySaver = (SeekBar) findViewById(R.id.aSettings_seekEnergySaver);
        this.sbLongerCountdown = (SeekBar) findViewById(R.id.aSettings_seekLongerCountdown);
        this.sbSubsPause = (SeekBar) findViewById(R.id.aSettings_seekSubsPause);
        this.sbAutoPause = (SeekBar) findViewById(R.id.aSettings_seekAutoPause);
        this.sbAutoStop = (SeekBar) findViewById(R.id.aSettings_seekAutoStop);
        this.sbAutoSync = (SeekBar) findViewById(R.id.aSettings_seekAutoSync);
        // Each paid option has a pay row next to its control; the tier section shows one of the
        // pair and hides the other.
        this.rlayPayAutoSync = (RelativeLayout) findViewById(R.id.aSettings_layAutoSyncPay);
        this.sbEnablePopup = (SeekBar) findViewById(R.id.aSettings_seekPopup);
        this.sbEnableLastPosition = (SeekBar) findViewById(R.id.aSettings_seekLastPosition);
        this.rlayPayLastPosition = (RelativeLayout) findViewById(R.id.aSettings_layLastPositionPay);

        // *** Cardiofrequenzimetro
        this.lblChosenDeviceModelHRM = (TextView) findViewById(R.id.aSettings_lblChosenSensorModel);

        // ** Sensore Bluetooth Low Energy
        this.layBltLEChoiceHRM = (RelativeLayout) findViewById(R.id.aSettings_layHrmLE);
        this.lblChosenBltLEHRM = (TextView) findViewById(R.id.aSettings_lblChosenHrmLE);

        // *** Sensore per le cadenze
        this.layCadenceAndPowerSensors = (LinearLayout) findViewById(R.id.aSettings_layCadenceAndPowerSensors);
        this.lblChosenAntPlusHRM = (TextView) findViewById(R.id.aSettings_lblChosenAntPlus);
        this.layBltLEChoiceCadence = (RelativeLayout) findViewById(R.id.aSettings_layCadenceSensorLE);
        this.lblChosenBltLECadence = (TextView) findViewById(R.id.aSettings_lblChosenCadenceSensorLE);
        this.lblChosenAntPlusCadence = (TextView) findViewById(R.id.aSettings_lblChosenCadenceSensorAntPlus);

        // *** Sensore per la potenza
        this.lblChosenAntPlusPower = (TextView) findViewById(R.id.aSettings_lblChosenPowerSensorAntPlus);
        this.lblChosenBltLEPower = (TextView) findViewById(R.id.aSettings_lblChosenPowerSensorLE);
        this.layAntPlusChoicePower = (RelativeLayout) findViewById(R.id.aSettings_layPowerSensorAntPlus);
        this.layBltLEChoicePower = (RelativeLayout) findViewById(R.id.aSettings_layPowerSensorLE);
        this.imgClearPowerPreference = (ImageButton) findViewById(R.id.aSettings_imgClearPower);
        this.layPayPowerMeter = (RelativeLayout) findViewById(R.id.aSettings_layPowerMeterPay);
        this.cbSpeedChoice = (CheckBox) findViewById(R.id.aSettings_cbSpeedChoice);
        this.layWheelSize = (RelativeLayout) findViewById(R.id.aSettings_layWheelSize);
        this.lblWheelSize = (TextView) findViewById(R.id.aSettings_lblWheelSizeInserted);
        this.lblChosenGpsAccuracy = (TextView) findViewById(R.id.aSettings_lblChosenGPSAccuracyFrequency);
        this.rdgTachimeter = (RadioGroup) findViewById(R.id.aSettings_rdgTachimeter);
        this.rbtHeart = (RadioButton) findViewById(R.id.aSettings_rbtHeart);
        this.rbtPower = (RadioButton) findViewById(R.id.aSettings_rbtPower);
        this.rdgSpeedOrPace = (RadioGroup) findViewById(R.id.aSettings_rdgSpeedOrPace);
        this.rbtSpeed = (RadioButton) findViewById(R.id.aSettings_rbtSpeed);
        this.rbtPace = (RadioButton) findViewById(R.id.aSettings_rbtPace);
        this.lblTTSFrequency = (TextView) findViewById(R.id.aSettings_lblChosenTTSFrequency);
        this.rlayPayPower = (RelativeLayout) findViewById(R.id.aSettings_layPowerPay);

        // All nine switches share one listener, and onProgressChanged tells them apart by
        // reference.
        this.sbBarometer.setOnSeekBarChangeListener(this);
        this.sbEnergySaver.setOnSeekBarChangeListener(this);
        this.sbLongerCountdown.setOnSeekBarChangeListener(this);
        this.sbSubsPause.setOnSeekBarChangeListener(this);
        this.sbAutoPause.setOnSeekBarChangeListener(this);
        this.sbAutoStop.setOnSeekBarChangeListener(this);
        this.sbAutoSync.setOnSeekBarChangeListener(this);
        this.sbEnablePopup.setOnSeekBarChangeListener(this);
        this.sbEnableLastPosition.setOnSeekBarChangeListener(this);

        // ** Verifico se ho già registrato un dispositivo ANT+ & Bluetooth
        // Smart, e in caso lo visualizzo
        // ** Cardiofrequenzimetro
        if (PrefUtils.getInt(activity, R.string.protocol_hrm_connection_key, 1) == 1) {
            // Bluetooth
            lblChosenDeviceModelHRM.setText(PrefUtils.getString(activity, R.string.bluetooth_hrm_sensor_name_key,
                    getResources().getString(R.string.various_not_available_long)));
            // Heart protocol codes: 1 classic Bluetooth, 2 Bluetooth Smart, 3 ANT+, anything else
            // none. This first branch also handles the case of nothing stored, since the default
            // is 1, and then shows the stored name or not-available. Exactly one of the three
            // labels shows the sensor; the other two read not-available.
            lblChosenBltLEHRM.setText(R.string.various_not_available_long);
            lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
        } else if (PrefUtils.getInt(activity, R.string.protocol_hrm_connection_key, 1) == 2) {
            // Bluetooth Smart
            lblChosenBltLEHRM.setText(PrefUtils.getString(activity, R.string.bluetooth_hrm_sensor_name_key,
                    getResources().getString(R.string.various_not_available_long)));
            // Code 2 is what DeviceLETypeDialog writes for a heart sensor; the stored name goes to
            // the LE label instead. It may be overwritten again below when LE is off or
            // unsupported.
            lblChosenDeviceModelHRM.setText(R.string.various_not_available_long);
            lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
        } else if (PrefUtils.getInt(activity, R.string.protocol_hrm_connection_key, 1) == 3) {
            // ANT+
            lblChosenAntPlusHRM.setText(R.string.settings_sensor_coupled);
            // Code 3 is written by a successful ANT+ heart request. No name is stored for ANT+, so
            // the label only says the sensor is coupled.
            lblChosenBltLEHRM.setText(R.string.various_not_available_long);
            lblChosenDeviceModelHRM.setText(R.string.various_not_available_long);
        } else {
            // Nessun dispositivo registrato
            lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
            // Any other code, such as the 0 written when the heart choice is cleared, leaves all
            // three labels at not-available.
            lblChosenBltLEHRM.setText(R.string.various_not_available_long);
            lblChosenDeviceModelHRM.setText(R.string.various_not_available_long);
        }

        // ** Cadenze
        if (PrefUtils.getInt(activity, R.string.protocol_cadence_connection_key, 2) == 2) {
            // Bluetooth Smart
            lblChosenBltLECadence.setText(PrefUtils.getString(activity, R.string.bluetooth_le_cadence_sensor_name_key,
                    getResources().getString(R.string.various_not_available_long)));
            // Cadence uses only 2 (Bluetooth Smart, also the default) and 3 (ANT+); there is no
            // classic option for cadence.
            lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
        } else if (PrefUtils.getInt(activity, R.string.protocol_cadence_connection_key, 2) == 3) {
            // ANT+
            lblChosenAntPlusCadence.setText(R.string.settings_sensor_coupled);
            lblChosenBltLECadence.setText(R.string.various_not_available_long);
        } else {
            // Nessun dispositivo registrato
            lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
            // The 0 written by onClick_imgClearCadencePreference lands here.
            lblChosenBltLECadence.setText(R.string.various_not_available_long);
        }

        // Se ho Andoid 4.3 incluso ottengo il BluetoothAdapter
        if (manager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && this.sdkLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // LE scanning needs both the system feature and API 18, where startLeScan exists. The
            // callback is built before the enabled check so a later startScanning reuses this same
            // instance.
            mBluetoothAdapter = (BluetoothAdapter) BluetoothAdapter.getDefaultAdapter();
            mLeScanCallback = getLeScanCallback();
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                // With the adapter missing or off, the scan list is emptied and all three LE
                // labels read not-available, replacing what the stored protocol put there.
                BLTLEList = new ArrayList<BluetoothDevice>();
                lblChosenBltLEHRM.setText(R.string.various_not_available_long);
                lblChosenBltLECadence.setText(R.string.various_not_available_long);
                lblChosenBltLEPower.setText(R.string.various_not_available_long);
            } else {
                // The scan starts at once so results are already collected when the user opens an
                // LE dialog; the auto-stop ends it after 15 seconds.
                startSearchingBT4();
            }
        } else {
            // Without LE support the three LE rows are disabled and their labels cleared.
            layBltLEChoiceHRM.setEnabled(false);
            lblChosenBltLEHRM.setText(R.string.various_not_available_long);
            layBltLEChoiceCadence.setEnabled(false);
            lblChosenBltLECadence.setText(R.string.various_not_available_long);
            layBltLEChoicePower.setEnabled(false);
            lblChosenBltLEPower.setText(R.string.various_not_available_long);
        }

        // Controllo se è presente un barometro nel dispositivo
        boolean isBarometerAvailable = manager
                .hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
        // The stored flag defaults to availability itself, true here, so a device with a barometer
        // starts with the switch ON.
        if (isBarometerAvailable) {
            this.sbBarometer.setEnabled(true);
            if (PrefUtils.getBoolean(activity, R.string.settings_barometer_enabled_key, isBarometerAvailable)) {
                // Position 0 with the seek_on background is ON and 100 with seek_off is OFF;
                // onProgressChanged snaps user drags to the same two ends.
                this.sbBarometer.setProgress(0);
                this.sbBarometer.setBackgroundResource(R.drawable.seek_on);
            } else {
                this.sbBarometer.setProgress(100);
                this.sbBarometer.setBackgroundResource(R.drawable.seek_off);
            }
        } else {
            // Without a barometer the switch is hidden, the not-available label shown, and the
            // preference forced to false whatever was stored before.
            this.lblBarometer.setVisibility(View.VISIBLE);
            this.sbBarometer.setVisibility(View.GONE);
            PrefUtils.setBoolean(activity, R.string.settings_barometer_enabled_key, false);
        }

        // Imposto la precisione sul gps che ho impostato
        int prevGpsAccuracy = PrefUtils.getInt(activity, R.string.min_required_accuracy_key, 15);
        // Stored accuracy defaults to 15. The labels from StringUtils are looked up by the same
        // position as R.array.min_required_accuracy_values.
        String[] valuesGps = StringUtils.getMinRequiredAccuracyOptions(activity, measureUnits);
        // Each non-matching entry resets the label to the first option, and a match breaks out. So
        // an unmatched stored value ends with valuesGps[0] shown, and the preference is left as it
        // was. Example: for a values array such as 5, 15, 30 and stored 15, index 0 sets label 0,
        // then index 1 matches and shows label 1.
        for (int i = 0; i < getResources().getStringArray(R.array.min_required_accuracy_values).length; i++) {
            if (Integer.valueOf(getResources().getStringArray(R.array.min_required_accuracy_values)[i]) == prevGpsAccuracy) {
                lblChosenGpsAccuracy.setText(valuesGps[i]);
                break;
            } else {
                lblChosenGpsAccuracy.setText(valuesGps[0]);
            }
        }

        // Imposto la frequenza della voce che avevo precedentemente impostato
        int prevTtsValue = PrefUtils.getInt(activity, R.string.voice_frequency_key, 600);
        // Voice frequency defaults to 600; its label is the entry of getFrequencyOptions at the
        // position where R.array.frequency_values holds the stored value.
        String[] labelsTTS = StringUtils.getFrequencyOptions(activity, measureUnits);
        String[] valuesTTS = this.getResources().getStringArray(R.array.frequency_values);
        boolean isValueTTSFound = false;

        for (int i = 0; i < valuesTTS.length; i++) {
            if (Integer.valueOf(valuesTTS[i]) == prevTtsValue) {
                lblTTSFrequency.setText(labelsTTS[i]);
                isValueTTSFound = true;
                break;
            }
        }

        // Unlike the GPS case, an unmatched stored frequency is repaired: the preference is
        // rewritten to 600 and the profile-changed flag set. If 600 itself isn't in the array, the
        // label keeps its layout text.
        if (!isValueTTSFound) {
            // Valore non trovato: torno al valore predefinito e mostro la sua etichetta
            prevTtsValue = 600;
            for (int i = 0; i < valuesTTS.length; i++) {
                if (Integer.valueOf(valuesTTS[i]) == prevTtsValue) {
                    lblTTSFrequency.setText(labelsTTS[i]);
                    break;
                }
            }
            PrefUtils.setInt(activity, R.string.voice_frequency_key, prevTtsValue);
            PrefUtils.setBoolean(activity, R.string.settings_profile_user_changed_key, true);
        }


        // Energy saver and popup default to ON; longer countdown, subsequent pause, auto pause and
        // auto stop default to OFF. Each restore uses the same two switch positions.
        boolean prevEnergySaverValue = PrefUtils.getBoolean(activity, R.string.settings_energy_saver_enabled_key, true);
        if (prevEnergySaverValue) {
            this.sbEnergySaver.setProgress(0);
            this.sbEnergySaver.setBackgroundResource(R.drawable.seek_on);
        } else {
            this.sbEnergySaver.setProgress(100);
            this.sbEnergySaver.setBackgroundResource(R.drawable.seek_off);
        }

        boolean prevLongerCountdownValue = PrefUtils.getBoolean(activity, R.string.settings_longer_countdown_enabled_key, false);
        if (prevLongerCountdownValue) {
            this.sbLongerCountdown.setProgress(0);
            this.sbLongerCountdown.setBackgroundResource(R.drawable.seek_on);
        } else {
            this.sbLongerCountdown.setProgress(100);
            this.sbLongerCountdown.setBackgroundResource(R.drawable.seek_off);
        }

        boolean prevSubsPauseValue = PrefUtils.getBoolean(activity, R.string.settings_subs_pause_enabled_key, false);
        if (prevSubsPauseValue) {
            this.sbSubsPause.setProgress(0);
            this.sbSubsPause.setBackgroundResource(R.drawable.seek_on);
        } else {
            this.sbSubsPause.setProgress(100);
            this.sbSubsPause.setBackgroundResource(R.drawable.seek_off);
        }

        boolean prevAutoPauseValue = PrefUtils.getBoolean(activity, R.string.settings_auto_pause_enabled_key, false);
        if (prevAutoPauseValue) {
            this.sbAutoPause.setProgress(0);
            this.sbAutoPause.setBackgroundResource(R.drawable.seek_on);
        } else {
            this.sbAutoPause.setProgress(100);
            this.sbAutoPause.setBackgroundResource(R.drawable.seek_off);
        }

        boolean prevAutoStopValue = PrefUtils.getBoolean(activity, R.string.settings_auto_stop_enabled_key, false);
        if (prevAutoStopValue) {
            this.sbAutoStop.setProgress(0);
            this.sbAutoStop.setBackgroundResource(R.drawable.seek_on);
        } else {
            this.sbAutoStop.setProgress(100);
            this.sbAutoStop.setBackgroundResource(R.drawable.seek_off);
        }

        boolean prevPoupValue = PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, true);
        if (prevPoupValue) {
            this.sbEnablePopup.setProgress(0);
            this.sbEnablePopup.setBackgroundResource(R.drawable.seek_on);
        } else {
            this.sbEnablePopup.setProgress(100);
            this.sbEnablePopup.setBackgroundResource(R.drawable.seek_off);
        }

        // An empty stored username, the default, hides the whole account block; otherwise it shows
        // the localized prefix and the name.
        String username = PrefUtils.getString(activity, R.string.settings_profile_account_username_key, "");
        if (username.isEmpty()) {
            RelativeLayout layAccountInfo = (RelativeLayout) findViewById(R.id.aSettings_layAccountInfoContainer);
            layAccountInfo.setVisibility(View.GONE);
        } else {
            TextView lblCurrentAccount = (TextView) findViewById(R.id.aSettings_lblCurrentAccount);
            lblCurrentAccount.setText(getString(R.string.settings_currently_logged_in_as) + " " + username);
        }

        // recupero la versione dell'app
        String currentVersion = SystemUtils.getPackageInfo(this).versionName;
        // Controllo se sono loggato nel server di devel
        if ("http://api.service.example/sport/en/api/1".contains("devel")) {
            // Appended only when the fixed API string tested above contains "devel"; the version
            // label then shows it after the version name.
            currentVersion += " (Devel)";
        }

        TextView lblVersion = (TextView) findViewById(R.id.aSettings_AppVersion);
        lblVersion.setText(getString(R.string.application_version) + currentVersion);

        // Account tiers, highest first: 2 and up unlocks everything and keeps stored choices; 1
        // keeps last position and auto sync but wipes the power sensor; 0 also turns last position
        // off; below 0, including the default -1, also turns auto sync off. Lower tiers rewrite
        // the preferences, not only the views, so a paid option stored earlier is cleared each
        // time this screen opens at a lower tier.
        if (this.accountLevel >= 2) {
            // ** Verifico se ho l'abbonamento Elite
            // Last position
            this.rlayPayLastPosition.setVisibility(View.GONE);
            this.sbEnableLastPosition.setVisibility(View.VISIBLE);
            this.sbEnableLastPosition.setEnabled(true);
            // Last position defaults to OFF, restored with the same two switch positions.
            boolean prevLastPositionValue = PrefUtils.getBoolean(activity, R.string.settings_last_position_enabled_key, false);
            if (prevLastPositionValue) {
                this.sbEnableLastPosition.setProgress(0);
                this.sbEnableLastPosition.setBackgroundResource(R.drawable.seek_on);
            } else {
                this.sbEnableLastPosition.setProgress(100);
                this.sbEnableLastPosition.setBackgroundResource(R.drawable.seek_off);
            }

            // *** Cadenze e potenza
            this.layPayPowerMeter.setVisibility(View.GONE);
            // The stored ANT+ power device number is 0 when none is paired, since clearing and the
            // lower tiers both write 0; any other value shows coupled.
            this.layAntPlusChoicePower.setVisibility(View.VISIBLE);

            // Se ho già connesso il sensore di potenza
            if (PrefUtils.getInt(activity, R.string.ant_plus_power_sensor_number_key, 0) == 0)
                lblChosenAntPlusPower.setText(R.string.various_not_available_long);
            else
                lblChosenAntPlusPower.setText(R.string.settings_sensor_coupled);

            // The LE power label compares the stored address with the not-available text, which is
            // what clearing stores, and shows coupled otherwise. onResume may set it back to
            // not-available when the adapter is off.
            this.layBltLEChoicePower.setVisibility(View.VISIBLE);
            // Se ho già connesso il sensore di potenza Bluetooth Smart
            if (PrefUtils
                    .getString(activity, R.string.bluetooth_le_power_sensor_address_key,
                            getResources().getString(R.string.various_not_available_long))
                    .equals(getResources().getString(R.string.various_not_available_long)))
                lblChosenBltLEPower.setText(R.string.various_not_available_long);
            else
                lblChosenBltLEPower.setText(R.string.settings_sensor_coupled);

            // Auto sync
            this.rlayPayAutoSync.setVisibility(View.GONE);
            // Auto sync defaults to ON at every tier that shows it.
            this.sbAutoSync.setVisibility(View.VISIBLE);
            this.sbAutoSync.setEnabled(true);
            boolean prevAutoSyncValue = PrefUtils.getBoolean(activity, R.string.settings_auto_sync_enabled_key, true);
            if (prevAutoSyncValue) {
                this.sbAutoSync.setProgress(0);
                this.sbAutoSync.setBackgroundResource(R.drawable.seek_on);
            } else {
                this.sbAutoSync.setProgress(100);
                this.sbAutoSync.setBackgroundResource(R.drawable.seek_off);
            }

            // Potenza
            this.rbtPower.setEnabled(true);
            // Only this tier enables the power radio and hides its pay row.
            this.rlayPayPower.setVisibility(View.GONE);

            // controllo quale delle due opzioni ha impostato
            boolean prevTachimeterValue = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
            // The tachimeter shows heart when the stored flag is true, the default, and power
            // otherwise.
            this.rbtHeart.setChecked(prevTachimeterValue);
            this.rbtPower.setChecked(!prevTachimeterValue);

        } else if (this.accountLevel >= 1) {
            // ** Verifico se ho l'abbonamento Iniziate

            // Last position
            this.rlayPayLastPosition.setVisibility(View.GONE);
            // Tier 1 keeps the last-position switch and restores its stored state as tier 2 does.
            this.sbEnableLastPosition.setVisibility(View.VISIBLE);
            this.sbEnableLastPosition.setEnabled(true);
            if (PrefUtils.getBoolean(activity, R.string.settings_last_position_enabled_key, false)) {
                this.sbEnableLastPosition.setProgress(0);
                this.sbEnableLastPosition.setBackgroundResource(R.drawable.seek_on);
            } else {
                this.sbEnableLastPosition.setProgress(100);
                this.sbEnableLastPosition.setBackgroundResource(R.drawable.seek_off);
            }

            // *** Potenza
            this.layPayPowerMeter.setVisibility(View.VISIBLE);
            // Below tier 2 the power choice rows and the clear button are hidden, and the stored
            // power data is reset to the same values onClick_imgClearPowerPreference writes.
            this.layAntPlusChoicePower.setVisibility(View.GONE);
            this.imgClearPowerPreference.setVisibility(View.GONE);

            PrefUtils.setInt(activity, R.string.ant_plus_power_sensor_number_key, 0);
            PrefUtils.setBoolean(activity, R.string.protocol_ant_plus_power_connected_key, false);

            this.layBltLEChoicePower.setVisibility(View.GONE);
            PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_address_key,
                    getResources().getString(R.string.various_not_available_long));
            PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_name_key,
                    getResources().getString(R.string.various_not_available_long));
            // Protocol 0 means no power sensor, the same state as after clearing.
            PrefUtils.setInt(activity, R.string.protocol_power_connection_key, 0);

            // Auto Sync
            this.sbAutoSync.setEnabled(true);
            this.sbAutoSync.setVisibility(View.VISIBLE);
            this.rlayPayAutoSync.setVisibility(View.GONE);
            if (PrefUtils.getBoolean(activity, R.string.settings_auto_sync_enabled_key, true)) {
                this.sbAutoSync.setProgress(0);
                this.sbAutoSync.setBackgroundResource(R.drawable.seek_on);
            } else {
                this.sbAutoSync.setProgress(100);
                this.sbAutoSync.setBackgroundResource(R.drawable.seek_off);
            }

            // Potenza
            this.rbtPower.setEnabled(false);
            this.rlayPayPower.setVisibility(View.VISIBLE);


            // The power radio is disabled at this tier, so the tachimeter is forced back to heart
            // and that choice saved.
            PrefUtils.setBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
            this.rbtHeart.setChecked(true);
            this.rbtPower.setChecked(false);
        } else {
            // ** Verifico che ho l'abbonamento Free
            if (this.accountLevel >= 0) {
                // LastPosition
                this.sbEnableLastPosition.setVisibility(View.GONE);
                // Tier 0 hides last position and saves it as off; the pay row takes its place.
                PrefUtils.setBoolean(activity, R.string.settings_last_position_enabled_key, false);
                this.rlayPayLastPosition.setVisibility(View.VISIBLE);

                // *** Potenza
                this.layPayPowerMeter.setVisibility(View.VISIBLE);
                this.layAntPlusChoicePower.setVisibility(View.GONE);
                this.imgClearPowerPreference.setVisibility(View.GONE);

                PrefUtils.setInt(activity, R.string.ant_plus_power_sensor_number_key, 0);
                PrefUtils.setBoolean(activity, R.string.protocol_ant_plus_power_connected_key, false);

                this.layBltLEChoicePower.setVisibility(View.GONE);
                PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_address_key,
                        getResources().getString(R.string.various_not_available_long));
                PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_name_key,
                        getResources().getString(R.string.various_not_available_long));
                PrefUtils.setInt(activity, R.string.protocol_power_connection_key, 0);

                // Auto Sync
                this.sbAutoSync.setEnabled(true);
                // Tier 0 still offers auto sync with its stored state.
                this.sbAutoSync.setVisibility(View.VISIBLE);
                this.rlayPayAutoSync.setVisibility(View.GONE);
                if (PrefUtils.getBoolean(activity, R.string.settings_auto_sync_enabled_key, true)) {
                    this.sbAutoSync.setProgress(0);
                    this.sbAutoSync.setBackgroundResource(R.drawable.seek_on);
                } else {
                    this.sbAutoSync.setProgress(100);
                    this.sbAutoSync.setBackgroundResource(R.drawable.seek_off);
                }

                // Potenza
                this.rbtPower.setEnabled(false);
                this.rlayPayPower.setVisibility(View.VISIBLE);

                PrefUtils.setBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
                this.rbtHeart.setChecked(true);
                this.rbtPower.setChecked(false);
            } else {
                // Last position
                this.sbEnableLastPosition.setVisibility(View.GONE);
                PrefUtils.setBoolean(activity, R.string.settings_last_position_enabled_key,
                        false);
                this.rlayPayLastPosition.setVisibility(View.VISIBLE);

                // *** Potenza
                this.layPayPowerMeter.setVisibility(View.VISIBLE);
                this.layAntPlusChoicePower.setVisibility(View.GONE);
                this.imgClearPowerPreference.setVisibility(View.GONE);

                PrefUtils.setInt(activity, R.string.ant_plus_power_sensor_number_key, 0);
                PrefUtils.setBoolean(activity, R.string.protocol_ant_plus_power_connected_key, false);

                this.layBltLEChoicePower.setVisibility(View.GONE);
                PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_address_key,
                        getResources().getString(R.string.various_not_available_long));
                PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_name_key,
                        getResources().getString(R.string.various_not_available_long));
                PrefUtils.setInt(activity, R.string.protocol_power_connection_key, 0);

                // Auto Sync
                this.sbAutoSync.setEnabled(false);
                // Only below tier 0 is auto sync hidden, disabled and saved as off, with the pay
                // row shown instead.
                this.sbAutoSync.setVisibility(View.GONE);
                this.rlayPayAutoSync.setVisibility(View.VISIBLE);
                PrefUtils.setBoolean(activity, R.string.settings_auto_sync_enabled_key, false);

                // Potenza
                this.rbtPower.setEnabled(false);
                this.rlayPayPower.setVisibility(View.VISIBLE);

                PrefUtils.setBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
                this.rbtHeart.setChecked(true); // Mostro i battiti al posto di
                // velocità/potenza
                this.rbtPower.setChecked(false);
            }
        }

        // Controllo quale val/sec passo ha impostato (se Velocità o Passo)
        boolean prevTtsDataValue = PrefUtils.getBoolean(activity, R.string.report_speed_key, true);
        // Report speed defaults to true, meaning speed; false selects pace.
        if (prevTtsDataValue) {
            // Velocità
            this.rbtSpeed.setChecked(true);
            this.rbtPace.setChecked(false);
        } else {
            // Passo
            this.rbtSpeed.setChecked(false);
            this.rbtPace.setChecked(true);
        }

        boolean isSpeedFromCadenceSensor = PrefUtils.getBoolean(activity, R.string.speed_from_cadence_sensor_key, false);
        // Set before the checkbox listener exists, so restoring it writes nothing.
        this.cbSpeedChoice.setChecked(isSpeedFromCadenceSensor);

        // Mostro la grandezza della ruota se ho scelto di forzare la velocità
        // con il sensore di velocità
        float circumference = PrefUtils.getFloat(activity, R.string.wheel_size_key, 2104.0F);
        // The wheel is stored as a circumference and shown as a diameter. Example: the default
        // 2104 gives round(2104 / π) = round(669.7) = 670, then StringUtils formats it in the
        // chosen units. The row stays hidden unless speed comes from the cadence sensor.
        int wheelSize = (int) Math.round(circumference / Math.PI);
        lblWheelSize.setText(StringUtils.formatWheelSize(activity, wheelSize, measureUnits));
        if (!isSpeedFromCadenceSensor) {
            layWheelSize.setVisibility(View.GONE);
        }

        // Padding dei bottoni radio in base alla versione di Android
        int px;
        // Left padding in pixels for the radios: 15 dp on API 17 and up, 40 dp before. Example:
        // densityDpi 320 gives 15 × 320 / 160 = 30 px, or 40 × 2 = 80 px. Top, right and bottom
        // are copied from rbtHeart and rbtPace, so only the left inset changes.
        if (this.sdkLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            px = Math.round(15 * (activity.getResources().getDisplayMetrics().densityDpi / 160f));
        } else {
            px = Math.round(40 * (activity.getResources().getDisplayMetrics().densityDpi / 160f));
        }
        this.rbtPower.setPadding(px, this.rbtHeart.getPaddingTop(), this.rbtHeart.getPaddingRight(), this.rbtHeart.getPaddingBottom());
        this.rbtHeart.setPadding(px, this.rbtHeart.getPaddingTop(), this.rbtHeart.getPaddingRight(), this.rbtHeart.getPaddingBottom());
        this.rbtSpeed.setPadding(px, this.rbtPace.getPaddingTop(), this.rbtPace.getPaddingRight(), this.rbtPace.getPaddingBottom());
        this.rbtPace.setPadding(px, this.rbtPace.getPaddingTop(), this.rbtPace.getPaddingRight(), this.rbtPace.getPaddingBottom());

        // Salvo la scelta del tachimetro quando si clicca il radiogroup
        this.rdgTachimeter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id is resolved to a view and compared by reference with the two
                // radios. An id matching neither still sets the profile-changed flag below.
                if (rbtPower == (RadioButton) findViewById(checkedId)) {
                    PrefUtils.setBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, false);
                } else if (rbtHeart == (RadioButton) findViewById(checkedId)) {
                    PrefUtils.setBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
                }
                // Segnalo che il profilo è cambiato
                PrefUtils.setBoolean(activity, R.string.settings_profile_user_changed_key, true);
            }

        });

        this.rdgSpeedOrPace.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same scheme as the tachimeter group: speed writes true, pace false, and either
                // marks the profile changed.
                if (rbtSpeed == (RadioButton) findViewById(checkedId)) {
                    PrefUtils.setBoolean(activity, R.string.report_speed_key, true);
                } else if (rbtPace == (RadioButton) findViewById(checkedId)) {
                    PrefUtils.setBoolean(activity, R.string.report_speed_key, false);
                }
                // Segnalo che il profilo è cambiato
                PrefUtils.setBoolean(activity, R.string.settings_profile_user_changed_key, true);
            }
        });

        // ** Se si clicca la checkbox nelle preferenze allora faccio apparire
        // il bottone per inserire la grandezza della ruota
        this.cbSpeedChoice
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The wheel-size row is visible only while speed from the cadence sensor
                        // is on, matching the initial visibility set in onCreate.
                        if (isChecked) {
                            PrefUtils.setBoolean(activity, R.string.speed_from_cadence_sensor_key, true);
                            layWheelSize.setVisibility(View.VISIBLE);
                        } else {
                            PrefUtils.setBoolean(activity, R.string.speed_from_cadence_sensor_key, false);
                            layWheelSize.setVisibility(View.GONE);
                        }
                    }
                });
    }

    // Runs after onCreate and on every return to the screen. It fetches the adapter without the LE
    // feature check, so whenever Bluetooth is off the scan list and the three LE labels are
    // cleared again.
    @Override
    protected void onResume() {
        super.onResume();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            BLTLEList = new ArrayList<BluetoothDevice>();
            // Setto i campi come vuoti
            lblChosenBltLEHRM.setText(R.string.various_not_available_long);
            lblChosenBltLECadence.setText(R.string.various_not_available_long);
            lblChosenBltLEPower.setText(R.string.various_not_available_long);
        } else {
            // Eseguo la ricerca quando torno da preferenze
            if (isGoneToBt4Settings) {
                // The flag is cleared before scanning, so only the first resume after the visit to
                // the system settings rescans.
                isGoneToBt4Settings = false;
                startScanning();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keep on searching until paused
        if (mScanning) {
            // The scan stops while the screen is hidden. The delayed stop may still run later; it
            // then finds mScanning false and does nothing.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
        }

    }

    // Releases each ANT+ plugin handle still held and nulls it, before the superclass teardown.
    @Override
    protected void onDestroy() {
        // Rilasciare tutte le risorse collegate al plugin ANT
        if (this.bcPcc != null) {
            this.bcPcc.releaseAccess();
            this.bcPcc = null;
        }
        // ** Cardiofrequenzimetro
        if (this.hrPcc != null) {
            this.hrPcc.releaseAccess();
            this.hrPcc = null;
        }

        // ** Potenza
        if (this.pwrPcc != null) {
            this.pwrPcc.releaseAccess();
            this.pwrPcc = null;
        }
        super.onDestroy();
    }

    // Back doesn't pop the task stack; backActivity starts MainActivity and finishes this screen.
    @Override
    public void onBackPressed() {
        backActivity();
    }

    /**
     * Torno all'attività precedente
     */
    private void backActivity() {
        //Torno all'activity principale
        Intent intent = new Intent(activity, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.empty, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including the up arrow enabled in onCreate, goes back to MainActivity; the
        // menu itself is inflated from R.menu.empty.
        backActivity();
        return false;
    }

    // Turns each seek bar into a two-state switch: a user position below 50 snaps to 0 (ON), 50
    // and above to 100 (OFF), then the matching preference is written. The fromUser test matters
    // twice: the setProgress calls in onCreate and the snap inside this method both call back here
    // with fromUser false, so they neither write preferences nor recurse. Example: a drag to 37
    // sets progress 0, seek_on, and true for that switch's key.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // La seekbar funziona come uno switch ON/OFF
        if (progress < 50 && fromUser) {
            // Imposto lo switch a ON
            seekBar.setProgress(0);
            seekBar.setBackgroundResource(R.drawable.seek_on);
            if (seekBar == this.sbBarometer) {
                PrefUtils.setBoolean(activity, R.string.settings_barometer_enabled_key, true);
            } else if (seekBar == this.sbSubsPause) {
                PrefUtils.setBoolean(activity, R.string.settings_subs_pause_enabled_key, true);
            } else if (seekBar == this.sbAutoPause) {
                PrefUtils.setBoolean(activity, R.string.settings_auto_pause_enabled_key, true);
            } else if (seekBar == this.sbAutoStop) {
                PrefUtils.setBoolean(activity, R.string.settings_auto_stop_enabled_key, true);
                // Auto stop and auto sync are the only switches that also raise the
                // profile-changed flag, in both directions.
                PrefUtils.setBoolean(activity, R.string.settings_profile_user_changed_key, true);
            } else if (seekBar == this.sbAutoSync) {
                PrefUtils.setBoolean(activity, R.string.settings_auto_sync_enabled_key, true);
                PrefUtils.setBoolean(activity, R.string.settings_profile_user_changed_key, true);
            } else if (seekBar == this.sbEnablePopup) {
                PrefUtils.setBoolean(activity, R.string.settings_popup_enabled_key, true);
            } else if (seekBar == this.sbEnableLastPosition) {
                PrefUtils.setBoolean(activity, R.string.settings_last_position_enabled_key, true);
            } else if (seekBar == this.sbLongerCountdown) {
                PrefUtils.setBoolean(activity, R.string.settings_longer_countdown_enabled_key, true);
            } else if (seekBar == this.sbEnergySaver) {
                PrefUtils.setBoolean(activity, R.string.settings_energy_saver_enabled_key, true);
            }
        } else if (progress >= 50 && fromUser) {
            // Imposto lo switch su OFF
            seekBar.setProgress(100);
            seekBar.setBackgroundResource(R.drawable.seek_off);
            if (seekBar == this.sbBarometer) {
                PrefUtils.setBoolean(activity, R.string.settings_barometer_enabled_key, false);
            } else if (seekBar == this.sbSubsPause) {
                PrefUtils.setBoolean(activity, R.string.settings_subs_pause_enabled_key, false);
            } else if (seekBar == this.sbAutoPause) {
                PrefUtils.setBoolean(activity, R.string.settings_auto_pause_enabled_key, false);
            } else if (seekBar == this.sbAutoStop) {
                PrefUtils.setBoolean(activity, R.string.settings_auto_stop_enabled_key, false);
                PrefUtils.setBoolean(activity, R.string.settings_profile_user_changed_key, true);
            } else if (seekBar == this.sbAutoSync) {
                PrefUtils.setBoolean(activity, R.string.settings_auto_sync_enabled_key, false);
                PrefUtils.setBoolean(activity, R.string.settings_profile_user_changed_key, true);
            } else if (seekBar == this.sbEnablePopup) {
                PrefUtils.setBoolean(activity, R.string.settings_popup_enabled_key, false);
            } else if (seekBar == this.sbEnableLastPosition) {
                PrefUtils.setBoolean(activity, R.string.settings_last_position_enabled_key, false);
            } else if (seekBar == this.sbLongerCountdown) {
                PrefUtils.setBoolean(activity, R.string.settings_longer_countdown_enabled_key, false);
            } else if (seekBar == this.sbEnergySaver) {
                PrefUtils.setBoolean(activity, R.string.settings_energy_saver_enabled_key, false);
            }
        }
    }

    // No work on touch start or end; the switch logic runs entirely from progress changes.
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Callbacks per la ricerca del dispositivo Bluetooth Low Energy
     */
    private BluetoothAdapter.LeScanCallback getLeScanCallback() {

        // Returns a new callback object on each call. startScanning creates one only when none
        // exists, so stopLeScan always receives the instance that started the scan.
        return new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Each result is added on the main thread, where the list is also read and
                // replaced. Duplicates are filtered through
                // BluetoothDevice.equals, which compares hardware addresses, so a device
                // advertising many times is listed once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!BLTLEList.contains(device)) {
                            BLTLEList.add(device);
                        }
                    }

                });
            }

        };
    }

    // Restarts the scan from scratch. Stopping first matters because startSearchingBT4 won't begin
    // a new scan while mScanning is true; the restart also resets the 15-second timer. Called by
    // the LE dialog's refresh button and by onResume after the settings visit.
    private void startScanning() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            if (mLeScanCallback == null) {
                mLeScanCallback = getLeScanCallback();
            }
            stopSearchingBT4();
            startSearchingBT4();
        }
    }

    // Starts a scan only when idle, but re-arms the auto-stop on every call, so a call during a
    // running scan extends it to 15 seconds from now.
    private void startSearchingBT4() {
        if (mBluetoothAdapter != null && mLeScanCallback != null) {
            if (!mScanning) {
                mScanning = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
            launchAutostopSearchLE();
        }
    }

    // Clears mScanning before stopLeScan, so a second call, such as the delayed stop after
    // onPause, does nothing.
    private void stopSearchingBT4() {
        if (mBluetoothAdapter != null && mLeScanCallback != null) {
            if (mScanning) {
                mScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    private void launchAutostopSearchLE() {
        // The Handler binds to the looper of the calling thread, the main thread in every call
        // shown. The delayed stop therefore runs on the main thread even though it is posted from
        // a worker thread. Each call cancels stops queued earlier and makes a new Handler.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = new Handler();
        // The worker thread only posts the delayed stop and ends at once; the stop itself waits in
        // the Handler's queue.
        new Thread(new Runnable() {

            @Override
            public void run() {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopSearchingBT4();
                    }
                }, SCAN_PERIOD);

            }
        }).start();
    }

    // *******************************************************************
    // DIALOGS **********************************************************
    // ******************************************************************

    /**
     * Dialog che permette di scegliere il dispositivo Bluetooth per la trasmissione
     * dei BPM cardio
     **/
    public static class DeviceTypeDialog extends DialogFragment {

        /**
         * The click handler pairs namesList and addressesList by index, so entry i of both must
         * describe the same device.
         */
        private List<String> namesList = new ArrayList<String>();
        private List<String> addressesList = new ArrayList<String>();
        private ListView list;
        private DeviceTypeDialog dialog;
        private String[] options;
        private String[] values;

        private String bluetoothSensorValue;

        /**
         * Builds the classic Bluetooth chooser. Entries come from the default adapter; with no
         * adapter both lists stay empty and the dialog shows no devices. Picking one stores its
         * address and name, sets heart protocol 1 and updates the host labels.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialog = this;

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                BluetoothDeviceUtils.populateDeviceLists(bluetoothAdapter, namesList, addressesList);
            }
            options = namesList.toArray(new String[namesList.size()]);
            values = addressesList.toArray(new String[addressesList.size()]);
            bluetoothSensorValue = PrefUtils.getString(getActivity(), R.string.bluetooth_hrm_sensor_address_key, "");

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.dialog_bluetooth_list, null);

            list = (ListView) layout.findViewById(R.id.dialogBluetooth_list);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, android.R.id.text1, options);
            // Assign adapter to ListView
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Position indexes both the adapter's names and values; the LE label is reset
                // because the heart sensor has one protocol at a time.
                public void onItemClick(AdapterView<?> listParent, View itemView, int position, long itemId) {
                    ((SettingsActivity) getActivity()).lblChosenDeviceModelHRM.setText((String) list.getItemAtPosition(position));
                    ((SettingsActivity) getActivity()).lblChosenBltLEHRM.setText(R.string.various_not_available_long);
                    bluetoothSensorValue = values[position];
                    PrefUtils.setString(getActivity(), R.string.bluetooth_hrm_sensor_address_key, bluetoothSensorValue);
                    PrefUtils.setString(getActivity(), R.string.bluetooth_hrm_sensor_name_key, (String) list.getItemAtPosition(position));
                    PrefUtils.setInt(getActivity(), R.string.protocol_hrm_connection_key, 1);
                    dialog.dismiss();
                }
            });

            AlertDialog.Builder deviceModelDialog = new AlertDialog.Builder(getActivity());
            deviceModelDialog.setTitle(R.string.settings_sensor_type);
            deviceModelDialog.setPositiveButton(
                    R.string.settings_sensor_bluetooth_pairing,
                    new DialogInterface.OnClickListener() {
                        // Opens the system Bluetooth settings for pairing. Unlike the LE dialog it
                        // doesn't set isGoneToBt4Settings, so returning causes no rescan.
                        public void onClick(DialogInterface dialog, int which) {
                            // Apro le impostazioni Bluetooth
                            Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                            startActivity(settingsIntent);
                        }
                    });
            deviceModelDialog.setNegativeButton(
                    getResources().getText(R.string.various_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            deviceModelDialog.setView(layout);

            return deviceModelDialog.create();
        }
    }

    // Lists the devices found by the LE scan and assigns the chosen one to the heart, cadence or
    // power role given through passData. The caller must call passData before show; after
    // recreation by the system the arrays come from the saved state instead. A device whose name
    // is already stored for one of the other two roles is refused: the click saves nothing and the
    // dialog stays open.
    public static class DeviceLETypeDialog extends DialogFragment {

        private ListView list;
        private String[] namesBLTLE;
        /**
         * Parallel to namesBLTLE: index i holds the address of the name at i.
         */
        private String[] adressesBLTLE;
        private String bluetoothSensorValue;
        private DeviceLETypeDialog dialog;
        /**
         * One of the three role codes; 0 when neither passData nor saved state set it, in which
         * case clicks match no branch and do nothing.
         */
        private int chosenSensorType;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Inizializzo il dialog
            dialog = this;

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.dialog_bluetooth_list, null);

            // Recreated by the system, passData was not called: the names, addresses and role
            // come from the saved state.
            if (savedInstanceState != null) {
                namesBLTLE = savedInstanceState.getStringArray("namesBLTLE");
                adressesBLTLE = savedInstanceState.getStringArray("adressesBLTLE");
                chosenSensorType = savedInstanceState.getInt("chosenSensorType");
            }
            // Neither passData nor saved state supplied names, so passData(null, …) turns them
            // into empty arrays and the adapter never gets a null array.
            if (namesBLTLE == null) {
                passData(null, chosenSensorType);
            }
            list = (ListView) layout.findViewById(R.id.dialogBluetooth_list);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, android.R.id.text1, namesBLTLE);
            // Assign adapter to ListView
            list.setAdapter(adapter);

            // Se seleziono un item salvo la scelta e faccio il dismiss
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> listParent, View itemView, int position, long itemId) {
                    // The address is read before the role test but stored only when the name check
                    // passes.
                    bluetoothSensorValue = adressesBLTLE[position];
                    if (chosenSensorType == HRM_SELECTION) { // Se ho scelto di
                        // cambiare il
                        // sensore
                        // cardiofrequenzimetro
                        // Controllo che il nome non sia uguale agli altri dispositivi
                        if (!((String) list.getItemAtPosition(position)).equals(PrefUtils.getString(getActivity(),
                                R.string.bluetooth_le_cadence_sensor_name_key, getResources().getString(R.string.various_not_available_long)))
                                && !((String) list.getItemAtPosition(position)).equals(PrefUtils.getString(getActivity(),
                                R.string.bluetooth_le_power_sensor_name_key, getResources().getString(R.string.various_not_available_long)))) {
                            ((SettingsActivity) getActivity()).lblChosenBltLEHRM.setText((String) list.getItemAtPosition(position));
                            ((SettingsActivity) getActivity()).lblChosenDeviceModelHRM.setText(R.string.various_not_available_long);
                            // The name check compares against the stored cadence and power names,
                            // each defaulting to the not-available text. On success the heart
                            // protocol becomes 2 and the classic label is cleared.
                            PrefUtils.setString(getActivity(), R.string.bluetooth_hrm_sensor_address_key, bluetoothSensorValue);
                            PrefUtils.setString(getActivity(), R.string.bluetooth_hrm_sensor_name_key, (String) list.getItemAtPosition(position));
                            PrefUtils.setInt(getActivity(), R.string.protocol_hrm_connection_key, 2);
                            dialog.dismiss();
                        }
                    } else if (chosenSensorType == CADENCE_SELECTION) { // Se ho
                        // scelto di collegare un nuovo sensore per le cadenze
                        if (!((String) list.getItemAtPosition(position)).equals(PrefUtils.getString(getActivity(),
                                R.string.bluetooth_hrm_sensor_name_key, getResources().getString(R.string.various_not_available_long)))
                                && !((String) list.getItemAtPosition(position)).equals(PrefUtils.getString(getActivity(),
                                R.string.bluetooth_le_power_sensor_name_key, getResources().getString(R.string.various_not_available_long)))) {
                            ((SettingsActivity) getActivity()).lblChosenBltLECadence.setText((String) list.getItemAtPosition(position));
                            // Cadence has no classic label, so only the LE label, address, name
                            // and protocol 2 change.
                            PrefUtils.setString(getActivity(), R.string.bluetooth_le_cadence_sensor_address_key, bluetoothSensorValue);
                            PrefUtils.setString(getActivity(), R.string.bluetooth_le_cadence_sensor_name_key, (String) list.getItemAtPosition(position));
                            PrefUtils.setInt(getActivity(), R.string.protocol_cadence_connection_key, 2);
                            dialog.dismiss();
                        }
                    } else if (chosenSensorType == POWER_SELECTION) { // Se ho
                        // scelto di collegare un nuovo sensore per la potenza
                        if (!((String) list.getItemAtPosition(position)).equals(PrefUtils.getString(getActivity(),
                                R.string.bluetooth_hrm_sensor_name_key, getResources().getString(R.string.various_not_available_long)))
                                && !((String) list.getItemAtPosition(position)).equals(PrefUtils.getString(getActivity(),
                                R.string.bluetooth_le_cadence_sensor_name_key, getResources().getString(R.string.various_not_available_long)))) {
                            ((SettingsActivity) getActivity()).lblChosenBltLEPower.setText((String) list.getItemAtPosition(position));
                            // Power mirrors cadence, checking the stored heart and cadence names
                            // and setting power protocol 2.
                            PrefUtils.setString(getActivity(), R.string.bluetooth_le_power_sensor_address_key, bluetoothSensorValue);
                            PrefUtils.setString(getActivity(), R.string.bluetooth_le_power_sensor_name_key, (String) list.getItemAtPosition(position));
                            PrefUtils.setInt(getActivity(), R.string.protocol_power_connection_key, 2);
                            dialog.dismiss();
                        }
                    }
                }
            });

            AlertDialog.Builder deviceModelDialog = new AlertDialog.Builder(getActivity());
            deviceModelDialog.setTitle(R.string.settings_sensor_type);
            deviceModelDialog.setPositiveButton(
                    R.string.settings_sensor_bluetooth_pairing,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Apro le impostazioni Bluetooth
                            Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                            startActivity(settingsIntent);
                            // Set after the settings activity starts, so the host's next onResume
                            // rescans for devices paired meanwhile.
                            isGoneToBt4Settings = true;
                        }
                    });
            deviceModelDialog.setNegativeButton(
                    getResources().getText(R.string.various_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            deviceModelDialog.setNeutralButton(
                    R.string.various_refresh,
                    new DialogInterface.OnClickListener() {
                        // Refresh restarts the activity's scan, but this dialog keeps the names it
                        // was given; reopening it picks up devices found since.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Eseguo nuovamente la scansione
                            ((SettingsActivity) getActivity()).startScanning();
                        }
                    });

            deviceModelDialog.setView(layout);

            return deviceModelDialog.create();
        }

        /**
         * Saves both arrays and the role under the same keys onCreateDialog reads back after
         * recreation.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putStringArray("namesBLTLE", namesBLTLE);
            outState.putStringArray("adressesBLTLE", adressesBLTLE);
            outState.putInt("chosenSensorType", chosenSensorType);
        }

        /**
         * Copies names and addresses out of the scanned devices, skipping null devices and any
         * with a missing or empty name or address, so both arrays stay aligned. Null input gives
         * two empty arrays. Example: three devices, one without a name, yield two entries and one
         * warning in the log.
         */
        public void passData(ArrayList<BluetoothDevice> bltList, int chosenType) {
            chosenSensorType = chosenType;
            ArrayList<BluetoothDevice> list = bltList;
            if (list == null) { // se non mi è stata passata nessuna lista
                list = new ArrayList<BluetoothDevice>();
            }
            List<String> deviceNames = new ArrayList<String>();
            List<String> adressesNames = new ArrayList<String>();
            for (BluetoothDevice device : list) {
                String addr = "";
                String name = "";
                // Controllo che il dispositivo non sia vuoto
                if (device == null || device.getAddress() == null || device.getAddress().isEmpty() || device.getName() == null
                        || device.getName().isEmpty()) {
                    // A skipped device is logged and left out of both arrays.
                    Log.w(TAG, "Dispositivo BTLE scartato perchè incompleto...");
                    continue;
                }
                addr = device.getAddress();
                name = device.getName();
                if (!addr.isEmpty() && !name.isEmpty()) {
                    deviceNames.add(name);
                    adressesNames.add(addr);
                }
            }
            this.namesBLTLE = deviceNames.toArray(new String[deviceNames.size()]);
            this.adressesBLTLE = adressesNames.toArray(new String[adressesNames.size()]);
        }
    }

    // ***** SENSORE CADENZE ****/
    AntPlusBikeCadencePcc bcPcc = null;

    // Releases any earlier cadence handle, shows connecting, and asks the ANT+ plugin for access;
    // the outcome arrives later in onResultReceived. Success keeps the handle in bcPcc and stores
    // the device number, the connected flag and cadence protocol 3. Every other result shows
    // not-available with a toast.
    private void startAntPlusCadenceSensor() {
        // Rilasciare tutte le risorse collegate al plugin ANT
        if (this.bcPcc != null) {
            // Releasing first leaves at most one cadence handle, so repeated taps don't stack
            // plugin connections.
            this.bcPcc.releaseAccess();
            this.bcPcc = null;
        }
        // Cambio il testo
        lblChosenAntPlusCadence.setText(R.string.sensor_state_connecting);

        // The request returns at once; the first receiver gets the access result, the second
        // reports state changes of the granted device while the handle is held.
        AntPlusBikeCadencePcc.requestAccess(this, this, true, -1, new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {

            // Ricevo il risultato dell'accesso dal servizio
            @Override
            public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                switch (resultCode) {
                    case SUCCESS:
                        // Ottengo il riferimento a cadence PCC
                        bcPcc = result;

                        // Salvo nelle preferenze il valore del num unico del sensore di cadence
                        // connesso
                        PrefUtils.setInt(activity, R.string.ant_plus_cadence_sensor_number_key, result.getAntDeviceNumber());
                        // Protocol 3 makes ANT+ the cadence source, replacing a Bluetooth Smart
                        // choice; the stored LE cadence name and address are left as they were.
                        PrefUtils.setBoolean(activity, R.string.protocol_ant_plus_cadence_connected_key, true);
                        PrefUtils.setInt(activity, R.string.protocol_cadence_connection_key, 3);

                        lblChosenAntPlusCadence.setText(R.string.sensor_state_connected);
                        Toast.makeText(activity, R.string.aSettings_toast_cadence_connected, Toast.LENGTH_SHORT).show();

                        Log.d(TAG, "Connesso " + result.getDeviceName() + " (num: " + result.getAntDeviceNumber() + "): " + initialDeviceState);

                        break;
                    case CHANNEL_NOT_AVAILABLE:
                        lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_cadence_not_connected, Toast.LENGTH_SHORT).show();
                        break;
                    case OTHER_FAILURE:
                        lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_cadence_not_connected, Toast.LENGTH_SHORT).show();
                        break;
                    // A missing plugin dependency also opens AntSupportDialog after the toast.
                    case DEPENDENCY_NOT_INSTALLED:
                        lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_cadence_not_connected, Toast.LENGTH_SHORT).show();
                        AntSupportDialog antDialog = new AntSupportDialog(activity);
                        antDialog.show();
                        break;
                    case USER_CANCELLED:
                        lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_cadence_not_connected, Toast.LENGTH_SHORT).show();
                        break;
                    case UNRECOGNIZED:
                        lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_cadence_not_connected, Toast.LENGTH_SHORT).show();
                        break;
                    // Covers result codes not listed above with the same not-available label and
                    // toast.
                    default:
                        lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_cadence_not_connected, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new AntPluginPcc.IDeviceStateChangeReceiver() {
            @Override
            public void onDeviceStateChange(final DeviceState newDeviceState) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null handle means access was released or the device went DEAD; the
                        // label then keeps its last text.
                        if (bcPcc == null) {
                            return;
                        }
                        // Unlike heart and power, the cadence state change is written into the
                        // label as raw text. DEAD drops the handle so later events return early.
                        lblChosenAntPlusCadence.setText("STATO DISPOSITIVO CAMBIATO " + bcPcc.getDeviceName() + ": " + newDeviceState.toString());
                        Log.e(TAG, "STATO DISPOSITIVO CAMBIATO " + bcPcc.getDeviceName() + ": " + newDeviceState.toString());
                        if (newDeviceState == DeviceState.DEAD) {
                            bcPcc = null;
                        }
                    }
                });
            }
        });
    }

    /** Per la registrazione del sensore Heart Rate ANT+ **/
    AntPlusHeartRatePcc hrPcc = null;

    // Same flow as the cadence request, storing the heart device number, connected flag and heart
    // protocol 3. Its state receiver only logs and clears the handle on DEAD, touching no view.
    private void startAntPlusHeartSensor() {
        // Rilasciare tutte le risorse collegate al plugin ANT
        if (this.hrPcc != null) {
            this.hrPcc.releaseAccess();
            this.hrPcc = null;
        }
        // Cambio il testo
        lblChosenAntPlusHRM.setText(R.string.sensor_state_connecting);

        AntPlusHeartRatePcc.requestAccess(this, this, true, -1, new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {

            // Ricevo il risultato dell'accesso dal servizio
            @Override
            public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                switch (resultCode) {
                    case SUCCESS:

                        // Ottengo il riferimento a heart rate PCC
                        hrPcc = result;

                        // Salvo nelle preferenze il valore del num unico del sensore cardio
                        // connesso
                        PrefUtils.setInt(activity, R.string.ant_plus_heart_sensor_number_key, result.getAntDeviceNumber());
                        PrefUtils.setBoolean(activity, R.string.protocol_ant_plus_heart_connected_key, true);
                        PrefUtils.setInt(activity, R.string.protocol_hrm_connection_key, 3);

                        lblChosenAntPlusHRM.setText(R.string.sensor_state_connected);
                        Toast.makeText(activity, R.string.aSettings_toast_cardio_connected, Toast.LENGTH_SHORT).show();

                        Log.d(TAG, "Connesso " + result.getDeviceName() + " (num: " + result.getAntDeviceNumber() + "): " + initialDeviceState);

                        break;
                    case CHANNEL_NOT_AVAILABLE:
                        lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_cardio_not_connected, Toast.LENGTH_SHORT).show();
                        break;
                    case OTHER_FAILURE:
                        lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_cardio_not_connected, Toast.LENGTH_SHORT).show();
                        break;
                    case DEPENDENCY_NOT_INSTALLED:
                        lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_cardio_not_connected, Toast.LENGTH_SHORT).show();
                        AntSupportDialog antDialog = new AntSupportDialog(activity);
                        antDialog.show();
                        break;
                    case USER_CANCELLED:
                        lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_cardio_not_connected, Toast.LENGTH_SHORT).show();
                        break;
                    case UNRECOGNIZED:
                        lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_cardio_not_connected, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_cardio_not_connected, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new AntPluginPcc.IDeviceStateChangeReceiver() {
            @Override
            public void onDeviceStateChange(final DeviceState newDeviceState) {
                // Needs no UI-thread hop, since it reads and nulls the field and logs, without
                // touching a view.
                if (hrPcc == null) {
                    return;
                }
                Log.e(TAG, "STATO DISPOSITIVO CAMBIATO " + hrPcc.getDeviceName() + ": " + newDeviceState.toString());
                if (newDeviceState == DeviceState.DEAD) {
                    hrPcc = null;
                }
            }
        });
    }

    // *** SENSORE POTENZA ***//
    // Bike Power
    // ** ANT+
    AntPlusBikePowerPcc pwrPcc = null;

    // Same flow for the power meter, storing the power device number, connected flag and power
    // protocol 3. The ANT+ power row that triggers it is visible only at tier 2 and above.
    private void startAntPlusPowerSensor() {
        // Rilasciare tutte le risorse collegate al plugin ANT
        if (this.pwrPcc != null) {
            this.pwrPcc.releaseAccess();
            this.pwrPcc = null;
        }
        // Cambio il testo
        lblChosenAntPlusPower.setText(R.string.sensor_state_connecting);

        AntPlusBikePowerPcc.requestAccess(this, this, true, -1, new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {

            // Ricevo il risultato dell'accesso dal servizio
            @Override
            public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                switch (resultCode) {
                    case SUCCESS:

                        // Ottengo il riferimento a power PCC
                        pwrPcc = result;

                        // Salvo nelle preferenze il valore del num unico del
                        // sensore di power
                        // connesso
                        PrefUtils.setInt(activity, R.string.ant_plus_power_sensor_number_key, result.getAntDeviceNumber());
                        PrefUtils.setBoolean(activity, R.string.protocol_ant_plus_power_connected_key, true);
                        PrefUtils.setInt(activity, R.string.protocol_power_connection_key, 3);

                        lblChosenAntPlusPower.setText(R.string.sensor_state_connected);
                        Toast.makeText(activity, R.string.aSettings_toast_power_connected, Toast.LENGTH_SHORT).show();

                        Log.d(TAG, "Connesso " + result.getDeviceName() + " (num: " + result.getAntDeviceNumber() + "): " + initialDeviceState);

                        break;
                    case CHANNEL_NOT_AVAILABLE:
                        lblChosenAntPlusPower.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_power_not_connected, Toast.LENGTH_SHORT).show();
                        break;
                    case OTHER_FAILURE:
                        lblChosenAntPlusPower.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_power_not_connected, Toast.LENGTH_SHORT).show();
                        break;
                    case DEPENDENCY_NOT_INSTALLED:
                        lblChosenAntPlusPower.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_power_not_connected, Toast.LENGTH_SHORT).show();
                        AntSupportDialog antDialog = new AntSupportDialog(activity);
                        antDialog.show();
                        break;
                    case USER_CANCELLED:
                        lblChosenAntPlusPower.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_power_not_connected, Toast.LENGTH_SHORT).show();
                        break;
                    case UNRECOGNIZED:
                        lblChosenAntPlusPower.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_power_not_connected, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        lblChosenAntPlusPower.setText(R.string.various_not_available_long);
                        Toast.makeText(activity, R.string.aSettings_toast_power_not_connected, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new AntPluginPcc.IDeviceStateChangeReceiver() {
            @Override
            public void onDeviceStateChange(final DeviceState newDeviceState) {
                if (pwrPcc == null) {
                    return;
                }
                Log.e(TAG, "STATO DISPOSITIVO CAMBIATO " + pwrPcc.getDeviceName() + ": " + newDeviceState.toString());
                if (newDeviceState == DeviceState.DEAD) {
                    pwrPcc = null;
                }
            }
        });
    }

    // *** Metodi per catturare in onClick del testo ***//
    public void onClick_rlayPayGeneric(View v) {
        // Every pay row opens PayDialog with the same argument 1.
        new PayDialog(activity, 1).show();
    }

    // **** Sensore per il Cardio ****//
    public void onClick_layDeviceChoiceHRM(View v) {
        // DialogFragment
        FragmentTransaction ft = fm.beginTransaction();
        // Removes any dialog already shown under the shared "dialog" tag and adds the transaction
        // to the back stack before showing the new one; every chooser here repeats this pattern.
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Creo il nuovo dialog
        DialogFragment newFragment = new DeviceTypeDialog();
        newFragment.show(ft, "dialog");

    }

    public void onClick_layBltLEChoiceHRM(View v) {
        // DialogFragment
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Creo il nuovo dialog
        DeviceLETypeDialog myDeviceLETypeDialog = new DeviceLETypeDialog();
        // passData must run before show so onCreateDialog finds the names; it copies the scan
        // results collected so far.
        myDeviceLETypeDialog.passData(this.BLTLEList, HRM_SELECTION);
        myDeviceLETypeDialog.show(ft, "dialog");
    }

    // Starts the ANT+ heart request; its result updates lblChosenAntPlusHRM and the heart
    // preferences.
    public void onClick_layAntPlusChoiceHRM(View v) {
        // Avvio la connessione al dispositivo ANT Plus
        this.startAntPlusHeartSensor();
    }

    // **** Sensore per le cadenze ****//
    public void onClick_layBltLEChoiceCadence(View v) {
        // DialogFragment
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = (Fragment) fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Creo il nuovo dialog
        DeviceLETypeDialog myDeviceLETypeDialog = new DeviceLETypeDialog();
        myDeviceLETypeDialog.passData(BLTLEList, CADENCE_SELECTION);
        myDeviceLETypeDialog.show(ft, "dialog");
    }

    // **** Sensore di potenza ****//
    public void onClick_layBltLEChoicePowerSensor(View v) {
        // DialogFragment
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = (Fragment) fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Creo il nuovo dialog
        DeviceLETypeDialog myDeviceLETypeDialog = new DeviceLETypeDialog();
        myDeviceLETypeDialog.passData(BLTLEList, POWER_SELECTION);
        myDeviceLETypeDialog.show(ft, "dialog");
    }

    public void onClick_layAntPlusChoiceCadence(View v) {
        // Avvio la connessione al dispositivo Ant Plus
        this.startAntPlusCadenceSensor();
    }

    // **** Preferences HRM ****//
    public void onClick_imgClearHRMPreference(View v) {
        // Resets all three heart labels and stores the cleared state: protocol 0, address and name
        // set to the not-available text that the LE name checks compare against, device number 0,
        // connected false.
        this.lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
        this.lblChosenBltLEHRM.setText(R.string.various_not_available_long);
        this.lblChosenDeviceModelHRM.setText(R.string.various_not_available_long);
        PrefUtils.setInt(activity, R.string.protocol_hrm_connection_key, 0);

        // Azzero tutti i dati
        PrefUtils.setString(activity, R.string.bluetooth_hrm_sensor_address_key, getResources().getString(R.string.various_not_available_long));
        PrefUtils.setString(activity, R.string.bluetooth_hrm_sensor_name_key, getResources().getString(R.string.various_not_available_long));
        PrefUtils.setInt(activity, R.string.ant_plus_heart_sensor_number_key, 0);
        PrefUtils.setBoolean(activity, R.string.protocol_ant_plus_heart_connected_key, false);
    }

    // **** Preferences Cadence ****//
    public void onClick_imgClearCadencePreference(View v) {
        // Imposto i campi come vuoti
        this.lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
        // Cadence is cleared the same way, with protocol 0 and the not-available text for its LE
        // address and name.
        this.lblChosenBltLECadence.setText(R.string.various_not_available_long);

        PrefUtils.setInt(activity, R.string.protocol_cadence_connection_key, 0);

        // Elimino tutti i dati relativi
        PrefUtils.setString(activity, R.string.bluetooth_le_cadence_sensor_address_key,
                getResources().getString(R.string.various_not_available_long));
        PrefUtils.setString(activity, R.string.bluetooth_le_cadence_sensor_name_key, getResources().getString(R.string.various_not_available_long));
        PrefUtils.setInt(activity, R.string.ant_plus_cadence_sensor_number_key, 0);
        PrefUtils.setBoolean(activity, R.string.protocol_ant_plus_cadence_connected_key, false);
    }

    // **** Preferences Power ****//
    public void onClick_imgClearPowerPreference(View v) {
        // Imposto i campi come vuoti
        this.lblChosenAntPlusPower.setText(R.string.various_not_available_long);
        // Power is cleared to exactly the values the lower tiers write in onCreate, so the tier 2
        // labels read not-available afterwards.
        this.lblChosenBltLEPower.setText(R.string.various_not_available_long);

        PrefUtils.setInt(activity, R.string.protocol_power_connection_key, 0);

        // Elimino tutti i dati relativi
        PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_address_key,
                getResources().getString(R.string.various_not_available_long));
        PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_name_key, getResources().getString(R.string.various_not_available_long));

        PrefUtils.setInt(activity, R.string.ant_plus_power_sensor_number_key, 0);
        PrefUtils.setBoolean(activity, R.string.protocol_ant_plus_power_connected_key, false);
    }

    // **** Impostazioni su Speed ****//

    // ** Wheel size ***//
    public void onClick_layWheelSizeInsert(View v) {
        // DialogFragment
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = (Fragment) fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Creo il nuovo dialog
        DialogFragment newFragment = new WheelSizeDialog();
        newFragment.show(ft, "dialog");
    }

    // Asks for a wheel diameter in millimetres or inches, per the stored units, clamps it to
    // 400–800 mm and stores the circumference that onCreate turns back into a diameter label. An
    // empty entry stores nothing.
    public static class WheelSizeDialog extends DialogFragment {

        private EditText txtWheelSize;
        private TextView lblWheelSizeUnit;
        private int insertedWheelSize;
        private int measureUnits;

        /**
         * Fragments need a public no-argument constructor so the system can recreate them.
         */
        public WheelSizeDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Richiamo il layout
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_wheel_size, null);

            measureUnits = PrefUtils.getInt(getActivity(), R.string.settings_profile_user_measure_units_key, 0);

            txtWheelSize = (EditText) layout.findViewById(R.id.dWheelSize_txtWeelSize);
            lblWheelSizeUnit = (TextView) layout.findViewById(R.id.dWheelSize_lblWeelSizeUnit);

            //Scrivo l'unità di misura della ruota a seconda di quella scelta
            if (measureUnits == 0) {
                // Units 0 shows millimetres; any other value is treated as inches, matching
                // convertSizeIfNeeded.
                lblWheelSizeUnit.setText(R.string.unit_millimeter);
            } else {
                lblWheelSizeUnit.setText(R.string.unit_inch);
            }


            // set title
            AlertDialog.Builder wheelSizeDialog = new AlertDialog.Builder(getActivity());
            wheelSizeDialog.setTitle(R.string.settings_sensor_wheel_size_default);
            wheelSizeDialog.setNegativeButton(
                    getResources().getText(R.string.various_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            wheelSizeDialog.setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String wheelSize = txtWheelSize.getText().toString();
                            if (!wheelSize.isEmpty()) {

                                // Example in inches: 26 × 25.4 = 660.4, rounded to 660 mm; the
                                // label is formatted from that millimetre value in the chosen
                                // units.
                                insertedWheelSize = (int) Math.round(convertSizeIfNeeded(wheelSize));

                                ((SettingsActivity) getActivity()).lblWheelSize.setText(StringUtils.formatWheelSize(getActivity(), insertedWheelSize, measureUnits));

                                // The circumference from NumericUtils is what onCreate later
                                // divides by π to show the diameter again.
                                float circumference = (float) NumericUtils.getCircumferenceFromDiameter(insertedWheelSize);
                                PrefUtils.setFloat(getActivity(), R.string.wheel_size_key, circumference);
                                dialog.dismiss();
                            }

                        }
                    });

            wheelSizeDialog.setView(layout);

            return wheelSizeDialog.create();
        }

        // Converte in millimetri se necessario e limita il valore tra 400 e 800
        private double convertSizeIfNeeded(String wheelSize) {
            // Inches are converted at 25.4 mm each before clamping, so both units share the
            // 400–800 mm range. Examples: 900 mm becomes 800; 12 inches is 304.8 mm and becomes
            // 400; 35 inches is 889 mm and becomes 800.
            double insertedValue = Double.parseDouble(wheelSize);
            if (measureUnits == 0) {
                if (insertedValue > 800.0) {
                    insertedValue = 800.0;
                } else if (insertedValue < 400.0) {
                    insertedValue = 400.0;
                }

            } else {
                insertedValue = (insertedValue) * 25.4;
                if (insertedValue > 800.0) {
                    insertedValue = 800.0;
                } else if (insertedValue < 400.0) {
                    insertedValue = 400.0;
                }
            }

            return insertedValue;
        }
    }

    // **** Impostazioni su potenza ****//
    public void onClick_layAntPlusChoicePower(View v) {
        // Avvio la connessione al dispositivo Ant Plus
        this.startAntPlusPowerSensor();
    }

    // **** Impostazioni su Tempo ****//

    // ** TextToSpeech frequency
    public void onClick_layTTSFrequency(View v) {
        // DialogFragment
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = (Fragment) fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Creo il nuovo dialog
        DialogFragment newFragment = new TTSFrequencyDialog();
        newFragment.show(ft, "dialog");
    }

    // Lists voice frequency labels for the stored units and saves the value at the same position
    // of R.array.frequency_values. It then marks the profile changed and updates the host label.
    public static class TTSFrequencyDialog extends DialogFragment {

        private ListView list;
        private TTSFrequencyDialog dialog;
        private int measureUnits;

        /**
         * Empty constructor required for DialogFragment
         */
        public TTSFrequencyDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Inizializzo il dialog
            dialog = this;

            // Units are read when the dialog opens and reused on click, so the label set matches
            // the list shown.
            measureUnits = PrefUtils.getInt(getActivity(), R.string.settings_profile_user_measure_units_key, 0);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.dialog_bluetooth_list, null);

            list = (ListView) layout.findViewById(R.id.dialogBluetooth_list);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, android.R.id.text1, StringUtils.getFrequencyOptions(getActivity(), measureUnits));
            // Assign adapter to ListView
            list.setAdapter(adapter);

            // Se seleziono un item salvo la scelta e faccio il dismiss
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> listParent, View itemView, int position, long itemId) {
                    //Segnalo che ho cambiato l'utente
                    PrefUtils.setBoolean(getActivity(), R.string.settings_profile_user_changed_key, true);

                    // Salvo il valore scelto
                    PrefUtils.setInt(getActivity(), R.string.voice_frequency_key, Integer.valueOf(getResources().getStringArray(R.array.frequency_values)[position]));

                    String[] values = StringUtils.getFrequencyOptions(getActivity(), dialog.measureUnits);

                    ((SettingsActivity) getActivity()).lblTTSFrequency.setText(values[position]);
                    dialog.dismiss();
                }
            });

            AlertDialog.Builder ttsFrequencyDialog = new AlertDialog.Builder(getActivity());
            ttsFrequencyDialog.setTitle(R.string.menu_voice_frequency);
            ttsFrequencyDialog.setNegativeButton(
                    getResources().getText(R.string.various_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            ttsFrequencyDialog.setView(layout);

            return ttsFrequencyDialog.create();
        }
    }

    // **** Impostazioni su Posizione ****//
    // ** Precisione del GPS
    public void onClick_layGpsAccuracy(View v) {
        // DialogFragment
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = (Fragment) fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Creo il nuovo dialog
        DialogFragment newFragment = new GpsAccuracyDialog();
        newFragment.show(ft, "dialog");
    }

    // Same pattern for GPS accuracy: labels for the stored units, values from
    // R.array.min_required_accuracy_values at the clicked position.
    public static class GpsAccuracyDialog extends DialogFragment {

        private ListView list;
        private int measureUnits;
        private GpsAccuracyDialog dialog;

        /**
         * Empty constructor required for DialogFragment
         */
        public GpsAccuracyDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Inizializzo il dialog
            dialog = this;

            measureUnits = PrefUtils.getInt(getActivity(), R.string.settings_profile_user_measure_units_key, 0);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.dialog_bluetooth_list, null);

            list = (ListView) layout.findViewById(R.id.dialogBluetooth_list);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, android.R.id.text1, StringUtils.getMinRequiredAccuracyOptions(getActivity(), measureUnits));
            // Assign adapter to ListView
            list.setAdapter(adapter);

            // Se seleziono un item salvo la scelta e faccio il dismiss
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> listParent, View itemView, int position, long itemId) {
                    // Unlike the frequency dialog, saving the accuracy doesn't raise the
                    // profile-changed flag.
                    PrefUtils.setInt(getActivity(), R.string.min_required_accuracy_key, Integer.valueOf(getResources().getStringArray(R.array.min_required_accuracy_values)[position]));

                    String[] values = StringUtils.getMinRequiredAccuracyOptions(getActivity(), dialog.measureUnits);

                    ((SettingsActivity) getActivity()).lblChosenGpsAccuracy.setText(values[position]);
                    dialog.dismiss();
                }
            });

            AlertDialog.Builder gpsAccuracyDialog = new AlertDialog.Builder(getActivity());
            gpsAccuracyDialog.setTitle(R.string.settings_recording_min_required_accuracy_title);
            gpsAccuracyDialog.setNegativeButton(
                    getResources().getText(R.string.various_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            gpsAccuracyDialog.setView(layout);

            return gpsAccuracyDialog.create();
        }
    }

    // ** Cambio password
    public void onClick_layChangePassword(View v) {
        // DialogFragment
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = (Fragment) fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Creo il nuovo dialog
        NewPasswordDialog newFragment = new NewPasswordDialog();
        // passData runs after show. If onCreateDialog runs before passData has set the context, it
        // falls back to getActivity(), which is this same activity here.
        newFragment.show(ft, "dialog");
        // Passo l'activity
        newFragment.passData(activity);

    }

    // Shows the stored username and saves a new password into preferences. passData supplies the
    // context; the host activity is used when it was not set.
    public static class NewPasswordDialog extends DialogFragment {

        private EditText txtUsername;
        private EditText txtPassword;
        private Context context;

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.dialog_change_password, null);
            if (context == null) {
                context = getActivity();
            }
            txtUsername = (EditText) layout.findViewById(R.id.dTime_txtCurrentUsername);
            // The username field is filled from preferences; only the password field is read back
            // on OK.
            txtUsername.setText(PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""));
            txtPassword = (EditText) layout.findViewById(R.id.dTime_txtNewPassword);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.settings_account_password_title);
            builder.setMessage(R.string.settings_dialog_account_password_summary)
                    .setPositiveButton(
                            getResources().getText(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The password is trimmed and saved only when non-empty; an
                                    // empty entry just closes the dialog.
                                    String newPassword = txtPassword.getText().toString().trim();
                                    if (!newPassword.isEmpty()) {
                                        PrefUtils.setString(context, R.string.settings_profile_account_password_key, newPassword);
                                    }

                                    dialog.dismiss();
                                }
                            });
            builder.setNegativeButton(
                    getResources().getText(R.string.various_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.setView(layout);

            return builder.create();
        }

        /**
         * Sets the context used for the preference read and write; when it isn't called,
         * onCreateDialog uses the host activity.
         */
        public void passData(Context context) {
            this.context = context;
        }
    }

    // ** NOTE **//
    public void onClick_layLicensing(View v) {
        showLicensingDialog();
    }

    // ** Tariffa **//
    public void onClick_layAccountInfo(View v) {
        // Apro l'activity per modificare la tariffa
        Intent intent = new Intent(activity, LevelChangesActivity.class);
        // Opens LevelChangesActivity with ShowInformations true and finishes this screen.
        intent.putExtra("ShowInformations", true);

        activity.startActivity(intent);
        activity.finish();

    }

    /**
     * Mostro il dialog con le note
     */
    public void showLicensingDialog() {
        // builder.show() returns the displayed dialog, so its standard message view can be found
        // afterwards. The plain message set first makes that view exist; it is then restyled to 14
        // sp in grayTitle and its text replaced by the HTML licence string.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.settings_licensing_dialog_title));
        builder.setMessage(getString(R.string.application_generic_content_descr));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        TextView textView = (TextView) builder.show().findViewById(android.R.id.message);
        textView.setTextSize(14);
        textView.setTextColor(getResources().getColor(R.color.grayTitle));
        textView.setText(Html.fromHtml(getString(R.string.external_licenses)));

    }
}
