/*
 * Keeps one ProgressDialog over the current Activity through a lazily built singleton. The dialog
 * is rebuilt whenever the Activity changes and is shown with the last label set.
 */
package com.belsano.helper;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Loading indicator over the game's Activity, which NB hands in at init.
 */
public class NBLoading {
    /**
     * Created on first getInstance; the synchronized getter keeps two threads from each building
     * one.
     */
    private static NBLoading sInstance;
    private Activity activity;
    private ProgressDialog dialog;
    private String lable = "";

    private NBLoading() {
    }

    public static synchronized NBLoading getInstance() {
        if (sInstance == null) {
            sInstance = new NBLoading();
        }
        return sInstance;
    }

    public void setActivity(Activity activity) {
        // A ProgressDialog is bound to the Activity it was built with, so a new Activity hides the
        // old dialog and drops it; show then builds a fresh one.
        if (this.activity != activity) {
            hide();
            dialog = null;
        }
        this.activity = activity;
    }

    /**
     * Returns this so a caller can chain, as in setLable(text).show(); the label stays for later
     * shows until changed.
     */
    public NBLoading setLable(String lable) {
        this.lable = lable;
        return this;
    }

    public void show() {
        // With no Activity, or one that is finishing, show does nothing instead of attaching a
        // window to a dead Activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            // Not cancelable, so back presses cannot dismiss it; only hide does.
            dialog.setCancelable(false);
        }
        dialog.setMessage(lable);
        dialog.show();
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
