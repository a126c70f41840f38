package ch.bribedex.sphcycling;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void caloriesFollowTheSubscriptionLevel() {
        // Level 2 and above: from the power over the time.
        assertEquals(200 * 4 * 60000 / 1000 / 4.186, Model.computeCalories(200, 60000, 70, 10000, 2), 1e-9);
        // Below level 2: from the distance and the weight alone.
        assertEquals(630, Model.computeCalories(200, 60000, 70, 10000, 1), 1e-9);
    }

    @Test
    public void powerIsZeroBelowLevelTwoAndNeverNegative() {
        assertEquals(0, Model.computePower(10, 0, 0, 80, 0.3, 0.004, 90, 1));
        // Flat, no wind: aero 0.3*10^3 = 300 W, rolling 9.8*80*0.004*10 = 31.36 W, over 0.95.
        assertEquals(Math.round((300 + 31.36) / 0.95), Model.computePower(10, 0, 0, 80, 0.3, 0.004, 90, 2));
        // A steep descent gives 0, not a negative power.
        assertEquals(0, Model.computePower(10, 0, -0.2, 80, 0.3, 0.004, 90, 2));
    }
}
