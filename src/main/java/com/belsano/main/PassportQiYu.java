/*
 * Keeps the logged-in uid for customer service. parseIntent opens ConstSDK.LFF_KEFU_URL with that
 * uid when an Intent asks for it with nb_kefu set to true.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belsano.helper.NBUtils;

/**
 * The customer-service user: kept at login, forgotten at logout, and opened at
 * ConstSDK.LFF_KEFU_URL when an Intent with the extra nb_kefu arrives.
 */
public class PassportQiYu {
    private static final String TAG = "PassportQiYu";
    private static PassportQiYu sInstance;
    private String uid;

    private PassportQiYu() {
    }

    public static synchronized PassportQiYu getInstance() {
        if (sInstance == null) {
            sInstance = new PassportQiYu();
        }
        return sInstance;
    }

    public void QiYuAddUser(String uid) {
        this.uid = uid;
    }

    public void QiYuLogout() {
        uid = null;
    }

    /**
     * Has the same effect as QiYuLogout; no cache is touched here.
     */
    public void QiYuClearCache() {
        uid = null;
    }

    public void parseIntent(Activity activity, Intent intent) {
        // Nothing opens without a user, so an nb_kefu Intent before login or after logout is
        // ignored.
        if (intent == null || !intent.getBooleanExtra("nb_kefu", false) || uid == null) {
            return;
        }
        // The uid is added as a query parameter, so a page url yields url?uid= followed by that
        // uid, and ACTION_VIEW opens it in whichever app handles the link.
        Uri uri = Uri.parse(ConstSDK.LFF_KEFU_URL).buildUpon().appendQueryParameter("uid", uid).build();
        NBUtils.log(TAG, "kefu:" + uri);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
