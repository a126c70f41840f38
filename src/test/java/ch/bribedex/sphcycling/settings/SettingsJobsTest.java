/*
 * Robolectric tests that drive the Settings screen the way a rider uses it, reaching it from the
 * splash and main menu and then checking the stored preferences and the labels shown. The helpers
 * share the `settings` field: `openSettings` must run before `scan`, `pick`, `tap`, `text` or
 * `checked`, and calling it again opens a new screen that reads back what was stored. Sensors come
 * from a shadowed Bluetooth adapter, shadowed GATT callbacks and static ANT+ plug-in hooks. The
 * recording tests then follow readings from those sensors into the live summary and into the
 * stored session samples.
 */
package ch.bribedex.sphcycling.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainActivity;
import ch.bribedex.sphcycling.activity.SettingsActivity;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.recording.Ride;
import ch.bribedex.sphcycling.service.sensor.SensorManagerFactory;
import ch.bribedex.sphcycling.util.PrefUtils;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Address of the one bonded classic device that `setUp` registers; the recording test later
     * opens a socket to it again to feed heart-rate bytes.
     */
    static final String HRM = "00:11:22:33:44:55";
    /**
     * Address shared by the Bluetooth Smart cadence sensor in several tests; the recording test
     * looks up its GATT connection by this address.
     */
    static final String CSC = "C0:FF:EE:00:00:02";

    /**
     * Robolectric's shadowed default adapter; every helper and test goes through this one
     * instance, so bonded devices and scan callbacks set here are what the app sees.
     */
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    SettingsActivity settings;

    /** The host's paired monitor: its insecure RFCOMM socket is the one the host feeds. */
    @Implements(BluetoothDevice.class)
    public static class PairedDevice extends ShadowBluetoothDevice {
        /**
         * Forwards the insecure-socket request to the secure variant so that a connection the app
         * opens reaches the shadowed socket path the recording test writes into.
         */
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    /**
     * Runs before every test: the battery is charged, BLE is declared available and the adapter is
     * on, with one bonded device named so the classic heart-rate list has an entry.
     */
    @Before
    public void setUp() {
        AppHost.chargedBattery();
        shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device(HRM, "Polar WearLink")));
    }

    /** From the splash, a signed-in rider at the given level opens Settings from the main menu. */
    void openSettings(int level) {
        PrefUtils.setString(AppHost.app(), R.string.settings_profile_account_username_key, "rider@example.org");
        PrefUtils.setInt(AppHost.app(), R.string.settings_profile_user_account_level_key, level);
        Activity splash = AppHost.launch();
        splash.findViewById(R.id.aSplash_EntranceLayout).performClick();
        Activity main = AppHost.follow(splash);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        settings = (SettingsActivity) AppHost.follow(main);
    }

    /**
     * Every device built here, cadence and power ones included, gets the heart-rate device class;
     * `BluetoothClass` is built through its int constructor by reflection.
     */
    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // `BluetoothClass` is built through its int constructor by reflection.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.HEALTH_PULSE_RATE)));
        return device;
    }

    /** The running scans find the devices. */
    void scan(BluetoothDevice... devices) {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            for (BluetoothDevice device : devices) {
                scan.onLeScan(device, -60, new byte[0]);
            }
        }
        // Scan results arrive asynchronously, so this waits up to 2000 ms until the activity's
        // private device list holds exactly as many entries as devices passed in.
        AppHost.await(() -> ReflectionHelpers.<List<?>>getField(settings, "BLTLEList").size() == devices.length, 2000);
    }

    /** Taps a row and picks an entry of the list dialog it opens. */
    void pick(int row, String entry) {
        tap(row);
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.dialogBluetooth_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        AppHost.idle();
    }

    void tap(int id) {
        settings.findViewById(id).performClick();
        AppHost.idle();
    }

    /** Types into the field of the latest dialog and presses OK. */
    AlertDialog type(int field, String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return dialog;
    }

    String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    boolean checked(int id) {
        return ((CompoundButton) settings.findViewById(id)).isChecked();
    }

    /**
     * The default of -9 tells an unset key apart from a stored 0, which means no protocol chosen.
     */
    static int pref(int key) {
        return PrefUtils.getInt(AppHost.app(), key, -9);
    }

    /**
     * The stored protocol key records the last transport chosen: 1 for classic, 2 for Bluetooth
     * Smart, 3 for ANT+, and 0 after clearing.
     */
    @Test
    public void pairAHeartRateSensorOverEachProtocolAndClearIt() {
        openSettings(0);
        pick(R.id.aSettings_layHrmClassic, "Polar WearLink");
        assertEquals("Polar WearLink", text(R.id.aSettings_lblChosenSensorModel));
        assertEquals(1, pref(R.string.protocol_hrm_connection_key));

        scan(device("C0:FF:EE:00:00:01", "H7"));
        pick(R.id.aSettings_layHrmLE, "H7");
        assertEquals("H7", text(R.id.aSettings_lblChosenHrmLE));
        assertEquals(2, pref(R.string.protocol_hrm_connection_key));

        tap(R.id.aSettings_layHrmAntPlus);
        assertEquals("Connected", text(R.id.aSettings_lblChosenAntPlus));
        assertEquals(3, pref(R.string.protocol_hrm_connection_key));
        // The ANT+ hook is expected to report device number 1.
        assertEquals(1, pref(R.string.ant_plus_heart_sensor_number_key));

        tap(R.id.aSettings_imgClearHRM);
        assertEquals(0, pref(R.string.protocol_hrm_connection_key));
        assertEquals("Not available", text(R.id.aSettings_lblChosenAntPlus));
    }

    /**
     * At level 1 the ANT+ power row is hidden and the pay row opens a dialog; at level 2 the pay
     * row is gone and every cadence and power transport can be paired.
     */
    @Test
    public void pairCadenceAndPowerSensorsOverBluetoothSmartAndAntPlus() {
        openSettings(1);
        assertEquals(View.GONE, settings.findViewById(R.id.aSettings_layPowerSensorAntPlus).getVisibility());
        tap(R.id.aSettings_layPowerMeterPay);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        openSettings(2);
        assertEquals(View.GONE, settings.findViewById(R.id.aSettings_layPowerMeterPay).getVisibility());
        scan(device(CSC, "Wahoo CSC"), device("C0:FF:EE:00:00:03", "Stages"));
        pick(R.id.aSettings_layCadenceSensorLE, "Wahoo CSC");
        assertEquals("Wahoo CSC", text(R.id.aSettings_lblChosenCadenceSensorLE));
        assertEquals(2, pref(R.string.protocol_cadence_connection_key));
        tap(R.id.aSettings_layCadenceSensorAntPlus);
        assertEquals("Connected", text(R.id.aSettings_lblChosenCadenceSensorAntPlus));
        assertEquals(3, pref(R.string.protocol_cadence_connection_key));

        pick(R.id.aSettings_layPowerSensorLE, "Stages");
        assertEquals("Stages", text(R.id.aSettings_lblChosenPowerSensorLE));
        assertEquals(2, pref(R.string.protocol_power_connection_key));
        tap(R.id.aSettings_layPowerSensorAntPlus);
        assertEquals("Connected", text(R.id.aSettings_lblChosenPowerSensorAntPlus));
        assertEquals(3, pref(R.string.protocol_power_connection_key));
    }

    @Test
    @Config(shadows = PairedDevice.class)
    public void whileRecordingThePairedSensorsReachTheLiveDisplayAndTheSamples() throws IOException {
        // `Ride.rider()` and the sensor manager release prepare recording on a clean sensor state.
        Ride.rider();
        SensorManagerFactory.releaseSystemSensorManager(); // as in a new process, whatever earlier tests left
        // Heart rate over classic Bluetooth, cadence and speed over Bluetooth Smart, power over ANT+.
        openSettings(2);
        pick(R.id.aSettings_layHrmClassic, "Polar WearLink");
        scan(device(CSC, "Wahoo CSC"));
        pick(R.id.aSettings_layCadenceSensorLE, "Wahoo CSC");
        tap(R.id.aSettings_layPowerSensorAntPlus);
        tap(R.id.aSettings_cbSpeedChoice);
        tap(R.id.aSettings_rbtPower);
        // Leaving Settings with Back stores the choices; the recording is then started from the
        // main screen so the sensors configured above are the ones connected.
        settings.onBackPressed();
        MainActivity main = (MainActivity) Ride.next(settings);
        long sessionId = Ride.start(main);
        Ride.tap(main, R.id.aTraining_btnSummary);
        // The first sensor round finds the power meter connected, with no reading yet.
        Ride.await(() -> pref(R.string.recording_signal_power_key) == 1, 12000);

        // 150 bpm; 5 wheel turns of 2104 mm and 1.5 crank turns in a second; 250 W.
        BluetoothSocket socket = adapter.getRemoteDevice(HRM).createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The bytes go into the shadowed socket's input stream, where the app's classic reader
        // picks them up.
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {(byte) 0xFE, 6, (byte) 0xF9, 1, 0, (byte) 150});
        // The app's connection attempt left a GATT object on the shadowed device; the test adds a
        // notifying characteristic and reports the connection itself.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(CSC)).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic csc = new BluetoothGattCharacteristic(
                UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(csc);
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Two notifications built with i = 0 and i = 1; only the fields scaled by i differ, and
        // the rates come from that difference over one second.
        for (int i = 0; i < 2; i++) {
            csc.setValue(new byte[] {3, (byte) (5 * i), 0, 0, 0, 0, (byte) (4 * i), (byte) (3 * i), 0, 0, (byte) (8 * i)});
            callback.onCharacteristicChanged(gatt, csc);
        }
        AntPlusBikePowerPcc.deliverPower(new BigDecimal(250));

        // The summary shows the readings as they come, the sample takes them with the next fix.
        Ride.await(() -> Ride.text(main, R.id.frgRealTimeSummary_lblHeartRate).equals("150 bpm")
                && Ride.text(main, R.id.frgRealTimeSummary_lblPace).equals("90 rpm"), 12000);
        // The 10.52 m/s comes from 5 turns of 2104 mm, i.e. 10.52 m in one second; as km/h that is
        // 37.87, shown as "38.0". The 90 rpm is 1.5 crank turns per second times 60.
        Ride.ride(sessionId, 1);
        TDTrainerLocation sample = (TDTrainerLocation) TDTrainerProviderUtils.Factory.get(AppHost.app())
                .getLastValidSessionSample(sessionId);
        assertEquals(150, sample.getHeartrate());
        assertEquals(90, sample.getCadence());
        // The power meter's rounds so far: 0 W, then 250 W; speed from the cadence sensor, not the fixes' 8 m/s.
        assertEquals(125, sample.getPower(), 0.01);
        assertEquals(10.52, sample.getSpeed(), 0.05);
        Ride.await(() -> Ride.text(main, R.id.frgRealTimeSummary_lblSpeed).equals("38.0"), 2000);
        // The tachimeter refreshes with the next stored sample, showing what came with the fix before it.
        Ride.pass(3100);
        AppHost.gpsFix(46.0003, 8.95, 274, 8f);
        Ride.await(() -> Ride.text(main, R.id.aMain_lblSpeedNow).equals("38")
                && Ride.text(main, R.id.aMain_lblPowerHeartNow).equals("125"), 3000);
        // Stops the app's background work so it cannot reach the next test.
        AppHost.kill();
    }

    @Test
    public void aPairedDeviceWithoutANameIsLeftOutOfTheHeartRateMonitors() {
        // A bonded device whose name is null stands next to the named one; the assertions check
        // that the stored address is the named device's.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(CSC, null), device(HRM, "Polar WearLink"))));
        openSettings(0);
        pick(R.id.aSettings_layHrmClassic, "Polar WearLink");
        assertEquals("Polar WearLink", text(R.id.aSettings_lblChosenSensorModel));
        assertEquals(HRM, PrefUtils.getString(settings, R.string.bluetooth_hrm_sensor_address_key, ""));
    }

    @Test
    public void anAntPlusHeartRateMonitorLostTwiceInARowLeavesTheRideRecording() {
        Ride.rider();
        SensorManagerFactory.releaseSystemSensorManager();
        openSettings(0);
        tap(R.id.aSettings_layHrmAntPlus);
        settings.onBackPressed();
        MainActivity main = (MainActivity) Ride.next(settings);
        long sessionId = Ride.start(main);
        Ride.tap(main, R.id.aTraining_btnSummary);
        Ride.await(() -> pref(R.string.recording_signal_cardio_key) == 1, 12000);
        AntPluginPcc.deliverDeviceState(DeviceState.DEAD);
        AntPluginPcc.deliverDeviceState(DeviceState.DEAD);
        // The monitor is found again: its readings reach the summary and the next sample.
        Ride.await(() -> {
            AntPlusHeartRatePcc.deliverHeartRate(150);
            return !Ride.text(main, R.id.frgRealTimeSummary_lblHeartRate).equals("0 bpm");
        }, 12000);
        Ride.ride(sessionId, 1);
        assertTrue(((TDTrainerLocation) TDTrainerProviderUtils.Factory.get(AppHost.app())
                .getLastValidSessionSample(sessionId)).getHeartrate() > 0);
        AppHost.kill();
    }

    @Test
    public void eachSettingStoresAndShowsItsValue() {
        openSettings(2);
        SeekBar autoPause = (SeekBar) settings.findViewById(R.id.aSettings_seekAutoPause);
        // The listener is called directly, because a Robolectric seek bar does not move on its
        // own.
        shadowOf(autoPause).getOnSeekBarChangeListener().onProgressChanged(autoPause, 20, true);
        tap(R.id.aSettings_rbtPower);
        tap(R.id.aSettings_rbtPace);
        tap(R.id.aSettings_cbSpeedChoice);
        tap(R.id.aSettings_layWheelSize);
        // 900 mm is above the accepted range and is stored as 800 mm; the preference keeps the
        // circumference, 800 × π ≈ 2513.27.
        type(R.id.dWheelSize_txtWeelSize, "900"); // beyond a wheel: 800 mm
        pick(R.id.aSettings_layTTSFrequency, "5 km");
        pick(R.id.aSettings_layGpsAccuracy, "50 m");
        tap(R.id.aSettings_layChangePassword);
        AlertDialog password = type(R.id.dTime_txtNewPassword, "n3w-secret");
        assertEquals("rider@example.org", ((EditText) password.findViewById(R.id.dTime_txtCurrentUsername)).getText().toString());
        assertEquals("n3w-secret", PrefUtils.getString(settings, R.string.settings_profile_account_password_key, ""));
        tap(R.id.aSettings_layLicensing);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()
                .toString().contains("Apache License"));

        // Opening again rebuilds the screen from stored values, so each assertion below checks
        // persistence, not just the widget state left from the first pass.
        openSettings(2);
        assertEquals(0, ((SeekBar) settings.findViewById(R.id.aSettings_seekAutoPause)).getProgress());
        assertTrue(checked(R.id.aSettings_rbtPower) && checked(R.id.aSettings_rbtPace) && checked(R.id.aSettings_cbSpeedChoice));
        assertEquals("800mm", text(R.id.aSettings_lblWheelSizeInserted));
        assertEquals(800 * Math.PI, PrefUtils.getFloat(settings, R.string.wheel_size_key, 0), 0.01);
        assertEquals("5 km", text(R.id.aSettings_lblChosenTTSFrequency));
        assertEquals("50 m", text(R.id.aSettings_lblChosenGPSAccuracyFrequency));
        assertEquals("Logged in as rider@example.org", text(R.id.aSettings_lblCurrentAccount));
        tap(R.id.aSettings_layAccountInfoContainer);
        // The account row at level 2 opens a screen that shows "Pro".
        assertTrue(AppHost.visibleTexts(AppHost.follow(settings)).contains("Pro"));
    }

    @Test
    public void belowLevelTwoAPairedPowerMeterIsForgottenAndTheDialShowsHeartRate() {
        PrefUtils.setInt(AppHost.app(), R.string.protocol_power_connection_key, 3);
        PrefUtils.setBoolean(AppHost.app(), R.string.settings_show_heart_in_tachimeter_key, false);
        openSettings(1);
        assertEquals(0, pref(R.string.protocol_power_connection_key));
        assertTrue(checked(R.id.aSettings_rbtHeart) && !settings.findViewById(R.id.aSettings_rbtPower).isEnabled());
    }

    @Test
    public void aSensorPairedForOneRoleIsNotPickedForAnother() {
        openSettings(2);
        scan(device(CSC, "Wahoo CSC"));
        pick(R.id.aSettings_layCadenceSensorLE, "Wahoo CSC");
        pick(R.id.aSettings_layPowerSensorLE, "Wahoo CSC");
        assertEquals("Not available", text(R.id.aSettings_lblChosenPowerSensorLE));
        assertTrue(((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().isShowing());
    }

    @Test
    public void aWheelSizeInInchesIsTurnedIntoMillimetresWithinTheLimits() {
        PrefUtils.setInt(AppHost.app(), R.string.settings_profile_user_measure_units_key, 1);
        openSettings(0);
        tap(R.id.aSettings_cbSpeedChoice);
        tap(R.id.aSettings_layWheelSize);
        type(R.id.dWheelSize_txtWeelSize, "10"); // 254 mm, raised to 400 mm
        assertEquals(400 * Math.PI, PrefUtils.getFloat(settings, R.string.wheel_size_key, 0), 0.01);
        assertEquals("16 in", text(R.id.aSettings_lblWheelSizeInserted));
    }

    @Test
    public void withoutTheAntPluginsTheSupportDialogOffersThem() {
        openSettings(0);
        // The plug-in flag is static, so `finally` restores it even if the tap throws; otherwise
        // later tests would see ANT+ as missing.
        AntPluginPcc.setPluginsInstalled(false);
        try {
            tap(R.id.aSettings_layHrmAntPlus);
        } finally {
            AntPluginPcc.setPluginsInstalled(true);
        }
        assertEquals("Not available", text(R.id.aSettings_lblChosenAntPlus));
        assertEquals("ANT+ plug-ins missing", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }
}
