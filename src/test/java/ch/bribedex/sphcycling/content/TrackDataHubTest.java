/*
 * Checks that a listener registered for the sessions table hears the loaded session row when the
 * hub starts and again after the row is renamed, and hears nothing once it is unregistered. The
 * listener is a dynamic proxy: it records the session names passed to onSessionUpdated and answers
 * every other call with a neutral value. Idling the main looper lets queued notifications arrive
 * before the next step.
 */
package ch.bribedex.sphcycling.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackDataHubTest {

    @Test
    public void listenerFollowsTheLoadedSessionRow() {
        TDTrainerProviderUtils utils = TDTrainerProviderUtils.Factory.get(RuntimeEnvironment.getApplication());
        Session session = new Session();
        session.setSessionName("Ride");
        // The id from the insert Uri is put back on the session, so updateSession later targets
        // the same row.
        session.setId(Long.parseLong(utils.insertSession(session).getLastPathSegment()));

        final List<String> heard = new ArrayList<String>();
        TrackDataListener listener = (TrackDataListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { TrackDataListener.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "onSessionUpdated":
                        heard.add(((Session) args[0]).getSessionName());
                        return null;
                    // hashCode and equals go by identity, so the hub can keep this proxy and find
                    // it again when it is unregistered.
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        // Other listener methods return false when their type is boolean, and null
                        // otherwise.
                        return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        TrackDataHub hub = TrackDataHub.newInstance(RuntimeEnvironment.getApplication());
        hub.registerTrackDataListener(listener, EnumSet.of(TrackDataType.SESSIONS_TABLE));
        // The session is loaded before start, and start delivers the first name, "Ride".
        hub.loadSession(session.getId());
        hub.start();

        session.setSessionName("Ride, 10 km");
        utils.updateSession(session);
        shadowOf(Looper.getMainLooper()).idle();

        hub.unregisterTrackDataListener(listener);
        // This update comes after unregistering, so the expected list holds only two names.
        utils.updateSession(session);
        shadowOf(Looper.getMainLooper()).idle();
        hub.stop();

        assertEquals(List.of("Ride", "Ride, 10 km"), heard);
    }
}
