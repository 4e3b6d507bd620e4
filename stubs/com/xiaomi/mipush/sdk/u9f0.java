/*
 * Stand-in for the Xiaomi push client's entry class, whose real version needs the vendor's
 * servers. It keeps, per app, the registration id, the aliases, the topics and a paused flag in
 * the app's own SharedPreferences, and answers each command with a broadcast to the app's own
 * package that PushMessageReceiver turns into callbacks (the format stands at the top of
 * PushMessageReceiver). The member names are exactly those that MiPushAdapter calls.
 */
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class u9f0 {
    private static final String PREFS = "mipush_stand_in";
    private static final String KEY_REG_ID = "reg_id";
    private static final String KEY_ALIASES = "aliases";
    private static final String KEY_TOPICS = "topics";
    private static final String KEY_PAUSED = "paused";
    /** The result code of a command sent before the app registered. */
    private static final long CODE_NOT_REGISTERED = 1L;

    /** Registers the app and answers the command "register" with a newly generated id. */
    public static void ᐢ(Context context, String appId, String appKey) {
        String regId = UUID.randomUUID().toString();
        prefs(context).edit().putString(KEY_REG_ID, regId).apply();
        sendCommandResult(context, "register", 0L, regId);
    }

    /** Unregisters: forgets the id, the aliases and the topics. */
    public static void ᐸ(Context context) {
        prefs(context).edit().remove(KEY_REG_ID).remove(KEY_ALIASES).remove(KEY_TOPICS).apply();
    }

    /** Sets an alias. */
    public static void ۮ(Context context, String alias, String category) {
        update(context, "set-alias", KEY_ALIASES, alias, true);
    }

    /** Unsets an alias. */
    public static void ᆤ(Context context, String alias, String category) {
        update(context, "unset-alias", KEY_ALIASES, alias, false);
    }

    /** Subscribes a topic. */
    public static void ࢨ(Context context, String topic, String category) {
        update(context, "subscribe-topic", KEY_TOPICS, topic, true);
    }

    /** Unsubscribes a topic. */
    public static void ᚒ(Context context, String topic, String category) {
        update(context, "unsubscibe-topic", KEY_TOPICS, topic, false);
    }

    /** The registration id, or null before registration. */
    public static String వ(Context context) {
        return prefs(context).getString(KEY_REG_ID, null);
    }

    /** Cancels the app's posted notifications. */
    public static void ನ(Context context) {
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    /** A copy of the aliases. */
    public static List<String> ۮ(Context context) {
        return new ArrayList<>(prefs(context).getStringSet(KEY_ALIASES, Collections.emptySet()));
    }

    /** A copy of the topics. */
    public static List<String> ᆤ(Context context) {
        return new ArrayList<>(prefs(context).getStringSet(KEY_TOPICS, Collections.emptySet()));
    }

    /** Pauses push: pushed messages are no longer delivered. */
    public static void ᐢ(Context context, String category) {
        prefs(context).edit().putBoolean(KEY_PAUSED, true).apply();
    }

    /** Resumes push. */
    public static void ۮ(Context context, String category) {
        prefs(context).edit().putBoolean(KEY_PAUSED, false).apply();
    }

    static boolean isPaused(Context context) {
        return prefs(context).getBoolean(KEY_PAUSED, false);
    }

    private static void update(Context context, String command, String key, String value, boolean add) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getString(KEY_REG_ID, null) == null) {
            sendCommandResult(context, command, CODE_NOT_REGISTERED, value);
            return;
        }
        Set<String> values = new HashSet<>(prefs.getStringSet(key, Collections.emptySet()));
        if (add) {
            values.add(value);
        } else {
            values.remove(value);
        }
        prefs.edit().putStringSet(key, values).apply();
        sendCommandResult(context, command, 0L, value);
    }

    private static void sendCommandResult(Context context, String command, long resultCode, String argument) {
        Intent intent = new Intent(PushMessageReceiver.ACTION).setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, command);
        intent.putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGUMENTS, new ArrayList<>(Collections.singletonList(argument)));
        intent.putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, resultCode);
        context.sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
