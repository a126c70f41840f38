/*
 * Starts the application process: installs a process-wide handler for uncaught exceptions, logs
 * the SDK level and device specs, and passes this application to SyncManager.from. On a crash the
 * handler writes the stack trace to a timestamped crash file, kills the app's secondary processes
 * and exits with status 1. The context field is filled in onCreate before the handler is
 * installed, because the crash path passes it to the file writer and the process killer.
 */
package ch.bribedex.sphcycling;

import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import ch.bribedex.sphcycling.service.data.SyncManager;
import ch.bribedex.sphcycling.util.DevelopmentTools;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Application entry point.
 */
public class TDTrainerApplication extends MultiDexApplication {

    private static final String TAG = "SPH." + TDTrainerApplication.class.getSimpleName();
    Context context;

    @Override
    public void onCreate() {
        // Call the parent
        super.onCreate();

        this.context = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable err) {
                manageUncaughtException(err);
            }
        });

        Log.d(TAG, "SPH running on Android SDK Ver. " + Build.VERSION.SDK_INT);
        Log.d(TAG, SystemUtils.getDeviceSpecs());
        Log.e("AAA", "INIT");
        SyncManager.from(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "Application terminated");
    }

    private void manageUncaughtException(Throwable err) {
        err.printStackTrace();

        // Printing into a byte stream turns the full stack trace into a string for the crash file.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        err.printStackTrace(ps);
        String stacktraceContent = baos.toString();

        // The debug timestamp is used in the file name and passed along with the log
        long debugTmsMillis = SystemUtils.getCurrentTimeMillis();

        String debugTmsStr = StringUtils.formatDateLinedTms(debugTmsMillis);

        // The file name embeds the formatted timestamp, and the content starts with a fixed sport
        // marker of 1.
        DevelopmentTools.writeLogToMicroSd(context, String.format("SPH_Crash_%s.txt", debugTmsStr), debugTmsMillis, "=== Sport: " + 1 + "=== " + stacktraceContent, true);

        SystemUtils.killAppSecondaryProcesses(context);

        System.runFinalization();
        System.exit(1);
    }
}
