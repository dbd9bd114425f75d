package com.cyralor.core.async;

/**
 * A screen's side of an asynchronous request: the work runs in doInBackground on the worker
 * thread, the result comes back on the main thread.
 */
public interface OnDataListener {
    Object doInBackground(int requestCode) throws Exception;

    /** True keeps the result from reaching onSuccess. */
    boolean onIntercept(int requestCode, Object result);

    void onSuccess(int requestCode, Object result);

    void onFailure(int requestCode, int state, Object result);
}
