package ch.bribedex.sphcycling.plans;

import static ch.bribedex.sphcycling.plans.Plans.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import ch.bribedex.sphcycling.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayDialogTest {

    private static void assertPayDialog(Activity next) {
        assertNull(next);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.dPay_layWeb).getVisibility());
        dialog().dismiss();
    }

    @Test
    public void belowLevelOneTheCalendarAndModelsShowThePayDialog() {
        Activity main = main(0);
        assertPayDialog(menu(main, R.id.menu_calendar));
        assertPayDialog(menu(main, R.id.menu_models));
        Activity types = tap(main, R.id.aTraining_btnTrainingList);
        assertPayDialog(tap(types, R.id.aTrainingType_layManualTraining));
        assertPayDialog(tap(types, R.id.aTrainingType_layAutomaticTraining));
    }
}
