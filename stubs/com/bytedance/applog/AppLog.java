/*
 * Stand-in for the analytics SDK (not served here). It sends nothing: once init has run it keeps
 * in memory what it is given, before that it keeps nothing.
 */
package com.bytedance.applog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppLog {
    private static InitConfig sConfig;
    private static final List<String> sEvents = new ArrayList<>();

    public static void init(Context context, InitConfig config) {
        sConfig = config;
        record("init:" + config);
    }

    public static void setUserUniqueID(String id) {
        record("user:" + id);
    }

    public static void onPause(Context context) {
        record("onPause");
    }

    public static void onResume(Context context) {
        record("onResume");
    }

    static void record(String event) {
        if (sConfig != null) {
            sEvents.add(event);
        }
    }

    /** What was kept, oldest first. */
    public static List<String> getEvents() {
        return sEvents;
    }
}
