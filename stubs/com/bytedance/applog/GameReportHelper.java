/*
 * Stand-in for the analytics SDK's game events (not served here): hands them to AppLog to keep.
 */
package com.bytedance.applog;

public class GameReportHelper {
    public static void onEventRegister(String method, boolean isSuccess) {
        AppLog.record("register:" + method + "," + isSuccess);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel, String currency, boolean isSuccess, int amount) {
        AppLog.record("purchase:" + type + "," + name + "," + id + "," + num + "," + channel + "," + currency + "," + isSuccess + "," + amount);
    }
}
