/*
 * Runs under Robolectric so that ChartValueSeries can load its string and color resources, and
 * checks how its axis step and lowest marker follow the values seen so far.
 */
package ch.bribedex.sphcycling.views;

import static org.junit.Assert.assertEquals;

import ch.bribedex.sphcycling.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartValueSeriesTest {

    @Test
    public void axisTakesTheSmallestStepThatCoversTheValues() {
        // The steps to choose from are 25, 50, 75 and 100; 0 and Integer.MAX_VALUE are passed as
        // the two bounds.
        ChartValueSeries series = new ChartValueSeries(RuntimeEnvironment.getApplication(), 0, Integer.MAX_VALUE,
                new int[] { 25, 50, 75, 100 }, R.string.chart_heart_rate, R.string.chart_heart_rate,
                R.color.heart_rate_fill, R.color.heart_rate_border);
        series.update(95);
        series.update(182);
        // The axis is recomputed here from every value given so far (95 and 182).
        series.updateDimension();
        // 75 + 5 * 25 = 200 reaches 182
        assertEquals(25, series.getInterval());
        // The lowest value 95 rounds down to 75, the largest multiple of 25 not above it.
        assertEquals(75, series.getMinMarkerValue());

        series.update(12);
        series.updateDimension();
        // from 0, 5 * 25 = 125 falls short of 182: 5 * 50 = 250 does not
        assertEquals(50, series.getInterval());
        // The lowest value is now 12, which rounds down to 0 on the 50 step.
        assertEquals(0, series.getMinMarkerValue());
    }
}
