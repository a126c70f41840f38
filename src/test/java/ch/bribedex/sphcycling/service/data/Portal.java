package ch.bribedex.sphcycling.service.data;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.util.PrefUtils;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.foxykeep.datadroid.service.RequestService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import portal.PortalServer;

/**
 * The portal replacement, started once on a free port with the app pointed at it, and the
 * SyncService driven the way Android would: one service gets every intent started to it, the
 * results come back on the main looper.
 */
public final class Portal {

    public static final PortalServer SERVER = start();

    private static PortalServer start() {
        try {
            // The build reserves the port and hands it to every test class as sphcycling.portal.
            String given = System.getProperty("sphcycling.portal");
            PortalServer server = new PortalServer(given == null ? 0 : java.net.URI.create(given).getPort());
            String base = "http://127.0.0.1:" + server.getPort();
            System.setProperty("sphcycling.portal", base);
            System.setProperty("sphcycling.maps", base);
            System.setProperty("forecastio.url", base + "/forecast");
            if (!EndPoints.REST_BASE_URI.equals(base)) {
                throw new IllegalStateException("EndPoints was read before the portal started");
            }
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs this install in with new credentials and registers them on the portal. */
    public static String register(Application app) {
        String username = "rider" + System.nanoTime() + "@example.org";
        signIn(app, username);
        run(app, RequestFactory.registrationRequest());
        return username;
    }

    public static void signIn(Application app, String username) {
        device(app);
        PrefUtils.setString(app, R.string.settings_profile_account_username_key, username);
        PrefUtils.setString(app, R.string.settings_profile_account_password_key, "secret");
    }

    public static void device(Application app) {
        // What a device has and Robolectric's lacks: an id, and /data/data/<package> as the app's directory.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        File root = new File(app.getCacheDir(), "root");
        File appDir = new File(root, "data/" + app.getPackageName());
        try {
            if (appDir.getParentFile().mkdirs()) {
                Files.createSymbolicLink(appDir.toPath(), app.getFilesDir().getParentFile().toPath());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", root);
    }

    /** Runs the request (and those it starts) to the end; its result, or null after an error. */
    public static Bundle run(Application app, Request request) {
        final Bundle[] result = new Bundle[1];
        SyncManager.from(app).execute(request, new RequestManager.RequestListener() {
            public void onRequestFinished(Request request, Bundle resultData) {
                result[0] = resultData;
            }

            public void onRequestConnectionError(Request request, int statusCode) {
            }

            public void onRequestDataError(Request request) {
            }

            public void onRequestCustomError(Request request, Bundle resultData) {
            }
        });
        drain(app);
        return result[0];
    }

    /**
     * Runs every request started so far, and those they start, to the end. Only the intents to
     * SyncService are taken: the other services' stay for the host to start.
     */
    public static void drain(Application app) {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        List<Request> started = new ArrayList<Request>();
        long deadline = System.currentTimeMillis() + 120000;
        int startId = 0;
        Set<String> syncService = Collections.singleton(SyncService.class.getName());
        List<Intent> intents = AppHost.takeStarted(syncService);
        while (System.currentTimeMillis() < deadline) {
            for (Intent intent : intents) {
                started.add((Request) intent.getParcelableExtra(RequestService.INTENT_EXTRA_REQUEST));
                service.onStartCommand(intent, 0, ++startId);
            }
            AppHost.idle();
            intents = AppHost.takeStarted(syncService);
            boolean busy = !intents.isEmpty();
            for (Request request : started) {
                busy |= SyncManager.from(app).isRequestInProgress(request);
            }
            if (!busy) {
                return;
            }
            Thread.yield();
        }
        throw new AssertionError("requests still running");
    }
}
