// Stand-in for DataDroid's RequestService (the library is served by no registry): each started
// Intent carries a Request and a ResultReceiver; the request's Operation runs on a pool of
// getMaximumNumberOfThreads() threads and its result Bundle, or the error it threw, goes back
// through the receiver (which delivers on the main thread). The service stops itself when idle.
package com.foxykeep.datadroid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class RequestService extends Service {

    public interface Operation {
        Bundle execute(Context context, Request request) throws ConnectionException, DataException,
                CustomRequestException;
    }

    public static final String INTENT_EXTRA_RECEIVER = "com.foxykeep.datadroid.extra.receiver";
    public static final String INTENT_EXTRA_REQUEST = "com.foxykeep.datadroid.extra.request";
    public static final String RECEIVER_EXTRA_ERROR_TYPE = "com.foxykeep.datadroid.extra.error";
    public static final String RECEIVER_EXTRA_CONNECTION_ERROR_STATUS_CODE = "com.foxykeep.datadroid.extra.connectionErrorStatusCode";
    public static final int SUCCESS_CODE = 0;
    public static final int ERROR_CODE = -1;
    public static final int ERROR_TYPE_CONNEXION = 1;
    public static final int ERROR_TYPE_DATA = 2;
    public static final int ERROR_TYPE_CUSTOM = 3;

    private ExecutorService mExecutor;
    private final AtomicInteger mPending = new AtomicInteger();

    protected int getMaximumNumberOfThreads() {
        return 1;
    }

    public abstract Operation getOperationForType(int requestType);

    /** The result Bundle handed to onRequestCustomError. */
    protected Bundle onCustomRequestException(Request request, CustomRequestException exception) {
        return new Bundle();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newFixedThreadPool(getMaximumNumberOfThreads());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Request request = intent.getParcelableExtra(INTENT_EXTRA_REQUEST);
        final ResultReceiver receiver = intent.getParcelableExtra(INTENT_EXTRA_RECEIVER);
        mPending.incrementAndGet();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    process(request, receiver);
                } finally {
                    if (mPending.decrementAndGet() == 0) {
                        stopSelf(startId);
                    }
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void process(Request request, ResultReceiver receiver) {
        Bundle error = new Bundle();
        try {
            Bundle result = getOperationForType(request.getRequestType()).execute(this, request);
            receiver.send(SUCCESS_CODE, result);
            return;
        } catch (ConnectionException e) {
            error.putInt(RECEIVER_EXTRA_ERROR_TYPE, ERROR_TYPE_CONNEXION);
            error.putInt(RECEIVER_EXTRA_CONNECTION_ERROR_STATUS_CODE, e.getStatusCode());
        } catch (CustomRequestException e) {
            error = onCustomRequestException(request, e);
            error.putInt(RECEIVER_EXTRA_ERROR_TYPE, ERROR_TYPE_CUSTOM);
        } catch (DataException | RuntimeException e) {
            e.printStackTrace();
            error.putInt(RECEIVER_EXTRA_ERROR_TYPE, ERROR_TYPE_DATA);
        }
        receiver.send(ERROR_CODE, error);
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
