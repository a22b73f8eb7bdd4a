package com.belsano.main;

/**
 * NB core settings, written by BELSANOApplicationMethods from the game's config.
 */
public class ConstNB {
    public static boolean IS_USE_INF_BELSANO = false;
    public static boolean DEBUG = false;
    /**
     * An empty string means unset. NB.initBefore answers 103 while GAME_ID, GAME_KEY or API_HOST
     * is empty.
     */
    public static String GAME_ID = "";
    public static String GAME_KEY = "";
    public static String API_HOST = "";
    public static String EVENT_HOST = "";
    public static boolean OPEN_POP = false;
    public static boolean LANDSCAPE_GAME = false;
}
