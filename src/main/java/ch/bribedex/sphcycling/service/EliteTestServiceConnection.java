/*
 * Binds the Elite test service to a given Context and keeps a reference to the service instance
 * taken from its local binder. doStartAndBindService binds and sets a flag that
 * doUnbindAndStopService checks before unbinding, so a second unbind call does not reach
 * unbindService. The reference is set when the connection delivers the binder, and cleared either
 * by onServiceDisconnected or by the death recipient linked to that binder.
 */
package ch.bribedex.sphcycling.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import ch.bribedex.sphcycling.Log;

import java.util.List;

public class EliteTestServiceConnection {
    /**
     * Set right after bindService is called, whatever that call returns, and cleared on unbind.
     */
    private boolean serviceIsBound = false;

    private static final String TAG = "SPH." + EliteTestServiceConnection.class.getSimpleName();

    private EliteTestService service;
    private Context context;
    private EliteTestService.ServiceBinder binder;
    /**
     * Clears only the service reference; the binder field keeps its last value.
     */
    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() { // linkToDeath
        @Override
        public void binderDied() {
            Log.d(TAG, "Service died.");
            service = null;
        }
    };

    public EliteTestServiceConnection(Context aContext){
        context = aContext;

    }

    public void doStartAndBindService() {
        // BIND_AUTO_CREATE makes Android create the service if needed and keep it alive while this
        // binding exists.
        context.bindService(new Intent(context, EliteTestService.class), mConnection, Context.BIND_AUTO_CREATE);
        serviceIsBound = true;
    }

    public void doUnbindAndStopService() {
        if(serviceIsBound) context.unbindService(mConnection);
        serviceIsBound = false;
    }

    private boolean isSimulatorServiceRunning(Context aContext){
        boolean result = false;
        final ActivityManager activityManager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no practical limit on how many running services are returned.
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (final ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
            // Compares fully qualified class names, so only this exact service class matches.
            if (EliteTestService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                Log.i(TAG,"Elite test service already running...");
                result = true;
                break;
            }
        }
        return result;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder aBinder) {
            // The cast needs a local binder of this class, which holds only when the service runs
            // in the same process.
            binder = (EliteTestService.ServiceBinder) aBinder;
            try {
                aBinder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "Failed to bind a death recipient.");
            }
            service = binder.getService();
            Log.d(TAG, "Servizio connesso! (" + service + ")");
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
            Log.w(TAG, "Servizio disconnesso in modo inatteso!");
        }
    };
}
