package ch.bribedex.sphcycling.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.LevelChangesActivity;
import ch.bribedex.sphcycling.activity.SettingsActivity;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    static final String HRM = "00:11:22:33:44:55";

    private Context app;

    @Before
    public void setUp() {
        app = AppHost.app();
        AppHost.chargedBattery();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** From the splash, a signed-in rider at the given level opens Settings from the main menu. */
    static SettingsActivity openSettings(int level) {
        PrefUtils.setString(AppHost.app(), R.string.settings_profile_account_username_key, "rider@example.org");
        PrefUtils.setInt(AppHost.app(), R.string.settings_profile_user_account_level_key, level);
        Activity splash = AppHost.launch();
        splash.findViewById(R.id.aSplash_EntranceLayout).performClick();
        Activity main = AppHost.follow(splash);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        return (SettingsActivity) AppHost.follow(main);
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.HEALTH_PULSE_RATE)));
        return device;
    }

    /** The running scans find the devices. */
    static void scan(SettingsActivity settings, BluetoothDevice... devices) {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            for (BluetoothDevice device : devices) {
                scan.onLeScan(device, -60, new byte[0]);
            }
        }
        AppHost.await(() -> ReflectionHelpers.<java.util.List<?>>getField(settings, "BLTLEList").size() == devices.length, 2000);
    }

    /** Taps a row and picks the first entry of the list dialog it opens. */
    static void pick(FragmentActivity screen, int row, int entries, String entry) {
        tap(screen, row);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.dialogBluetooth_list);
        assertEquals(entries, list.getCount());
        for (int i = 0; i < entries; i++) {
            if (entry.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        AppHost.idle();
    }

    static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AppHost.idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void pairAHeartRateSensorOverEachProtocolAndClearIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Collections.singleton(device(HRM, "Polar WearLink")));
        SettingsActivity settings = openSettings(0);

        // Classic Bluetooth: from the paired devices.
        pick(settings, R.id.aSettings_layHrmClassic, 1, "Polar WearLink");
        assertEquals("Polar WearLink", text(settings, R.id.aSettings_lblChosenSensorModel));
        assertEquals(1, PrefUtils.getInt(app, R.string.protocol_hrm_connection_key, 0));
        assertEquals(HRM, PrefUtils.getString(app, R.string.bluetooth_hrm_sensor_address_key, ""));

        // Bluetooth Smart: from the scan the screen started.
        scan(settings, device("C0:FF:EE:00:00:01", "H7"));
        pick(settings, R.id.aSettings_layHrmLE, 1, "H7");
        assertEquals("H7", text(settings, R.id.aSettings_lblChosenHrmLE));
        assertEquals("Not available", text(settings, R.id.aSettings_lblChosenSensorModel));
        assertEquals(2, PrefUtils.getInt(app, R.string.protocol_hrm_connection_key, 0));

        // ANT+: the plug-in finds the monitor.
        tap(settings, R.id.aSettings_layHrmAntPlus);
        assertEquals("Connected", text(settings, R.id.aSettings_lblChosenAntPlus));
        assertEquals(3, PrefUtils.getInt(app, R.string.protocol_hrm_connection_key, 0));
        assertTrue(PrefUtils.getInt(app, R.string.ant_plus_heart_sensor_number_key, 0) > 0);

        tap(settings, R.id.aSettings_imgClearHRM);
        assertEquals(0, PrefUtils.getInt(app, R.string.protocol_hrm_connection_key, 1));
        assertEquals("Not available", text(settings, R.id.aSettings_lblChosenAntPlus));
    }

    @Test
    public void pairCadenceAndPowerSensorsOverBluetoothSmartAndAntPlus() {
        SettingsActivity settings = openSettings(1);
        assertEquals(View.GONE, settings.findViewById(R.id.aSettings_layPowerSensorAntPlus).getVisibility());
        tap(settings, R.id.aSettings_layPowerMeterPay);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        settings.finish();

        settings = openSettings(2);
        assertEquals(View.GONE, settings.findViewById(R.id.aSettings_layPowerMeterPay).getVisibility());
        scan(settings, device("C0:FF:EE:00:00:02", "Wahoo CSC"), device("C0:FF:EE:00:00:03", "Stages"));

        pick(settings, R.id.aSettings_layCadenceSensorLE, 2, "Wahoo CSC");
        assertEquals("Wahoo CSC", text(settings, R.id.aSettings_lblChosenCadenceSensorLE));
        assertEquals(2, PrefUtils.getInt(app, R.string.protocol_cadence_connection_key, 0));
        tap(settings, R.id.aSettings_layCadenceSensorAntPlus);
        assertEquals("Connected", text(settings, R.id.aSettings_lblChosenCadenceSensorAntPlus));
        assertEquals(3, PrefUtils.getInt(app, R.string.protocol_cadence_connection_key, 0));

        pick(settings, R.id.aSettings_layPowerSensorLE, 2, "Stages");
        assertEquals("Stages", text(settings, R.id.aSettings_lblChosenPowerSensorLE));
        assertEquals("C0:FF:EE:00:00:03", PrefUtils.getString(app, R.string.bluetooth_le_power_sensor_address_key, ""));
        assertEquals(2, PrefUtils.getInt(app, R.string.protocol_power_connection_key, 0));
        tap(settings, R.id.aSettings_layPowerSensorAntPlus);
        assertEquals("Connected", text(settings, R.id.aSettings_lblChosenPowerSensorAntPlus));
        assertEquals(3, PrefUtils.getInt(app, R.string.protocol_power_connection_key, 0));
    }

    @Test
    public void eachSettingStoresAndShowsItsValue() {
        SettingsActivity settings = openSettings(2);
        SeekBar autoPause = (SeekBar) settings.findViewById(R.id.aSettings_seekAutoPause);
        shadowOf(autoPause).getOnSeekBarChangeListener().onProgressChanged(autoPause, 20, true);
        tap(settings, R.id.aSettings_rbtPower);
        tap(settings, R.id.aSettings_rbtPace);
        tap(settings, R.id.aSettings_cbSpeedChoice);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.aSettings_layWheelSize).getVisibility());
        // 900 mm is beyond a wheel: kept at 800 mm.
        tap(settings, R.id.aSettings_layWheelSize);
        AlertDialog wheel = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) wheel.findViewById(R.id.dWheelSize_txtWeelSize)).setText("900");
        wheel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        pick(settings, R.id.aSettings_layTTSFrequency, 8, "5 km");
        pick(settings, R.id.aSettings_layGpsAccuracy, 5, "50 m");
        tap(settings, R.id.aSettings_layChangePassword);
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("rider@example.org", ((EditText) password.findViewById(R.id.dTime_txtCurrentUsername)).getText().toString());
        ((EditText) password.findViewById(R.id.dTime_txtNewPassword)).setText("n3w-secret");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("n3w-secret", PrefUtils.getString(app, R.string.settings_profile_account_password_key, ""));
        tap(settings, R.id.aSettings_layLicensing);
        assertTrue(AppHost.visibleTexts(settings).toString(), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString().contains("Apache License"));
        settings.finish();

        // Opened again, the screen shows what was stored.
        settings = openSettings(2);
        assertEquals(0, ((SeekBar) settings.findViewById(R.id.aSettings_seekAutoPause)).getProgress());
        assertTrue(((RadioButton) settings.findViewById(R.id.aSettings_rbtPower)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.aSettings_rbtPace)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.aSettings_cbSpeedChoice)).isChecked());
        assertEquals("800mm", text(settings, R.id.aSettings_lblWheelSizeInserted));
        assertEquals(800 * Math.PI, PrefUtils.getFloat(app, R.string.wheel_size_key, 0), 0.01);
        assertEquals("5 km", text(settings, R.id.aSettings_lblChosenTTSFrequency));
        assertEquals(-5, PrefUtils.getInt(app, R.string.voice_frequency_key, 0));
        assertEquals("50 m", text(settings, R.id.aSettings_lblChosenGPSAccuracyFrequency));
        assertEquals(50, PrefUtils.getInt(app, R.string.min_required_accuracy_key, 0));
        assertEquals("Logged in as rider@example.org", text(settings, R.id.aSettings_lblCurrentAccount));
        tap(settings, R.id.aSettings_layAccountInfoContainer);
        assertEquals(LevelChangesActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
