package ch.bribedex.sphcycling.recording;

import static ch.bribedex.sphcycling.recording.Ride.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingScreenTest {

    @Test
    public void recordAFreeRide() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        rider();
        MainActivity main = openMain();
        long id = start(main);
        assertTrue(main.isRecording);
        ride(id, 2);
        await(() -> !"0".equals(text(main, R.id.aMain_lblSpeedNow)), 3000);
        System.out.println(AppHost.visibleTexts(main));
        unlock(main);
        tap(main, R.id.activity_main_btnStopLeft);
        tap(main, R.id.activity_main_btnRecStop);
        await(() -> main.isFinishing(), 3000);
        Intent report = shadowOf(main).getNextStartedActivity();
        System.out.println(report);
        System.out.println("samples " + session(id).getSamplesCount());
        System.out.println(AppHost.visibleTexts(AppHost.start(report)));
    }
}
