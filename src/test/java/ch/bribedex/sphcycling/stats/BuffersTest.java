/*
 * Checks two statistics helpers through their public calls: a fixed-size rolling buffer of
 * doubles, and a running minimum/maximum tracker. Each is filled with known values and read back
 * before and after reset.
 */
package ch.bribedex.sphcycling.stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuffersTest {

    @Test
    public void doubleBufferAveragesOnlyWhatItHolds() {
        DoubleBuffer b = new DoubleBuffer(3);
        // An empty buffer reports 0 for both the average and the last value, not NaN.
        assertEquals(0, b.getAverage(), 0);
        assertEquals(0, b.getLast(), 0);
        b.setNext(10);
        b.setNext(11);
        assertEquals(10.5, b.getAdvancedAverage(), 1e-9); // under three entries: plain mean
        b.setNext(50);
        assertEquals(11, b.getAdvancedAverage(), 1e-9); // the spike and the lowest are left out
        b.setNext(12); // overwrites 10
        assertEquals(12, b.getLast(), 0);
        // Holds 11, 50, 12: variance over n is the mean of squares less the squared mean.
        assertArrayEquals(new double[] { 73 / 3.0, 2765 / 3.0 - 73 * 73 / 9.0 }, b.getAverageAndVariance(), 1e-9);
        b.reset();
        // After reset the buffer holds nothing again, so both results fall back to 0.
        assertArrayEquals(new double[] { 0, 0 }, b.getAverageAndVariance(), 0);
    }

    @Test
    public void extremityMonitorStartsEmpty() {
        ExtremityMonitor m = new ExtremityMonitor();
        assertFalse(m.hasData());
        // Before any update the minimum is +infinity, so the first value always replaces it.
        assertEquals(Double.POSITIVE_INFINITY, m.getMin(), 0);
        m.update(-3);
        assertTrue(m.hasData());
        assertEquals(-3, m.getMin(), 0);
        assertEquals(-3, m.getMax(), 0);
        m.update(5);
        assertEquals(5, m.getMax(), 0);
        m.reset();
        // Setting the bounds back to the infinite start values counts as no data, even though set
        // was called.
        m.set(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
        assertFalse(m.hasData());
    }
}
