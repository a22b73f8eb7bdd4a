/*
 * Runs once per init call, given a Context: a bundled META-INF resource, if one exists, decides
 * every setting. Otherwise the manifest meta-data supplies a smaller set of them. Both paths only
 * write shared static fields that the rest of the SDK reads. Each path catches its own exceptions
 * and logs them, so a failure partway through leaves the fields already written in place and the
 * rest unchanged.
 */
package com.belsano.main;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Startup config loader: values from a META-INF belsano.properties or belsano.ini file are written
 * into static fields of ConstNB, ConstSDK and PassportConst. When neither file exists, values come
 * from manifest meta-data instead.
 */
public class BELSANOApplicationMethods {
    private static final String TAG="NBApplicationInit";
    /**
     * Set by either loader and left false when neither turns it on; it is public and static, so
     * any code can read it after init.
     */
    public static boolean IS_OPEN_NBLOG =false ;   //是否开启nblog

    private static BELSANOApplicationMethods sInstance;
    private  BELSANOApplicationMethods() {
    }
    /**
     * Creates the single instance on first use; later calls return the same object.
     */
    protected static synchronized BELSANOApplicationMethods getInstance(){
        if(sInstance==null){
            synchronized (BELSANOApplicationMethods.class){
                if(sInstance==null){
                    sInstance=new BELSANOApplicationMethods();
                }
            }
        }
        return sInstance;
    }
    //nbsdk的Application的初始化方法
    protected void init(Context context) {
        // Order matters. getMetaInfParams sets ConstNB.IS_USE_INF_BELSANO, and getManifestParams
        // reads nothing from the manifest once that flag is true.
        getMetaInfParams(context);
        getManifestParams(context);

    }

    /*
    获取nbsdk.properties 和nbsdk.ini参数
    */
    private void getMetaInfParams(Context context) {
        //先判断是否有readnbsdk.properties文件或nbsdk.ini文件
        Log.d(TAG, "调用redBelsanoParam相关");
        // These lookups only test whether a file exists, and that choice fixes which loader path
        // runs. The stream itself is opened separately below.
        URL propertiesResource = this.getClass().getResource("/META-INF/belsano.properties");
        URL iniResource = this.getClass().getResource("/META-INF/belsano.ini");
        if (propertiesResource != null || iniResource != null) {
            // Set before any parsing, so even if reading or parsing later throws,
            // getManifestParams still skips the manifest. The fields then hold whatever was parsed
            // before the failure.
            ConstNB.IS_USE_INF_BELSANO=true;
            try {
                //belsano.properties文件首先读取
                String url = "/META-INF/belsano.properties";
                // belsano.properties takes priority. The .ini file is used only when the .properties
                // file is absent.
                if (propertiesResource==null) {
                    url = "/META-INF/belsano.ini";
                }
                Properties properties = new Properties();
                try (InputStream stream = context.getClass().getResourceAsStream(url)) {
                    // The .ini file is parsed with the same key=value rules as the .properties
                    // file. A null stream makes load throw, which the catch below absorbs.
                    properties.load(stream);
                }
                // getProperty returns null for a missing key, so any absent key here or below
                // throws a NullPointerException. That aborts the remaining assignments.
                if((properties.getProperty("NB_DEBUG")).equals("1")){
                    ConstNB.DEBUG=true;
                }
                ConstNB.GAME_ID = properties.getProperty("NB_GAME_ID").trim();
                ConstNB.GAME_KEY = properties.getProperty("NB_GAME_KEY").trim();
                String apiHost = properties.getProperty("API_HOST");
                String eventHost = properties.getProperty("EVENT_HOST");
                String sdkHost = properties.getProperty("SDK_HOST");
                String lffUrl = properties.getProperty("LFF_KEFU_URL");
                String qqKefu = properties.getProperty("NB_KEFU_QQ");
                String toutiaoAppId = properties.getProperty("BELSANO_EXTRA_TOUTIAO_APPID");

                //认为构建时文件内容不会为空,因为内容为空时会导致上面的GAME_ID 和 GAME_KEY抛异常
                if(!qqKefu.equals("")){
                    // qqKefu is not trimmed. A value such as "12345 " or any non-digit text throws
                    // NumberFormatException, and the later fields are then skipped.
                    ConstSDK.NB_KEFU_QQ=Integer.parseInt(qqKefu);
                }
                if(!lffUrl.equals("")){
                    ConstSDK.LFF_KEFU_URL=lffUrl;
                }
                if(!apiHost.equals("")){
                    ConstNB.API_HOST=apiHost;
                }
                if(!eventHost.equals("")){
                    ConstNB.EVENT_HOST=eventHost;
                }
                if(!sdkHost.equals("")){
                    PassportConst.SDK_HOST=sdkHost;
                }
                // A non-empty app id also sets the platform key, so both values change together.
                // An empty id leaves both as they were.
                if(!toutiaoAppId.equals("")){
                    ConstSDK.TOUTIAO_APPID=toutiaoAppId;
                    ConstSDK.PF_KEY_TO_BELSANO="toutiao";
                }
                // The flags are only ever switched on here: any value other than "1" keeps the
                // field's existing value rather than forcing false.
                if((properties.getProperty("BELSANO_EXTRA_IS_OPNE_PEEMISSION_TO_ASK").trim()).equals("1")){
                    ConstSDK.IS_OPEN_PEEMISSION_TO_ASK=true;
                }
                if((properties.getProperty("BELSANO_OPEN_POP")).trim().equals("1")){
                    ConstNB.OPEN_POP=true;
                }
                if((properties.getProperty("BELSANO_SPLASH_SCREEN").trim()).equals("1")){
                    ConstSDK.SPLASH_SCREEN=true;
                }
                if((properties.getProperty("IS_SWITCH_LFF").trim()).equals("1")){
                    ConstSDK.IS_SWITCH_LFF=true;
                }
                if((properties.getProperty("NB_LANDSCAPE_GAME").trim()).equals("1")){
                    ConstNB.LANDSCAPE_GAME=true;
                }
                if((properties.getProperty("IS_OPEN_NBLOG").trim()).equals("1")){
                    IS_OPEN_NBLOG=true;
                }
                // Unlike the other flags, this one is always assigned, so "0" or any other value
                // explicitly resets it to false.
                if((properties.getProperty("NB_SAVE_IMAGE").trim()).equals("1")){
                    ConstSDK.NB_SAVE_IMAGE=true;
                }else{
                    ConstSDK.NB_SAVE_IMAGE=false;
                }
                Log.d(TAG,
                        "\n NB_DEBUG:"+ConstNB.DEBUG +
                        "\n NB_GAME_ID:" + ConstNB.GAME_ID +
                                "\n NB_GAME_KEY:" + ConstNB.GAME_KEY+
                                "\n NB_LANDSCAPE_GAME:" + ConstNB.LANDSCAPE_GAME+
                                "\n BELSANO_SPLASH_SCREEN:" + ConstSDK.SPLASH_SCREEN+
                                "\n BELSANO_OPEN_POP:" + ConstNB.OPEN_POP+
                                "\n BELSANO_EXTRA_TOUTIAO_APPID:" + ConstSDK.TOUTIAO_APPID+
                                "\n BELSANO_EXTRA_IS_OPNE_PEEMISSION_TO_ASK:"+ConstSDK.IS_OPEN_PEEMISSION_TO_ASK+
                                "\n API_HOST:"+ConstNB.API_HOST+
                                "\n EVENT_HOST:"+ConstNB.EVENT_HOST+
                                "\n SDK_HOST:"+PassportConst.SDK_HOST+
                                "\n IS_SWITCH_LFF:"+ConstSDK.IS_SWITCH_LFF+
                                "\n IS_OPEN_NBLOG:"+IS_OPEN_NBLOG+
                                "\n NB_SAVE_IMAGE:"+ConstSDK.NB_SAVE_IMAGE+
                        "\n NB_KEFU_QQ:"+ConstSDK.NB_KEFU_QQ
                );

            } catch (Exception e) {
                // The exception is swallowed after logging, so init returns normally with a
                // partial configuration.
                Log.d(TAG, "获取redBelsanoParams时，发生了错误");
            }
        }
    }

