/*
 * Static platform settings with defaults, overwritten from config. Shown uses: PF_KEY_TO_BELSANO
 * is sent as pf_key at init, and LFF_KEFU_URL is the customer-service page.
 */
package com.belsano.main;

/**
 * Platform settings, written by BELSANOApplicationMethods from the game's config.
 */
public class ConstSDK {
    public static int NB_KEFU_QQ = 0;
    public static String LFF_KEFU_URL = "";
    public static String TOUTIAO_APPID = "";
    public static String PF_KEY_TO_BELSANO = "belsano";
    public static boolean IS_OPEN_PEEMISSION_TO_ASK = false;
    public static boolean SPLASH_SCREEN = false;
    public static boolean IS_SWITCH_LFF = false;
    public static boolean NB_SAVE_IMAGE = false;
}
