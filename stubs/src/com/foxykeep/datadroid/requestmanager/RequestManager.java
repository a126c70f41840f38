// Stand-in for DataDroid's RequestManager (the library is served by no registry): starts the
// RequestService with an Intent carrying the Request and a ResultReceiver, keeps the listeners of
// each request in progress, and calls them on the main thread when the result comes back. Results
// of requests with the memory cache enabled are kept for callListenerWithCachedData.
package com.foxykeep.datadroid.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.LruCache;

import com.foxykeep.datadroid.service.RequestService;

import java.util.EventListener;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class RequestManager {

    public interface RequestListener extends EventListener {

        void onRequestFinished(Request request, Bundle resultData);

        void onRequestConnectionError(Request request, int statusCode);

        void onRequestDataError(Request request);

        void onRequestCustomError(Request request, Bundle resultData);
    }

    private final Context mContext;
    private final Class<? extends RequestService> mRequestService;
    private final Map<Request, RequestReceiver> mRequestReceiverMap = new HashMap<Request, RequestReceiver>();
    private final LruCache<Request, Bundle> mMemoryCache = new LruCache<Request, Bundle>(30);

    protected RequestManager(Context context, Class<? extends RequestService> requestService) {
        mContext = context.getApplicationContext();
        mRequestService = requestService;
    }

    /** Runs the request; a request equal to one still in progress only gains the listener. */
    public void execute(Request request, RequestListener listener) {
        synchronized (mRequestReceiverMap) {
            RequestReceiver receiver = mRequestReceiverMap.get(request);
            if (receiver != null) {
                receiver.addListener(listener);
                return;
            }
            receiver = new RequestReceiver(request, new Handler(Looper.getMainLooper()));
            receiver.addListener(listener);
            mRequestReceiverMap.put(request, receiver);
            Intent intent = new Intent(mContext, mRequestService);
            intent.putExtra(RequestService.INTENT_EXTRA_RECEIVER, receiver);
            intent.putExtra(RequestService.INTENT_EXTRA_REQUEST, request);
            mContext.startService(intent);
        }
    }

    public boolean isRequestInProgress(Request request) {
        synchronized (mRequestReceiverMap) {
            return mRequestReceiverMap.containsKey(request);
        }
    }

    public void addRequestListener(RequestListener listener, Request request) {
        synchronized (mRequestReceiverMap) {
            RequestReceiver receiver = mRequestReceiverMap.get(request);
            if (receiver != null) {
                receiver.addListener(listener);
            }
        }
    }

    public void removeRequestListener(RequestListener listener) {
        synchronized (mRequestReceiverMap) {
            for (RequestReceiver receiver : mRequestReceiverMap.values()) {
                receiver.removeListener(listener);
            }
        }
    }

    /** Gives the listener the kept result of a finished request, or a connection error if none is kept. */
    public void callListenerWithCachedData(RequestListener listener, Request request) {
        if (listener == null || !request.isMemoryCacheEnabled()) {
            return;
        }
        Bundle resultData = mMemoryCache.get(request);
        if (resultData != null) {
            listener.onRequestFinished(request, resultData);
        } else {
            listener.onRequestConnectionError(request, -1);
        }
    }

    private final class RequestReceiver extends ResultReceiver {

        private final Request mRequest;
        /**
         * Listeners are held by strong references here, while DataDroid's RequestManager keeps
         * them through weak references, so a listener that is never removed stays reachable until
         * its request's result arrives.
         */
        private final Set<RequestListener> mListeners = new LinkedHashSet<RequestListener>();
        private final Handler mMainHandler;

        RequestReceiver(Request request, Handler mainHandler) {
            super(mainHandler);
            mRequest = request;
            mMainHandler = mainHandler;
        }

        void addListener(RequestListener listener) {
            if (listener != null) {
                mListeners.add(listener);
            }
        }

        void removeListener(RequestListener listener) {
            mListeners.remove(listener);
        }

        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // A receiver may be called on the sender's thread (Robolectric's is): listeners get the main thread.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onReceiveResult(resultCode, resultData);
                    }
                });
                return;
            }
            RequestListener[] listeners;
            synchronized (mRequestReceiverMap) {
                mRequestReceiverMap.remove(mRequest);
                listeners = mListeners.toArray(new RequestListener[0]);
            }
            if (resultCode == RequestService.SUCCESS_CODE && mRequest.isMemoryCacheEnabled()) {
                mMemoryCache.put(mRequest, resultData);
            }
            for (RequestListener listener : listeners) {
                if (resultCode == RequestService.SUCCESS_CODE) {
                    listener.onRequestFinished(mRequest, resultData);
                } else {
                    switch (resultData.getInt(RequestService.RECEIVER_EXTRA_ERROR_TYPE)) {
                        case RequestService.ERROR_TYPE_CONNEXION:
                            listener.onRequestConnectionError(mRequest,
                                    resultData.getInt(RequestService.RECEIVER_EXTRA_CONNECTION_ERROR_STATUS_CODE));
                            break;
                        case RequestService.ERROR_TYPE_CUSTOM:
                            listener.onRequestCustomError(mRequest, resultData);
                            break;
                        default:
                            listener.onRequestDataError(mRequest);
                            break;
                    }
                }
            }
        }
    }
}
