/*
 * Stand-in for the OPPO (HeyTap) push client, whose real version works only through the push
 * service that ships with OPPO's ROM and the vendor's servers. It keeps the application context
 * from init, the callback from setPushCallback, and the registration id and a paused flag in the
 * app's own SharedPreferences. Every answer comes on the main thread after the call returns, as
 * the service's answer would. Answer codes: 0 is success, the CODE_ values below are failures.
 * Status values: 0 is on, 1 is off (paused, or notifications disabled).
 */
package com.heytap.msp.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.heytap.msp.push.callback.ICallBackResultService;
import com.heytap.msp.push.callback.INotificationPermissionCallback;

import java.util.UUID;

public class HeytapPushManager {
    private static final String TAG = "HeytapPushManager";
    private static final String PREFS = "heytap_push_stand_in";
    private static final String KEY_REGISTER_ID = "register_id";
    private static final String KEY_PAUSED = "paused";
    private static final int CODE_INVALID_KEYS = 1;
    private static final int CODE_NOT_REGISTERED = 2;
    private static final int CODE_NOTIFICATIONS_OFF = 3;

    private static Context sContext;
    private static ICallBackResultService sCallback;

    public static void init(Context context, boolean debug) {
        sContext = context.getApplicationContext();
    }

    public static void setPushCallback(ICallBackResultService callback) {
        sCallback = callback;
    }

    /** The system push service ships with OPPO's ROM. */
    public static boolean isSupportPush(Context context) {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Assigns a new registration id; empty keys are refused. */
    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        String packageName = context.getPackageName();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            answer(() -> callback.onRegister(CODE_INVALID_KEYS, null, packageName, "empty app key or secret"));
            return;
        }
        String registerId = UUID.randomUUID().toString();
        prefs(context).edit().putString(KEY_REGISTER_ID, registerId).apply();
        answer(() -> callback.onRegister(0, registerId, packageName, null));
    }

    public static String getRegisterID() {
        return prefs(sContext).getString(KEY_REGISTER_ID, null);
    }

    public static void unRegister() {
        prefs(sContext).edit().remove(KEY_REGISTER_ID).apply();
        answer(() -> sCallback.onUnRegister(0, null, sContext.getPackageName()));
    }

    public static void clearNotifications() {
        sContext.getSystemService(NotificationManager.class).cancelAll();
    }

    public static void pausePush() {
        setPaused(true);
    }

    public static void resumePush() {
        setPaused(false);
    }

    public static void getPushStatus() {
        if (checkRegistered()) {
            int status = isPushPaused(sContext) ? 1 : 0;
            answer(() -> sCallback.onGetPushStatus(0, status));
        }
    }

    public static void getNotificationStatus() {
        if (checkRegistered()) {
            int status = notificationsEnabled(sContext) ? 0 : 1;
            answer(() -> sCallback.onGetNotificationStatus(0, status));
        }
    }

    public static void requestNotificationAdvance(Activity activity, INotificationPermissionCallback callback, int requestCode) {
        if (notificationsEnabled(activity)) {
            answer(callback::onSuccess);
        } else {
            answer(() -> callback.onFail(CODE_NOTIFICATIONS_OFF, "notifications are disabled"));
        }
    }

    /** The system's own notification prompt, which this stand-in only logs. */
    public static void requestNotificationPermission() {
        Log.i(TAG, "system notification permission prompt");
    }

    /** Read by CompatibleDataMessageCallbackService: while paused, messages are dropped. */
    public static boolean isPushPaused(Context context) {
        return prefs(context).getBoolean(KEY_PAUSED, false);
    }

    private static void setPaused(boolean paused) {
        if (checkRegistered()) {
            prefs(sContext).edit().putBoolean(KEY_PAUSED, paused).apply();
        }
    }

    /** Answers onError when the app has not registered. */
    private static boolean checkRegistered() {
        if (getRegisterID() != null) {
            return true;
        }
        answer(() -> sCallback.onError(CODE_NOT_REGISTERED, "not registered", sContext.getPackageName(), null));
        return false;
    }

    private static boolean notificationsEnabled(Context context) {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    private static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