    /*
    获取manifest.xml中的部分参数
     */
    private  void getManifestParams(Context context) {
        Log.d(TAG, "调用了getManifestParams");
        try {
            // The manifest is consulted only when no META-INF file was found.
            if(!ConstNB.IS_USE_INF_BELSANO){
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                // metaData is null when the application declares no meta-data, and the resulting
                // exception is caught below. Every field here is assigned unconditionally: a
                // missing key overwrites it with null, false or 0.
                ConstSDK.LFF_KEFU_URL = appInfo.metaData.getString("LFF_KEFU_URL");
                ConstSDK.IS_SWITCH_LFF = appInfo.metaData.getBoolean("IS_SWITCH_LFF");
                IS_OPEN_NBLOG = appInfo.metaData.getBoolean("IS_OPEN_NBLOG");
                ConstSDK.IS_OPEN_PEEMISSION_TO_ASK = appInfo.metaData.getBoolean("BELSANO_EXTRA_IS_OPNE_PEEMISSION_TO_ASK");
                ConstSDK.NB_KEFU_QQ= appInfo.metaData.getInt("NB_KEFU_QQ");
                ConstSDK.NB_SAVE_IMAGE=appInfo.metaData.getBoolean("NB_SAVE_IMAGE");
                // A missing app id reads as "", so neither this check nor BELSANO.initPFSDK throws.
                ConstSDK.TOUTIAO_APPID=appInfo.metaData.getString("BELSANO_EXTRA_TOUTIAO_APPID", "");
                if(!ConstSDK.TOUTIAO_APPID.equals("")){
                    ConstSDK.PF_KEY_TO_BELSANO="toutiao";
                }

            }
        } catch (Exception e) {
            // As with the file path, the failure is only logged, and fields set before it keep
            // their new values.
            Log.d(TAG, "调用getManifestParams时发生异常");
        }
    }
}
