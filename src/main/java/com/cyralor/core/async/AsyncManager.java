package com.cyralor.core.async;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyralor.core.common.CommonUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the requests of every screen one at a time on a worker thread (the requests share one
 * builder and parameter map), and hands each result back on the main thread.
 * States passed to onFailure: -400 no network, -200 the work threw, -999 cancelled.
 */
public class AsyncManager {
    public static final int NETWORK_UNAVAILABLE = -400;
    public static final int REQUEST_ERROR = -200;
    public static final int REQUEST_CANCELLED = -999;

    private static AsyncManager instance;

    private final Context mContext;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int generation = 0;

    private AsyncManager(Context context) {
        mContext = context == null ? null : context.getApplicationContext();
    }

    public static synchronized AsyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new AsyncManager(context);
        }
        return instance;
    }

    public void request(int requestCode, OnDataListener listener) {
        request(requestCode, true, listener);
    }

    public void request(final int requestCode, boolean isCheckNetwork, final OnDataListener listener) {
        if (isCheckNetwork && !CommonUtils.isNetworkConnected(mContext)) {
            listener.onFailure(requestCode, NETWORK_UNAVAILABLE, null);
            return;
        }
        final int myGeneration = generation;
        worker.execute(() -> {
            Object result;
            int state = 0;
            try {
                result = listener.doInBackground(requestCode);
            } catch (Exception e) {
                e.printStackTrace();
                result = e;
                state = REQUEST_ERROR;
            }
            final Object finalResult = result;
            final int finalState = myGeneration != generation ? REQUEST_CANCELLED : state;
            mainHandler.post(() -> {
                if (finalState != 0) {
                    listener.onFailure(requestCode, finalState, finalResult);
                } else if (!listener.onIntercept(requestCode, finalResult)) {
                    listener.onSuccess(requestCode, finalResult);
                }
            });
        });
    }

    /** Results of requests started before this call arrive as cancelled. */
    public void cancelRequest() {
        generation++;
    }
}
