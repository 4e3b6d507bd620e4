/*
 * Tests the OPPO path through PushManager on a device reported as OPPO. It covers registration,
 * the lack of alias and tag support, and the retry timer after service errors. It also covers
 * pause and status calls and the parsing of JSON data messages. Messages are delivered by starting
 * the message service with an intent, as the vendor service would. Time is moved by advancing the
 * main looper's clock and then letting queued work finish.
 */
package com.dalrevex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.dalrevex.push.platform.oppo.OppoPushAdapter;
import com.dalrevex.push.platform.oppo.OppoPushHelper;
import com.dalrevex.push.platform.oppo.OppoPushMessageService;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OppoPushTest extends PushTestSupport {
    /**
     * One config with keys shared by every test that needs a working registration.
     */
    private static final PushConfig CONFIG = new PushConfig.Builder().setOppoPush("oppo-key", "oppo-secret").build();

    @Override
    protected String maker() {
        // Makes init choose the OPPO adapter.
        return "OPPO";
    }

    /** Plays the push service's side: starts the message service with a data message. */
    private void deliver(String taskId, String content) {
        Intent intent = new Intent(app, OppoPushMessageService.class)
                .putExtra(CompatibleDataMessageCallbackService.EXTRA_TASK_ID, taskId)
                .putExtra(CompatibleDataMessageCallbackService.EXTRA_CONTENT, content);
        // create followed by startCommand hands the intent to the service's start handling
        // synchronously.
        Robolectric.buildService(OppoPushMessageService.class, intent).create().startCommand(0, 1);
    }

    private void passTime(long millis) throws Exception {
        // Runs main-looper tasks due within the given time, such as a scheduled retry, then waits
        // for any work they queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private long registrations() {
        // Counts successful register lines, which is how retries are observed.
        return calls.stream().filter(call -> call.startsWith("register true")).count();
    }

    @Test
    public void registerGivesAGeneratedPushId() throws Exception {
        init(CONFIG);
        assertNotNull(manager.getOppoPushAdapter());
        manager.register();
        settle();
        String id = manager.getPushId();
        assertNotNull(id);
        // Unlike Xiaomi, OPPO reports a successful register exactly once.
        assertEquals(Arrays.asList("register true " + id + " null"), calls);
    }

    @Test
    public void registerWithoutKeysFails() throws Exception {
        // Clears the keys held by OppoPushHelper before init, so the register below has none.
        OppoPushHelper.setConfig(null, null);
        init(new PushConfig.Builder().build());
        manager.register();
        settle();
        assertEquals(Arrays.asList("register false null AppKey或AppSecret为空"), calls);
    }

    @Test
    public void aliasesAndTagsAreUnsupportedAlsoForAListenerSetAfterInit() throws Exception {
        // Reverses the usual order, installing the listener only after init, to show the results
        // still reach it.
        manager.init(app, CONFIG);
        manager.setMessageListener(listener);
        manager.setAlias("a");
        manager.setTags(Collections.singleton("t"));
        settle();
        assertEquals(Arrays.asList("alias false a OPPO推送不支持别名功能", "tags false [t] OPPO推送不支持标签功能"), calls);
    }

    @Test
    public void aServiceErrorRetriesRegistrationAfterFiveSeconds() throws Exception {
        init(CONFIG);
        // Called without a registration, the status request fails and schedules a register retry.
        manager.getOppoPushAdapter().getPushStatus();
        passTime(4999);
        // Nothing happens at 4999 ms; the retry fires only when the clock reaches 5000 ms.
        assertEquals(0, registrations());
        passTime(1);
        assertEquals(1, registrations());
    }

    @Test
    public void retriesWaitFiveTenThirtySecondsAndTheFourthFailureResetsTheCount() throws Exception {
        init(CONFIG);
        for (int i = 0; i < 5; i++) {
            manager.getOppoPushAdapter().getPushStatus();
        }
        // Runs the five failures; the delays are 5 s, 10 s and 30 s, then nothing, then 5 s again.
        passTime(0);
        // The fourth failure schedules nothing and resets the count, so the fifth waits 5 s again.
        passTime(5000);
        // At 5000 ms both 5 s retries have run, the first and the fifth, giving two registrations.
        assertEquals(2, registrations());
        passTime(5000);
        assertEquals(3, registrations());
        passTime(20000);
        // 20 s later the clock is at 30 s and the 30 s retry runs; after that nothing more is
        // scheduled, as the further minute shows.
        assertEquals(4, registrations());
        passTime(60000);
        assertEquals(4, registrations());
    }

    @Test
    public void unregisterForgetsTheAppAndCancelsAPendingRetry() throws Exception {
        init(CONFIG);
        manager.register();
        settle();
        manager.unregister();
        settle();
        assertNull(manager.getPushId());
        // Not registered any more: the status call fails and schedules a retry.
        manager.getOppoPushAdapter().getPushStatus();
        passTime(0);
        manager.unregister();
        settle();
        passTime(60000);
        // The one registration is the explicit one before unregister, so the second unregister
        // cancelled the pending retry.
        assertEquals(1, registrations());
        assertTrue(log("OppoPushAdapter", Log.INFO).contains("OPPO推送注销成功"));
    }

    @Test
    public void pauseStatusAndClearGoThroughTheService() throws Exception {
        init(CONFIG);
        manager.register();
        settle();
        OppoPushAdapter adapter = manager.getOppoPushAdapter();
        adapter.pausePush();
        adapter.getPushStatus();
        adapter.getNotificationStatus();
        passTime(0);
        // Delivered while paused, so it is dropped; t1 after resumePush arrives.
        deliver("paused", "{\"title\":\"T\"}");
        adapter.resumePush();
        deliver("t1", "{\"title\":\"T\"}");
        List<String> adapterLog = log("OppoPushAdapter", Log.INFO);
        // The status values 1 and 0 are only checked as logged text here.
        assertTrue(adapterLog.contains("获取推送状态成功: 1"));
        assertTrue(adapterLog.contains("获取通知状态成功: 0"));
        assertEquals("arrived oppo t1|T|null|null|{}", calls.get(calls.size() - 1));
        // The two lines are the register result and t1's arrival.
        assertEquals(2, calls.size());

        NotificationManager notifications = postNotification();
        manager.clearNotifications();
        settle();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void dataMessagesAreParsedFromJson() {
        init(CONFIG);
        deliver("t1", "{\"title\":\"T\",\"content\":\"C\",\"description\":\"D\",\"extra\":{\"k\":\"v\",\"n\":1}}");
        deliver("empty", "");
        deliver("bad", "{not json");
        // Data messages arrive through onNotificationArrived tagged "oppo". Missing fields stay
        // null and a number in extra becomes the string 1. Empty content gives no callback, while
        // malformed JSON still gives one with null fields and an empty extra.
        assertEquals(Arrays.asList("arrived oppo t1|T|D|C|{k=v, n=1}", "arrived oppo bad|null|null|null|{}"), calls);
    }
}
