/*
 * Feeds fixed byte packets to the Bluetooth sensor parsers and checks the numbers they produce.
 * The tests cover heart-rate and power decoding, CSC cadence and speed from two readings across
 * the 16-bit time rollover, the classic heart-rate stream parser, and the five-second expiry of a
 * classic heart rate in TDSensorManager. The csc helper builds each CSC packet from counts and
 * times.
 */
package ch.bribedex.sphcycling.service.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorParsingTest {

    /**
     * Prefix of the intent extras the cadence service writes; a channel name such as CADENCE1 is
     * appended to it.
     */
    private static final String EXTRA = "ch.bribedex.sphcycling.bluetooth.le.EXTRA_DATA_";

    @Test
    public void heartRateAndPowerMeasurements() {
        // With flag byte 0 the rate is the single byte after the flag.
        assertEquals(72, BluetoothLEServiceHRM.heartRate(new byte[] {0x00, 72}));
        // Flag bit 0: the rate takes two bytes, little endian.
        assertEquals(300, BluetoothLEServiceHRM.heartRate(new byte[] {0x01, 0x2C, 0x01}));
        // Power is signed: 0xFFEC is -20 W.
        assertEquals(-20, BluetoothLEServicePWR.power(new byte[] {0x00, 0x00, (byte) 0xEC, (byte) 0xFF}));
    }

    @Test
    public void cscCadenceAndSpeedComeFromTheChangeAcrossTheTimeRollover() {
        BluetoothLEServiceCadence service = new BluetoothLEServiceCadence();
        service.setWheelCircumference(2000);
        // A first reading has nothing to compare with, so it yields false.
        assertFalse(service.readMeasurement(csc(100, 0xFC00, 50, 0xFF00), new Intent()));
        // 5 wheel turns in 1024/1024 s, 1 crank turn in 768/1024 s, both times past 65535.
        Intent intent = new Intent();
        assertTrue(service.readMeasurement(csc(105, 0x0000, 51, 0x0200), intent));
        // Crank time goes from 0xFF00 to 0x0200, which is 256 up to the rollover plus 512, or 768;
        // one turn in 0.75 s is 80 per minute.
        assertEquals("80", intent.getStringExtra(EXTRA + "CADENCE1"));
        // Wheel: 5 turns × 2000 / 1000 over one second gives 10.0.
        assertEquals(10.0, Double.parseDouble(intent.getStringExtra(EXTRA + "SPEED1")), 1e-9);
        // No new event: nothing to send.
        assertFalse(service.readMeasurement(csc(105, 0x0000, 51, 0x0200), new Intent()));
    }

    @Test
    public void classicStreamSkipsBadHeadersAndKeepsAnUnfinishedPacket() {
        byte[] stream = {(byte) 0xFE, 7, 0, (byte) 0xFE, 8, (byte) 0xF7, 3, 0x10, 75, 0x03, (byte) 0xE8,
                (byte) 0xFE, 6, (byte) 0xF9, 4};
        List<Integer> heartRates = new ArrayList<Integer>();
        // The 15-byte stream must report 11 bytes taken and yield exactly one heart rate, 75,
        // leaving the last 4 bytes for later.
        assertEquals(11, BluetoothConnectionManager.parse(stream, stream.length, heartRates));
        assertEquals(Arrays.asList(75), heartRates);
    }

    @Test
    public void aClassicHeartRateOlderThanFiveSecondsNoLongerCounts() {
        TDSensorManager monitor = new TDSensorManager(RuntimeEnvironment.getApplication());
        monitor.onHeartRate(72);
        assertTrue(monitor.isSensorDataSetValid());
        // Sleeps just past the five-second limit.
        SystemClock.sleep(5001);
        assertFalse(monitor.isSensorDataSetValid());
    }

    /**
     * Flags 0x03 mark wheel and crank data as present; the wheel count takes 4 bytes and each
     * other field 2, all least significant byte first.
     */
    private static byte[] csc(long wheel, int wheelTime, int crank, int crankTime) {
        return new byte[] {0x03, (byte) wheel, (byte) (wheel >> 8), (byte) (wheel >> 16), (byte) (wheel >> 24),
                (byte) wheelTime, (byte) (wheelTime >> 8), (byte) crank, (byte) (crank >> 8),
                (byte) crankTime, (byte) (crankTime >> 8)};
    }
}
