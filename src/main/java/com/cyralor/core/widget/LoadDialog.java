package com.cyralor.core.widget;

import android.app.ProgressDialog;
import android.content.Context;

import com.cyralor.core.async.AsyncManager;

/**
 * The waiting dialog shown while a request runs; when cancelable, backing out of it cancels the
 * pending requests.
 */
public class LoadDialog extends ProgressDialog {
    public LoadDialog(Context context, boolean cancelable, final AsyncManager asyncManager) {
        super(context);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        if (asyncManager != null) {
            setOnCancelListener(dialog -> asyncManager.cancelRequest());
        }
    }

    public LoadDialog(Context context, boolean cancelable, String hint) {
        super(context);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        setMessage(hint);
    }
}
