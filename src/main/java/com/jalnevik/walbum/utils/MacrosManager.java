/*
 * Lazily created singleton that runs Runnables on the main thread through a Handler bound to the
 * main Looper, and shows or closes one modal loading spinner. The spinner dialog is kept in a
 * field so a later closeSpinner call can dismiss it.
 */
package com.jalnevik.walbum.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;

public class MacrosManager {

    private static MacrosManager instance = null;

    private Handler mHandler;

    private Dialog mDialogForLoadingSpinner;

    public static MacrosManager manager() {
        if (null == instance) {
            instance = new MacrosManager();
            // The Handler is bound to the main Looper, so posted tasks run on the UI thread
            // whatever thread calls.
            instance.mHandler = new Handler(Looper.getMainLooper());
        }
        return instance;
    }

    public void showSpinner(Context context) {
        // Each call replaces the stored dialog, so only the most recent spinner can be closed by
        // closeSpinner.
        mDialogForLoadingSpinner = new Dialog(context);
        final ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        mDialogForLoadingSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogForLoadingSpinner.setContentView(progressBar);
        mDialogForLoadingSpinner.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressBar.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // The user cannot dismiss it; it stays until closeSpinner is called.
        mDialogForLoadingSpinner.setCancelable(false);
        mDialogForLoadingSpinner.show();
    }

    public void closeSpinner() {
        // Does nothing if no spinner was ever shown.
        if (null != mDialogForLoadingSpinner)
            mDialogForLoadingSpinner.dismiss();
    }

    public void performOnMainThread(Runnable task) {
        mHandler.post(task);
    }

    public void performOnMainThread(Runnable task, int delayMillis) {
        // The task runs after at least delayMillis milliseconds.
        mHandler.postDelayed(task, delayMillis);
    }
}
