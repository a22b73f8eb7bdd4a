/*
 * Talks to the account platform at PassportConst.SDK_HOST and reports through the listener given
 * to sdkInit, which must run first, since it stores the Activity and listener. Login posts the
 * per-install uuid and answers 200 with the platform uid and token. Logout clears them and tells
 * the server. Pay opens a new NBPayWx with the order NB stored.
 */
package com.belsano.main;

import android.app.Activity;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The account platform at PassportConst.SDK_HOST: platform login and logout, and the pay page for
 * an order that NB created.
 */
public class Passport {
    private static final String TAG = "Passport";
    private static Passport sInstance;
    /**
     * Both are set by sdkInit; login and pay use them without a check.
     */
    private Activity activity;
    private NBResult listener;
    private String uid = "";
    private String token = "";

    private Passport() {
    }

    public static synchronized Passport getInstance() {
        if (sInstance == null) {
            sInstance = new Passport();
        }
        return sInstance;
    }

    public void sdkInit(Activity activity, NBResult listener) {
        this.activity = activity;
        this.listener = listener;
        // Reports 100 at once without any network call.
        listener.onResult(100, NBResult.DEFAULT_RESULT);
    }

    public void login() {
        Map<String, String> params = new HashMap<>();
        // The stored per-install uuid identifies the device, so the same install logs in as the
        // same platform user.
        params.put("device", NBUtils.getSPUuid(activity));
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/login", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject data = json.optJSONObject("data");
                uid = data.optString("uid");
                token = data.optString("token");
                Map<String, String> rdata = new HashMap<>();
                rdata.put("uid", uid);
                rdata.put("token", token);
                // Success reaches the listener as 200 with uid and token, which the session keeps
                // for logout.
                listener.onResult(200, rdata);
            }

            @Override
            public void onFailed(JSONObject json) {
                // A failed login only shows a toast; the listener gets no code for it.
                Toast.makeText(activity, "登录失败:" + json.optString("msg"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void logout() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", token);
        // The values are copied into params first, then cleared, so local logout holds whatever
        // the server answers.
        uid = "";
        token = "";
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/logout", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject json) {
                NBUtils.log(TAG, "logout:" + json);
            }

            @Override
            public void onFailed(JSONObject json) {
                NBUtils.log(TAG, "logout failed:" + json);
            }
        });
    }

    /** A new NBPayWx each time, since a dismissed pay dialog is not shown again. */
    public void pay(String sdkOrderId, String cpOrderId, String sdkGoodsId) {
        NBUtils.log(TAG, "pay:" + sdkOrderId + "," + cpOrderId + "," + sdkGoodsId);
        // The order comes from NB, not from these arguments, which are only logged; the pay page
        // reports 304, 305 or 306 through NB's payResult.
        new NBPayWx(activity).start(NB.getInstance().getPayInfo(), NB.getInstance().getOrder(), NB.getInstance().getPayResult());
    }
}
