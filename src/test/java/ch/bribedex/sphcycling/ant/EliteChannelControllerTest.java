/*
 * Opens an ANT channel through the controller, feeds it pages as if the trainer had sent them, and
 * checks both directions. One direction is the info objects passed to the callback; the other is
 * the page the controller writes back with the requested resistance. AntChannel.deliverBroadcast
 * pushes a page into the channel as a received broadcast.
 */
package ch.bribedex.sphcycling.ant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import ch.bribedex.sphcycling.Constants;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.PredefinedNetwork;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EliteChannelControllerTest {

    @Test
    public void trainerIsHeardAndGetsTheResistanceBack() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        AntChannel channel = new AntService(null).getChannelProvider().acquireChannel(context, PredefinedNetwork.PUBLIC);
        final List<EliteChannelInfo> infos = new ArrayList<EliteChannelInfo>();
        // Every info the controller produces is appended to infos, so index 0 belongs to the first
        // page heard.
        EliteChannelController controller = new EliteChannelController(context, channel, false, 7, infos::add);
        controller.openChannel();
        // The requested value, 200, differs from the value the trainer reports, 180, so the
        // asserts can tell which value went where.
        controller.setResistanceValue(200);

        // The trainer reports the resistance it applies, 180.
        AntChannel.deliverBroadcast(new byte[] {0x30, -1, -1, -1, -1, -1, -1, (byte) 180});
        assertEquals(180, infos.get(0).getResistance());
        // Hearing the first page also sends CHANNEL_OPENED_MSG as an app broadcast.
        assertEquals(Constants.CHANNEL_OPENED_MSG, shadowOf(context).getBroadcastIntents().get(0).getAction());
        // The page the trainer gets back: resistance page, value 200 in byte 7.
        assertEquals(0x30, channel.getBroadcastData()[0]);
        // Masking with 0xFF reads byte 7 as unsigned; as a signed byte, 200 is -56.
        assertEquals(200, channel.getBroadcastData()[7] & 0xFF);

        // Any other page carries no resistance.
        AntChannel.deliverBroadcast(new byte[] {0x10, 0, 0, 0, 0, 0, 0, (byte) 180});
        // Page 0x10 still yields an info, but its resistance is -1.
        assertEquals(-1, infos.get(1).getResistance());
        // Still one broadcast: the opened message is not sent again for the second page.
        assertEquals(1, shadowOf(context).getBroadcastIntents().size());
        controller.close();
    }
}
