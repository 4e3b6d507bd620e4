/*
 * Gives each test a fresh PushManager on a device of the maker chosen by the subclass. A shared
 * listener records every callback as one line in calls, so tests compare plain string lists. init
 * installs that listener and then initialises. settle waits for the manager's background executor
 * and then runs the main looper, which makes asynchronous results visible. After each test the
 * manager's executor is shut down.
 */
package com.dalrevex.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A fresh PushManager for each test on a device of the given maker, and a listener that records
 * each callback as a line.
 */
public abstract class PushTestSupport {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks in arrival order; tests assert on the whole list or clear it between steps.
     */
    protected final List<String> calls = new ArrayList<>();
    /**
     * Writes each callback as its kind, then ok, value and error or type and message, separated by
     * spaces; a null value prints as "null".
     */
    protected final PushMessageListener listener = new PushMessageListener() {
        public void onRegisterResult(boolean ok, String pushId, String error) {
            calls.add("register " + ok + " " + pushId + " " + error);
        }

        public void onAliasResult(boolean ok, String alias, String error) {
            calls.add("alias " + ok + " " + alias + " " + error);
        }

        public void onTagResult(boolean ok, Set<String> tags, String error) {
            calls.add("tags " + ok + " " + tags + " " + error);
        }

        public void onMessageReceived(String type, PushMessage m) {
            calls.add("message " + type + " " + describe(m));
        }

        public void onNotificationClicked(String type, PushMessage m) {
            calls.add("clicked " + type + " " + describe(m));
        }

        public void onNotificationArrived(String type, PushMessage m) {
            calls.add("arrived " + type + " " + describe(m));
        }
    };

    protected PushManager manager;

    /**
     * Sorts the extras into a TreeMap so the printed map has a stable key order, for example {k=v,
     * n=1}.
     */
    static String describe(PushMessage m) {
        return m.getMessageId() + "|" + m.getTitle() + "|" + m.getDescription() + "|" + m.getContent() + "|" + new TreeMap<>(m.getExtra());
    }

    /**
     * Each subclass names the maker that Build reports during its tests.
     */
    protected abstract String maker();

    @Before
    public void freshManager() {
        // Set before getInstance so the new manager sees the subclass's maker.
        ShadowBuild.setManufacturer(maker());
        // Clears the static instance so getInstance builds a new manager, leaving no state from an
        // earlier test.
        ReflectionHelpers.setStaticField(PushManager.class, "sInstance", null);
        manager = PushManager.getInstance();
    }

    @After
    public void stopWorker() {
        // Stops this test's executor so its thread does not outlive the test.
        worker().shutdownNow();
    }

    protected void init(PushConfig config) {
        // The listener goes in before init, so results produced during init reach it too.
        manager.setMessageListener(listener);
        manager.init(app, config);
    }

    /** Waits for the manager's queued calls, then runs what they posted to the main thread. */
    protected void settle() throws Exception {
        // get waits up to five seconds and then throws, which fails the calling test instead of
        // letting it hang.
        worker().submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a notification of the app, as the app's own code would. */
    protected NotificationManager postNotification() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Posts under id 7 on the manager's common channel.
        notifications.notify(7, new Notification.Builder(app, "union_push_common_channel_id")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build());
        return notifications;
    }

    /** The lines logged under the tag at the level. */
    protected List<String> log(String tag, int level) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Keeps only entries of the given level, in the order they were logged.
            if (item.type == level) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    private ExecutorService worker() {
        // Reads the manager's private executor by reflection, so renaming mExecutor would break
        // settle and stopWorker.
        return ReflectionHelpers.getField(manager, "mExecutor");
    }
}
