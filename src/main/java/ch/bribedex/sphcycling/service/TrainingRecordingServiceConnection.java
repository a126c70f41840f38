/*
 * Manages the binding to the training recording service for one Context and reports each change of
 * the held service reference through an optional callback. startAndBind starts the service before
 * binding, while bindIfStarted binds only when a helper reports that the service is already
 * running. Both do nothing while a reference is held. The reference is set in onServiceConnected
 * and cleared by unbind, an unexpected disconnect, the death recipient or a liveness check in
 * getServiceIfBound. Every one of these goes through setTrainingRecordingService, so the callback
 * runs on every set or clear.
 */
package ch.bribedex.sphcycling.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.util.TrainingRecordingServiceConnectionUtils;

public class TrainingRecordingServiceConnection {
    private static final String TAG = "SPH." + TrainingRecordingServiceConnection.class.getSimpleName();

    private final Context context;
    /**
     * May be null. It runs after each assignment, including clearing a reference that was already
     * null.
     */
    private final Runnable callback;
    private TrainingRecordingService.ServiceBinder binder;
    private TrainingRecordingService trainingRecordingService;

    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() { // linkToDeath
        @Override
        public void binderDied() {
            Log.d(TAG, "Service died.");
            setTrainingRecordingService(null);
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder aBinder) {
            binder = (TrainingRecordingService.ServiceBinder) aBinder;
            Log.e(TAG, "Connected to the service.");
            try {
                aBinder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "Failed to bind a death recipient.");
            }
            setTrainingRecordingService(binder.getService());
        }

        /* Called when the connection with the service disconnects unexpectedly */
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "Disconnected from the service.");
            setTrainingRecordingService(null);
        }
    };

    public TrainingRecordingServiceConnection(Context context, Runnable callback) {
        this.context = context;
        this.callback = callback;
    }

    public void startAndBind() {
        // Start the service if it isn't running yet, then bind it
        bindService(true);
    }

    public void bindIfStarted() {
        // Don't start the service if it isn't started yet. Only bind if it was started.
        bindService(false);
    }

    public void unbindAndStop() {
        unbind();
        // Unbinding first removes the binding, so stopService on its own ends the service that
        // startService began.
        context.stopService(new Intent(context, TrainingRecordingService.class));
    }

    public void unbind() {
        try {
            // Android throws IllegalArgumentException when this connection is not registered.
            // Ignoring it lets unbind still clear the reference and run the callback when nothing
            // was bound.
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException ignored) {
        }
        setTrainingRecordingService(null);
    }

    public TrainingRecordingService getServiceIfBound() {
        // Catches a dead binder before binderDied arrives. The binder field is never reset, so
        // while it stays dead each call clears again and runs the callback.
        if (binder != null && !binder.isBinderAlive())
            setTrainingRecordingService(null);
        return trainingRecordingService;
    }

    private void bindService(boolean start) {
        if (trainingRecordingService == null &&
                (start || TrainingRecordingServiceConnectionUtils.isRecordingServiceRunning(context))) {
            if (start) {
                Log.i(TAG, "Starting the service.");
                context.startService(new Intent(context, TrainingRecordingService.class));
            }
            Log.i(TAG, "Binding the service.");
            // Without BIND_AUTO_CREATE the binding does not create the service; it connects only
            // once the service has been started, which is why the start path calls startService
            // first.
            int flags = 0;
            context.bindService(new Intent(context, TrainingRecordingService.class), serviceConnection, flags);
        }
    }

    private void setTrainingRecordingService(TrainingRecordingService trainingRecordingService) {
        this.trainingRecordingService = trainingRecordingService;
        if (callback != null)
            callback.run();
    }
}
