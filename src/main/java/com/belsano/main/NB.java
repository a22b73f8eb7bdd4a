/*
 * Holds one session's state in a singleton and turns each SDK step into a signed POST through
 * NBHTTP. Each step answers a caller's NBResult with a pair of codes: success, and success plus
 * one for failure. initBefore must run first, since it stores the Activity that loginBefore
 * checks. Successful init, login and order creation fill pfid, uid and token, and the pending
 * order. Passport.pay reads that order through package-private getters after pay reports 302. The
 * lifecycle methods only log.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The SDK core: init, the login exchange, orders, role reports and phone binding against
 * ConstNB.API_HOST, and the lifecycle calls that BELSANO forwards.
 */
public class NB {
    private static final String TAG = "NB";
    private static NB sInstance;

    /**
     * Set only by initBefore; loginBefore answers 203 while it is still null.
     */
    private Activity activity;
    private boolean isInited = false;
    private boolean isLogined = false;
    private boolean isPaying = false;
    private String pfid = "";
    private String uid = "";
    private String token = "";
    /**
     * The last reported server and role; pay sends serverId and roleId with each order, so orders
     * before any report carry empty values.
     */
    private String serverId = "";
    private String serverName = "";
    private String roleId = "";
    private String roleName = "";
    private String roleLevel = "";
    private String roleCreateTime = "";
    /**
     * The order being paid, stored when create-order succeeds, for Passport.pay to read when it
     * opens the pay page.
     */
    private NBPayInfo payInfo;
    private JSONObject order;
    private NBResult payResult;

    private NB() {
    }

    public static synchronized NB getInstance() {
        if (sInstance == null) {
            sInstance = new NB();
        }
        return sInstance;
    }

    /** POSTs params with the common ones; the answer's data reaches result as okCode, a failure as okCode + 1 with msg. */
    private void post(String url, Map<String, String> params, final int okCode, final NBResult result) {
        NBHTTP.getInstance().post(url, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject json) {
                Map<String, String> data = new HashMap<>();
                JSONObject d = json.optJSONObject("data");
                // A missing or non-object data field yields an empty map; every value is flattened
                // with optString, so nested objects arrive as their JSON text.
                for (Iterator<String> keys = d == null ? null : d.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, d.optString(key));
                }
                result.onResult(okCode, data);
            }

