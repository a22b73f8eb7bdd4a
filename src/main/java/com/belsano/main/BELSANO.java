/*
 * Wraps the NB backend and the Passport platform SDK in one singleton that the game drives, and
 * turns their internal result codes into the codes sent to the single game callback. Init runs as
 * a chain: NB.initBefore (102), then Passport.sdkInit (100), then NB.initAfter (100), and only
 * then does the game get 100 with the pfid. Login goes NB.loginBefore (202), then Passport.login.
 * The Passport listener registered during init sends back 200, which feeds NB.loginAfter.
 * registerListener, which init calls, must run before any other call, because the static activity
 * and callback are read everywhere. Lifecycle calls are forwarded to NB, and to AppLog when it was
 * set up.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.belsano.helper.NBMsa;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.BELSANOInterface;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every callback below reaches the same activity and game callback through the static fields, so
 * they must be set before any SDK result arrives.
 */
public class BELSANO implements BELSANOInterface {

    private static final String TAG = "BELSANO";
    /**
     * isinit and isLoginWaiting together let a login request made before init finishes be
     * replayed once init succeeds (see initFinish).
     */
    private boolean isinit = false;
    private boolean isLoginWaiting = false;

    private static BELSANO sInstance;
    /**
     * Filled by registerListener through a cast, so the Context passed to init must be an Activity
     * or a ClassCastException is thrown.
     */
    private static Activity sContext;
    /**
     * The only game-facing callback: 100/101 init, 200/201 login, 300/301 pay, 400 logout and 500
     * exit are all delivered here, along with results from share and phone binding.
     */
    private static NBResult sGameNBResult;

    /**
     * Kept separately from sContext for the AppLog pause/resume calls and the onResume log line.
     */
    private Context context;
    /**
     * Set only after AppLog.init runs in initPFSDK; it gates the AppLog lifecycle calls and the
     * purchase report in pay.
     */
    private boolean isToutiao = false;

    private BELSANO() {}

