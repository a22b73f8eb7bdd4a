package com.belsano.helper;

import android.content.Context;
import android.provider.Settings;

/**
 * Device id for requests. No OAID SDK is served, so the device's ANDROID_ID is kept as the OAID.
 */
public class NBMsa {
    private static String sOaid = "";

    /**
     * The id is read only when isGetOAID is true; otherwise getOAID stays empty. A null ANDROID_ID
     * is kept as empty, so requests never carry null.
     */
    public static void MsaInit(Context context, boolean isGetOAID) {
        if (isGetOAID) {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            sOaid = id == null ? "" : id;
        }
    }

    public static String getOAID() {
        return sOaid;
    }
}