            @Override
            public void onFailed(JSONObject json) {
                Map<String, String> data = new HashMap<>();
                data.put("msg", json.optString("msg"));
                // Failure is always okCode + 1, for example 101 for init, 201 for login, 303 for
                // create-order and 611 for bind-mobile, with the server's msg or NBHTTP's error
                // text.
                result.onResult(okCode + 1, data);
            }
        });
    }

    public void initBefore(Activity activity, NBResult result) {
        this.activity = activity;
        NBLoading.getInstance().setActivity(activity);
        // Checked before any network call, since every request is signed with GAME_KEY and sent to
        // API_HOST.
        if (ConstNB.GAME_ID.equals("") || ConstNB.GAME_KEY.equals("") || ConstNB.API_HOST.equals("")) {
            Map<String, String> data = new HashMap<>();
            data.put("msg", "缺少NB_GAME_ID、NB_GAME_KEY或API_HOST配置");
            result.onResult(103, data);
            return;
        }
        // 102 tells the caller the config is complete and initAfter may run.
        result.onResult(102, NBResult.DEFAULT_RESULT);
    }

    public void initAfter(final NBResult result) {
        Map<String, String> params = new HashMap<>();
        params.put("pf_key", ConstSDK.PF_KEY_TO_BELSANO);
        post(ConstNB.API_HOST + "/sdk/init", params, 100, new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                // pfid and isInited change only on 100; on 101 the state is left as it was and the
                // failure is still passed on.
                if (code == 100) {
                    pfid = data.get("pfid");
                    isInited = true;
                }
                result.onResult(code, data);
            }
        });
    }

    public void loginBefore(NBResult result) {
        // The Activity stored by initBefore is the only readiness check: 202 means login may
        // proceed, 203 that init has not run.
        result.onResult(activity != null ? 202 : 203, NBResult.DEFAULT_RESULT);
    }

    public void loginAfter(Map<String, String> pfparams, final NBResult result) {
        // pfparams are sent unchanged apart from the common signed fields; on 200 the server's uid
        // and token become the session.
        post(ConstNB.API_HOST + "/user/login", pfparams, 200, new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                if (code == 200) {
                    uid = data.get("uid");
                    token = data.get("token");
                    isLogined = true;
                }
                result.onResult(code, data);
            }
        });
    }

    /**
     * Only local state is cleared; no request is sent and isInited stays true.
     */
    public void logout() {
        NBUtils.log(TAG, "logout:" + uid);
        uid = "";
        token = "";
        isLogined = false;
    }

    public void submitServerAndRole(NBServerRoleSubmitTypes actionType, Map<String, String> extraData) {
        // Keys missing from extraData give null fields, which the getters return as null;
        // getCommonReqParams sends them as empty strings.
        serverId = extraData.get("serverId");
        serverName = extraData.get("serverName");
        roleId = extraData.get("roleId");
        roleName = extraData.get("roleName");
        roleLevel = extraData.get("roleLevel");
        roleCreateTime = extraData.get("roleCreateTime");
        Map<String, String> params = new HashMap<>();
        params.put("type", actionType.name());
        params.put("uid", uid);
        params.put("server_id", serverId);
        params.put("server_name", serverName);
        params.put("role_id", roleId);
        params.put("role_name", roleName);
        params.put("role_level", roleLevel);
        params.put("role_create_time", roleCreateTime);
        // Sent to EVENT_HOST with okCode 0, so the answer is 0 or 1; it is only logged and reaches
        // no caller.
        post(ConstNB.EVENT_HOST + "/event/role", params, 0, new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                NBUtils.log(TAG, "submitServerAndRole:" + code + "," + data);
            }
        });
    }

    /** 302 with the created order, else 303; the pay page's 304/305/306 reach result later. */
    public void pay(final NBPayInfo payInfo, final NBResult result) {
        // Raised before the request and lowered on a failed order or when payResult fires, so
        // isPaying covers the whole pay flow.
        isPaying = true;
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("cp_order_id", payInfo.getCpOrderId());
        params.put("goods_id", payInfo.getGoodsId());
        params.put("goods_name", payInfo.getGoodsName());
        params.put("amount", payInfo.getAmount());
        params.put("server_id", serverId);
        params.put("role_id", roleId);
        post(ConstNB.API_HOST + "/pay/create-order", params, 302, new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                if (code != 302) {
                    isPaying = false;
                    result.onResult(code, data);
                    return;
                }
                NB.this.payInfo = payInfo;
                // Keeps the server's own snake_case keys for the pay page, while rdata gives the
                // game camelCase keys.
                order = new JSONObject(data);
                final Map<String, String> rdata = new HashMap<>();
                rdata.put("sdkOrderId", data.get("sdk_order_id"));
                rdata.put("sdkGoodsId", data.get("sdk_goods_id"));
                rdata.put("sdkOrderAmount", data.get("sdk_order_amount"));
                // The paid result carries the order too, for the game's purchase report.
                payResult = new NBResult() {
                    @Override
                    public void onResult(int code, Map<String, String> data) {
                        isPaying = false;
                        // A paid result of 304 carries the order fields in rdata; 305 and 306 pass
                        // on the pay page's own data.
                        result.onResult(code, code == 304 ? rdata : data);
                    }
                };
                // payResult is assigned before 302 is sent, so a Passport.pay call made from this
                // callback finds the order ready.
                result.onResult(302, rdata);
            }
        });
    }

    public void getAuthCode(String mobile, String popupStyle, NBResult result) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("popup_style", popupStyle);
        // Answers 600 or 601 straight to result; bindMobile answers 610 or 611, bindMobileCheck
        // 620 or 621.
        post(ConstNB.API_HOST + "/user/auth-code", params, 600, result);
    }

    public void bindMobile(String mobile, String code, String openId, NBResult result) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("code", code);
        params.put("openid", openId);
        // The NB token from login ties the binding to the logged-in user; before login it is
        // empty.
        params.put("token", token);
        post(ConstNB.API_HOST + "/user/bind-mobile", params, 610, result);
    }

    public void bindMobileCheck(String mobile, String openId, NBResult result) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("openid", openId);
        post(ConstNB.API_HOST + "/user/bind-check", params, 620, result);
    }

    /**
     * From here on, the lifecycle and exit calls only log; none of them changes state.
     */
    public void exit() {
        NBUtils.log(TAG, "exit");
    }

    public void finish() {
        NBUtils.log(TAG, "finish");
    }

    public void onStart() {
        NBUtils.log(TAG, "onStart");
    }

    public void onRestart() {
        NBUtils.log(TAG, "onRestart");
    }

    public void onPause() {
        NBUtils.log(TAG, "onPause");
    }

    public void onResume() {
        NBUtils.log(TAG, "onResume");
    }

    public void onStop() {
        NBUtils.log(TAG, "onStop");
    }

    public void onDestroy() {
        NBUtils.log(TAG, "onDestroy");
    }

    public void onNewIntent(Intent intent) {
        NBUtils.log(TAG, "onNewIntent:" + intent);
    }

    public void onAttachedToWindow() {
        NBUtils.log(TAG, "onAttachedToWindow");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NBUtils.log(TAG, "onActivityResult:" + requestCode + "/" + resultCode + "/" + data);
    }

    public void onConfigurationChanged(Configuration config) {
        NBUtils.log(TAG, "onConfigurationChanged:" + config);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        NBUtils.log(TAG, "onWindowFocusChanged:" + hasFocus);
    }

    public void onSaveInstanceState(Bundle outState) {
        NBUtils.log(TAG, "onSaveInstanceState:" + outState);
    }

    public boolean isInited() {
        return isInited;
    }

    public boolean isLogined() {
        return isLogined;
    }

    public boolean isPaying() {
        return isPaying;
    }

    public String getPFid() {
        return pfid;
    }

    public String getPFUid() {
        return uid;
    }

    public String getNBToken() {
        return token;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getRoleCreateTime() {
        return roleCreateTime;
    }

    /**
     * Package-private so only classes in this package, such as Passport, read the pending order.
     */
    NBPayInfo getPayInfo() {
        return payInfo;
    }

    JSONObject getOrder() {
        return order;
    }

    NBResult getPayResult() {
        return payResult;
    }
}