    /**
     * Lazily creates the instance on first call; the method is synchronized as a whole, and the
     * inner check guards creation as well.
     */
    public static synchronized BELSANO getInstance() {
        if (null == sInstance){
            synchronized (BELSANO.class) {
                if (null == sInstance) {
                    sInstance = new BELSANO();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void registerListener(Context context, NBResult result) {
        // Cast to Activity because later calls need runOnUiThread, getWindowManager and
        // startActivity.
        sContext = (Activity)context;
        sGameNBResult = result;
        this.context = context;
    }

    public void requestPermission(){
        // Checked first, so the system request only appears when the pair is not already granted.
        boolean hasPermission = XXPermissions.hasPermission(sContext, "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
        if (!hasPermission){
            XXPermissions.with(sContext)
                    // 申请多个权限
                    .constantRequest()
                    .permission("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE")
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            if (isAll) {
                                Log.d(TAG, "所有权限已获取");
                            } else {
                                Log.d(TAG, "部份权限申请被永久拒绝");
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            if (quick) {
                                Log.d(TAG, "权限申请被永久拒绝，需要手动授予权限");
                            }
                        }
                    });
        }
    }

    @Override
    public void init(Context context, NBResult result) {
        Log.d(TAG,"NBSDK开始进行初始化");
        // A repeated init does not re-register, so the first game callback stays in place, and the
        // new result object gets 100 with the current pfid directly.
        if (NB.getInstance().isInited()){
            NBUtils.log(TAG, "!!!重复初始化!!!");
            Map<String, String> data = new HashMap<>();
            data.put("pfid", NB.getInstance().getPFid());
            result.onResult(100, data);
            return;
        }
        // Must come before initBefore, because every callback in the chain reads sContext and
        // sGameNBResult.
        registerListener(context, result);
        if (ConstSDK.IS_OPEN_PEEMISSION_TO_ASK){
            //如果权限申请开关开启，则申请权限
            requestPermission();
        }
        // Only 102 moves the chain on to the platform SDK; any other code ends init with 101 and
        // passes NB's data through.
        NB.getInstance().initBefore(sContext, new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                switch (code) {
                    case 102:
                        initPFSDK();
                        break;
                    default:
                        sGameNBResult.onResult(101, data);
                        break;
                }
            }
        });
    }

    @Override
    public void NBApplicationInit(Context context){
        // Work is skipped in processes whose name contains ":core", for example "pkg:core", so MSA
        // and the application methods run only in the other processes.
        String prname = NBUtils.getProcessName();
        if (!prname.contains(":core")){
            NBMsa.MsaInit(context, true);
            //不是core进程才初始化
            BELSANOApplicationMethods.getInstance().init(context);
        }
    }

    private void initPFSDK(){
        // The listener registered here serves for the whole session: 100 ends init, 200 arrives
        // later after loginPF, and 300/301 forward pay outcomes from Passport.pay; any other code
        // is ignored.
        Passport.getInstance().sdkInit(sContext, new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                switch (code) {
                    case 100:
                        //结束
                        initFinish();
                        break;
                    case 101:
                        sGameNBResult.onResult(101, data);
                        break;
                    case 200:
                        //============登录成功终点在这里===============
                        Map<String, String> params = new HashMap<>();
                        // Renames Passport's uid and token to the openid/token keys that
                        // loginAfter receives.
                        params.put("openid", data.get("uid"));
                        params.put("token", data.get("token"));
                        loginFinish(params);
                        break;
                    case 300:
                        sGameNBResult.onResult(300, data);
                        break;
                    case 301:
                        sGameNBResult.onResult(301, data);
                        break;
                }
            }
        });
        // AppLog analytics are set up only when a non-empty app id is configured; otherwise
        // isToutiao stays false.
        if (!ConstSDK.TOUTIAO_APPID.equals("")){
            //头条分析
            InitConfig config = new InitConfig(ConstSDK.TOUTIAO_APPID, ConstSDK.PF_KEY_TO_BELSANO);
            config.setUriConfig(0);
            config.setEnablePlay(true);
            config.setAutoStart(true);
            AppLog.init(sContext, config);
            // Ties AppLog events to the id returned by NBUtils.getSPUuid.
            AppLog.setUserUniqueID(NBUtils.getSPUuid(sContext));
            isToutiao =true;
        }
    }

    private void initFinish(){
        // The last init step; isinit is set only after the game has received 100, so a waiting
        // login starts after that notice.
        NB.getInstance().initAfter(new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                switch (code) {
                    case 100:
                        Map<String, String> rdata = new HashMap<>();
                        rdata.put("pfid", NB.getInstance().getPFid());
                        sGameNBResult.onResult(100, rdata);
                        Log.d(TAG, "NBSDK初始化成功,版本号为：3.10.21("+NB.getInstance().getPFid()+")");
                        //初始化结束，登录流程，初始化完毕标记
                        isinit = true;
                        // Replays a login that arrived while init was still running
                        // (isLoginWaiting set in login()). isLoginWaiting is never cleared, but this
                        // branch only runs on init success.
                        if (isLoginWaiting){
                            //之前登录等待初始化并且已经点了登录，就在初始化玩成以后调用登录
                            loginPF();
                        }
                        break;
                    case 101:
                    default:
                        // Any code other than 100 counts as failure, and the game gets 101 with
                        // the default result.
                        Log.d(TAG, "NBSDK初始化失败，版本号为：3.10.21("+NB.getInstance().getPFid()+")");
                        sGameNBResult.onResult(101, NBResult.DEFAULT_RESULT);
                        break;
                }
            }
        });
    }

    @Override
    public void login() {
        Log.d(TAG, "NBSDK登录已调用");
        // If NB already reports a login, the game gets 200 with the current pfUid/pfToken, the
        // same keys loginFinish uses, and Passport is not contacted.
        if (NB.getInstance().isLogined()){
            Toast.makeText(sContext, "帐号已登录", Toast.LENGTH_SHORT).show();
            Map<String, String> data = new HashMap<>();
            data.put("pfUid", NB.getInstance().getPFUid());
            data.put("pfToken", NB.getInstance().getNBToken());
            sGameNBResult.onResult(200, data);
            return;
        }
        // 202 means the pre-login check passed; any other code ends login with 201.
        NB.getInstance().loginBefore(new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                if (code == 202){
                    //登录前检查成功
                    if (isinit){
                        //已经初始化完毕，可以直接登录
                        loginPF();
                    }else{
                        //未初始化完毕，等待中。。。
                        Log.d(TAG, "NBSDK初始化未完成，等待初始化成功后再登录，等待中。。。");
                        isLoginWaiting = true;
                    }
                }else{
                    //登录前检查失败
                    sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
                }
            }
        });
    }

    private void loginPF(){
        Log.d(TAG, "NBSDK登录进行中...");
        // Nothing is returned here; the outcome comes back through the Passport listener from
        // initPFSDK as code 200, which calls loginFinish.
        Passport.getInstance().login();
    }


    private void loginFinish(Map<String, String> pfparams){
        // NB exchanges the platform openid/token for its own uid/token; 200 passes them to the
        // game as pfUid/pfToken, and anything else gives 201.
        NB.getInstance().loginAfter(pfparams, new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                if (code == 200){
                    //============登录成功终点在这里===============
                    Map<String, String> rdata = new HashMap<>();
                    rdata.put("pfUid", data.get("uid"));
                    rdata.put("pfToken", data.get("token"));
                    sGameNBResult.onResult(200, rdata);
                    Log.d(TAG, "NBSDK登录成功");

                    // After the game is told of the login, the uid is also registered with
                    // PassportQiYu and a register event goes to GameReportHelper; neither call
                    // depends on isToutiao.
                    PassportQiYu.getInstance().QiYuAddUser(data.get("uid"));
                    GameReportHelper.onEventRegister("cm", true);
                } else {
                    Log.d(TAG, "NBSDK登录失败");
                    sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
                }
            }
        });
    }

    @Override
    public void submitServerAndRole(NBServerRoleSubmitTypes actionType, Map<String, String> extraData) {
        NBUtils.log(TAG, "submitServerAndRole:" + actionType + "," + extraData.toString());

        // NB records the server and role data; this method sends nothing to the game callback.
        NB.getInstance().submitServerAndRole(actionType, extraData);

        NB.getInstance().getServerId();
        NB.getInstance().getServerName();
        NB.getInstance().getRoleId();
        NB.getInstance().getRoleName();
        NB.getInstance().getRoleLevel();
        NB.getInstance().getRoleCreateTime();
        switch (actionType){
            default:
                break;
        }
    }

    /**
     * Overload that always submits the data as ENTER_GAME.
     */
    public void submitServerAndRole(Map<String, String> extraData){
        NBUtils.log(TAG, "submitServerAndRole:" + extraData.toString());

        NB.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ENTER_GAME, extraData);
        NB.getInstance().getServerId();
        NB.getInstance().getServerName();
        NB.getInstance().getRoleId();
        NB.getInstance().getRoleName();
        NB.getInstance().getRoleLevel();
        NB.getInstance().getRoleCreateTime();
    }

    @Override
    public void pay(final NBPayInfo payInfo) {
        //检查登录
        Log.d(TAG, "支付:" + payInfo.toString());
        // Guards run in order, login first and then an in-flight payment; each shows a toast and
        // returns without calling the game callback.
        if (!NB.getInstance().isLogined()){
            Toast.makeText(sContext, "请先登录帐号", Toast.LENGTH_SHORT).show();
            NBUtils.log(TAG, "!!!支付:请先登录帐号!!!");
            return;
        }
        //检查订单没有完成
        if (NB.getInstance().isPaying()){
            Toast.makeText(sContext, "支付正在进行", Toast.LENGTH_SHORT).show();
            NBUtils.log(TAG, "!!!支付:支付正在进行!!!");
            return;
        }

        //开始支付
        NB.getInstance().pay(payInfo, new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                // Read once for all branches; only the 302 and 304 branches use them.
                String sdkOrderId = data.get("sdkOrderId");
                String sdkGoodsId = data.get("sdkGoodsId");
                String sdkOrderAmount = data.get("sdkOrderAmount");

                Map<String, String> rdata = new HashMap<>();
                rdata.put("cpOrderId", payInfo.getCpOrderId());
                switch (code){
                    case 302: //创建订单完毕...
                        Passport.getInstance().pay(sdkOrderId, payInfo.getCpOrderId(), sdkGoodsId);
                        break;
                    case 303:  //创建订单失败
                        Toast.makeText(sContext, "订单创建失败，请稍候再试.", Toast.LENGTH_SHORT).show();
                        sGameNBResult.onResult(301, rdata);
                        break;
                    case 304: //支付成功
                        NBUtils.log(TAG, "支付成功:" + rdata.get("cpOrderId"));
                        sGameNBResult.onResult(300, rdata);
                        if (isToutiao){
                            // Reports one unit of the SDK goods id under the SDK order id, with
                            // "¥" as the currency label.
                            GameReportHelper.onEventPurchase("goods", sdkGoodsId, sdkOrderId, 1, "cm", "¥", true, 1);
                        }
                        break;
                    case 306: //支付取消
                        sGameNBResult.onResult(301, rdata);
                        break;
                    case 305: //支付失败
                        sGameNBResult.onResult(301, rdata);
                        break;
                    default:// 其他
                        sGameNBResult.onResult(301, rdata);
                        break;
                }
            }
        });
    }

    @Override
    public void logout() {
        NBUtils.log(TAG, "注销帐号");
        // pfUid/pfToken are read before NB.logout, so the 400 payload names the account being
        // left.
        Map<String, String> data = new HashMap<>();
        data.put("pfUid", NB.getInstance().getPFUid());
        data.put("pfToken", NB.getInstance().getNBToken());

        NB.getInstance().logout();
        Passport.getInstance().logout();
        sGameNBResult.onResult(400, data);

        PassportQiYu.getInstance().QiYuLogout();
    }

    @Override
    public void switchAccount() {
        NBUtils.log(TAG, "切换帐号");
        // The login that follows runs its full path only if NB no longer reports a login once
        // logout has returned.
        logout();
        login();
    }

    @Override
    public void exit() {
        NBUtils.log(TAG, "退出游戏");
        NB.getInstance().exit();
        // The game gets 500 after NB.exit, and isExitGame always answers false.
        sGameNBResult.onResult(500, NBResult.DEFAULT_RESULT);
    }

    @Override
    public boolean isExitGame() {
        return false;
    }

    public void shareInit(String iconUrl) {
        NBShare.getInstance().shareInit(iconUrl);
    }

    public void setNBShare(String weixin, String pyq, String qq, String qzone, String weibo){
        NBShare.getInstance().setNBShare(weixin, pyq, qq, qzone, weibo);
    }

    public void setWeixinShare(String weixin) {
        NBShare.getInstance().setWeixinShare(weixin);
    }

    public void setPyqShare(String pyq) {
        NBShare.getInstance().setPyqShare(pyq);
    }

    public void setQQShare(String qq) {
        NBShare.getInstance().setQQShare(qq);
    }

    public void setQzoneShare(String qzone) {
        NBShare.getInstance().setQzoneShare(qzone);
    }

    public void setWeiboShare(String weibo) {
        NBShare.getInstance().setWeiboShare(weibo);
    }

    public void share(int shareType, String imgPath, String imgUrl, String title, String summary, String targetUrl) {
        // Passes the game callback and activity on, so NBShare reports share results straight to
        // the game.
        NBShare.getInstance().share(shareType, imgPath, imgUrl, title, summary, targetUrl, sGameNBResult, sContext);
    }

    @Override
    public void bindPhone(){
        // Without a login this returns quietly, and the game gets no result.
        if (!NB.getInstance().isLogined()){
            return;
        }

        // The binding window is built inside runOnUiThread, because Android views must be created
        // on the UI thread and this may be called from another one.
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //启动绑定窗口
                NBBindPhone nbBindPhone = new NBBindPhone(sContext);
                nbBindPhone.start(NB.getInstance().getPFUid(), NB.getInstance().getNBToken(), sGameNBResult);
            }
        });
    }

    public void getAuthCode(String mobile, String popupStyle){
        // These three forward with sGameNBResult, so NB reports the code and bind results directly
        // to the game.
        NB.getInstance().getAuthCode(mobile, popupStyle, sGameNBResult);

    }

    public void bindMobile(String mobile, String code, String openId){
        NB.getInstance().bindMobile(mobile, code, openId, sGameNBResult);
    }

    public void bindMobileCheck(String mobile, String openId){
        NB.getInstance().bindMobileCheck(mobile, openId, sGameNBResult);
    }

    @Override
    public void onStart() {
        NBUtils.log(TAG, "生命周期：onStart");
        NB.getInstance().onStart();
    }

    @Override
    public void onRestart() {
        NBUtils.log(TAG, "生命周期：onRestart");
        NB.getInstance().onRestart();
    }

    @Override
    public void onPause() {
        NBUtils.log(TAG, "生命周期：onPause");
        NB.getInstance().onPause();
        // AppLog is paused only if initPFSDK set it up.
        if (isToutiao){
            AppLog.onPause(context);
        }
    }

    @Override
    public void onResume() {
        // Logging sits in a try, so a null context, which happens before registerListener, cannot
        // stop the forward to NB.
        try{
            NBUtils.log(TAG, "生命周期：onResume:" + context.getClass().getSimpleName() + "/" + context.hashCode());
        }catch (Exception e){
        }

        NB.getInstance().onResume();
        if (isToutiao){
            AppLog.onResume(context);
        }
    }

    @Override
    public void onStop() {
        NBUtils.log(TAG, "生命周期：onStop");
        NB.getInstance().onStop();
    }

    @Override
    public void onDestroy() {
        NBUtils.log(TAG, "生命周期：onDestroy");
        NB.getInstance().onDestroy();
        // Clears the QiYu cache besides forwarding the destroy.
        PassportQiYu.getInstance().QiYuClearCache();
    }

    @Override
    public void finish() {
        NBUtils.log(TAG, "生命周期及相关：finish");
        NB.getInstance().finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        try {
            NBUtils.log(TAG, "生命周期及相关：onNewIntent, " + intent.toString());
        }catch (Exception e){
        }

        NB.getInstance().onNewIntent(intent);
        // The intent also goes to PassportQiYu together with the activity.
        PassportQiYu.getInstance().parseIntent(sContext, intent);
    }

    @Override
    public void onAttachedToWindow() {
        NBUtils.log(TAG, "生命周期及相关：onAttachedToWindow");
        NB.getInstance().onAttachedToWindow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The result Intent can be null; the try keeps data.toString() from blocking the
            // forward to NB.
            NBUtils.log(TAG, "生命周期及相关：onActivityResult, " + requestCode + "/" + resultCode + "/" + data.toString());
        }catch (Exception e){
        }
        NB.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        try {
            NBUtils.log(TAG, "生命周期及相关：onConfigurationChanged, " + config.toString());
        }catch (Exception e){
        }
        NB.getInstance().onConfigurationChanged(config);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            NBUtils.log(TAG, "生命周期及相关：onWindowFocusChanged, " + hasFocus);
        }catch (Exception e){
        }
        NB.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            NBUtils.log(TAG, "生命周期及相关：onSaveInstanceState, " + outState.toString());
        }catch (Exception e){
        }
        NB.getInstance().onSaveInstanceState(outState);
    }

}
