/*
 * Runs the recording service's periodic task executor on Robolectric's main looper and checks the
 * announcement text builder. The first test supplies a counting task, sets a frequency of 30 and
 * advances the looper clock. It then checks that the runs stop after shutdown. The second test
 * builds metric and imperial announcements from one set of statistics.
 */
package ch.bribedex.sphcycling.service.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.service.TrainingRecordingService;
import ch.bribedex.sphcycling.stats.TrainingStatistics;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PeriodicTaskExecutorTest {

    @Test
    public void timeFrequencyRunsTheTaskEveryPeriodUntilShutdown() {
        PrefUtils.setLong(RuntimeEnvironment.getApplication(), R.string.recording_session_id_key, 7L);
        TrainingRecordingService service = Robolectric.buildService(TrainingRecordingService.class).create().get();
        final int[] runs = new int[1];
        PeriodicTaskExecutor executor = new PeriodicTaskExecutor(service, (context, units) -> new PeriodicTaskExecutor.PeriodicTask() {
            public void start() {
            }

            public void run(TrainingRecordingService s) {
                runs[0]++;
            }

            public void shutdown() {
            }
        });
        executor.setTaskFrequency(30);
        executor.restore();
        // Idling 95 s with a period of 30 fires the task at 30, 60 and 90 s, so there are three
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(95));
        assertEquals(3, runs[0]);

        executor.shutdown();
        // A further 60 s after shutdown, enough for two more runs, leaves the count at 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(3, runs[0]);
    }

    @Test
    public void announcementSaysDistanceTimeAndSpeedInTheChosenUnits() {
        Context context = RuntimeEnvironment.getApplication();
        TrainingStatistics stats = new TrainingStatistics();
        stats.setTotalDistance(12500);
        stats.setTotalTime(1800);
        stats.setMovingTime(1500);

        // Units 0: 12500 m reads as 12.50 kilometers and 1800 s of total time as 30 minutes. The
        // speed uses moving time, 12.5 km in 1500 s, which is 30.0 per hour.
        String metric = AnnouncementPeriodicTaskFactory.buildAnnouncement(context, 0, stats);
        assertTrue(metric, metric.contains("12.50 kilometers") && metric.contains("30 minutes")
                && metric.contains("30.0 kilometers per hour"));
        String imperial = AnnouncementPeriodicTaskFactory.buildAnnouncement(context, 1, stats);
        // Units 1: 12.5 km / 1.609344 is about 7.77 miles, and 30.0 / 1.609344 is about 18.6 miles
        // per hour.
        assertTrue(imperial, imperial.contains("7.77 miles") && imperial.contains("18.6 miles per hour"));
    }
}
