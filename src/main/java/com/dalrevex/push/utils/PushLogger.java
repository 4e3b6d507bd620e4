package com.dalrevex.push.utils;

import android.util.Log;

/**
 * 推送日志工具类
 */
public class PushLogger {

    /**
     * Set by PushManager.init from PushConfig.isDebugMode(). While it is off, d prints nothing;
     * the other levels always print.
     */
    private static volatile boolean sDebugMode = false;

    /**
     * 设置调试模式
     */
    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static void d(String tag, String msg) {
        if (sDebugMode) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
