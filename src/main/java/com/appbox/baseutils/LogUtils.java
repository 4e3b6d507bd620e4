/*
 * Writes debug-level lines to the Android log under the caller's tag.
 */
package com.appbox.baseutils;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtils {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
