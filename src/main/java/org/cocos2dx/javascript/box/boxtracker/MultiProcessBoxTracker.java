package org.cocos2dx.javascript.box.boxtracker;

import android.util.Log;

import java.util.Map;

/**
 * 事件埋点
 * <p>
 * No analytics server is reachable here, so each event is recorded in the log with its params.
 */
public class MultiProcessBoxTracker {
    private static final String TAG = "MultiProcessBoxTracker";

    public static void onEvent(String eventName, Map<String, String> params) {
        Log.i(TAG, eventName + " " + params);
    }
}
