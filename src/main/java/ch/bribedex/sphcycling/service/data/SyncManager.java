package ch.bribedex.sphcycling.service.data;

import android.content.Context;

import com.foxykeep.datadroid.requestmanager.RequestManager;

/**
 * The application's request manager: every request built by RequestFactory runs in SyncService.
 * One instance serves the whole application.
 */
public final class SyncManager extends RequestManager {

    private static SyncManager sInstance;
    private static Context sApplicationContext;

    private SyncManager(Context context) {
        super(context, SyncService.class);
    }

    public static synchronized SyncManager from(Context context) {
        // A new application (as under a test runner) gets its own manager.
        if (sInstance == null || sApplicationContext != context.getApplicationContext()) {
            sApplicationContext = context.getApplicationContext();
            sInstance = new SyncManager(context);
        }
        return sInstance;
    }
}
