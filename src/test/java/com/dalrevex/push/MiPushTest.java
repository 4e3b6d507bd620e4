/*
 * Tests the Xiaomi path through PushManager on a device reported as Xiaomi. It plays the service
 * side by sending the broadcasts the receiver listens for, either messages or command results. It
 * then checks the lines the shared listener recorded and the aliases and topics the adapter
 * reports. Each test first initialises and, where needed, registers. settle then makes queued work
 * and its main-thread callbacks finish before the assertions.
 */
package com.dalrevex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dalrevex.push.platform.mi.MiPushAdapter;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs on Robolectric so Build, broadcasts, loopers and notifications behave like a device's.
 */
@RunWith(RobolectricTestRunner.class)
public class MiPushTest extends PushTestSupport {

    @Override
    protected String maker() {
        // PushTestSupport sets this as the manufacturer before each test, which makes init choose
        // the Xiaomi adapter.
        return "Xiaomi";
    }

    private MiPushAdapter initAndRegister() throws Exception {
        init(new PushConfig.Builder().setMiPush("mi-id", "mi-key").build());
        manager.register();
        settle();
        // Drops the register lines so later assertions see only what the test itself caused.
        calls.clear();
        return manager.getMiPushAdapter();
    }

    /** Plays the push service's side: a message in the stand-in's broadcast format. */
    private void push(String type, String messageId) {
        Bundle extra = new Bundle();
        extra.putString("k", "v");
        // Sent only to this app's package, and idled at once, so the listener has run by the time
        // push returns.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE_TYPE, type)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE_ID, messageId)
                .putExtra(PushMessageReceiver.EXTRA_TITLE, "T")
                .putExtra(PushMessageReceiver.EXTRA_DESCRIPTION, "D")
                .putExtra(PushMessageReceiver.EXTRA_CONTENT, "C")
                .putExtra(PushMessageReceiver.EXTRA_EXTRA, extra));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void commandResult(String command, List<String> arguments, long resultCode) {
        // A null list stays null rather than becoming empty, so results without arguments can be
        // tested.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, command)
                .putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGUMENTS, arguments == null ? null : new ArrayList<>(arguments))
                .putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, resultCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerGivesAGeneratedPushId() throws Exception {
        init(new PushConfig.Builder().setMiPush("mi-id", "mi-key").build());
        manager.register();
        settle();
        String id = manager.getPushId();
        assertNotNull(id);
        // MiPushReceiver hears a register result through both of its register callbacks.
        assertEquals(Collections.nCopies(2, "register true " + id + " null"), calls);

        // A second register must give a new id rather than reuse the first.
        manager.register();
        settle();
        assertNotEquals(id, manager.getPushId());
    }

    @Test
    public void registerWithoutKeysFails() throws Exception {
        init(new PushConfig.Builder().build());
        manager.register();
        settle();
        // With no Xiaomi id or key the failure comes back through the listener with a null push id
        // and a message naming the empty fields.
        assertEquals(Arrays.asList("register false null AppId或AppKey为空"), calls);
    }

    @Test
    public void aliasesAndTopicsAreKeptByTheService() throws Exception {
        MiPushAdapter adapter = initAndRegister();
        manager.setAlias("a1");
        manager.setAlias("a2");
        manager.unsetAlias("a1");
        manager.setTags(new HashSet<>(Arrays.asList("t1", "t2")));
        manager.unsetTags(Collections.singleton("t1"));
        settle();
        // unsetAlias also reports through onAliasResult as a success, so a1 appears twice; the
        // topic changes give no lines here.
        assertEquals(Arrays.asList("alias true a1 null", "alias true a2 null", "alias true a1 null"), calls);
        // After setting a1 and a2 and removing a1, only a2 is left; likewise t1 and t2 minus t1
        // leaves t2.
        assertEquals(Arrays.asList("a2"), adapter.getAllAlias(app));
        assertEquals(Arrays.asList("t2"), adapter.getAllTopic(app));
    }

    @Test
    public void emptyAliasesAndTagsAreRefused() throws Exception {
        initAndRegister();
        manager.setAlias("");
        manager.unsetAlias(null);
        manager.setTags(Collections.emptySet());
        manager.unsetTags(null);
        settle();
        // An empty alias prints as nothing between two spaces and a null one as "null"; an empty
        // tag set prints as [].
        assertEquals(Arrays.asList("alias false  参数为空", "alias false null 参数为空",
                "tags false [] 参数为空", "tags false null 参数为空"), calls);
    }

    @Test
    public void unregisterMakesTheServiceForgetTheApp() throws Exception {
        MiPushAdapter adapter = initAndRegister();
        manager.setAlias("a");
        manager.unregister();
        manager.setAlias("b");
        settle();
        assertNull(manager.getPushId());
        // Once unregistered the service refuses the next alias with code 1, and it has dropped the
        // alias set before.
        assertEquals(Arrays.asList("alias true a null", "alias false b 错误码: 1"), calls);
        assertTrue(adapter.getAllAlias(app).isEmpty());
    }

    @Test
    public void clearNotificationsRemovesPostedOnes() throws Exception {
        initAndRegister();
        // One notification is posted first, so the drop to zero shows that clearNotifications
        // removed it.
        NotificationManager notifications = postNotification();
        assertEquals(1, shadowOf(notifications).size());
        manager.clearNotifications();
        settle();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void pushedMessagesReachTheListenerUnlessPaused() throws Exception {
        manager.setMessageListener(listener);
        // Sent before init, so it must not reach the listener.
        push(PushMessageReceiver.TYPE_PASS_THROUGH, "before-init");
        MiPushAdapter adapter = initAndRegister();
        push(PushMessageReceiver.TYPE_PASS_THROUGH, "m1");
        push(PushMessageReceiver.TYPE_NOTIFICATION_ARRIVED, "m2");
        push(PushMessageReceiver.TYPE_NOTIFICATION_CLICKED, "m3");
        adapter.pausePush(app);
        // Dropped while paused; resumePush lets m4 through again.
        push(PushMessageReceiver.TYPE_PASS_THROUGH, "paused");
        adapter.resumePush(app);
        push(PushMessageReceiver.TYPE_PASS_THROUGH, "m4");
        // Pass-through messages become onMessageReceived, the other two types their own callbacks,
        // each tagged "xiaomi" and carrying every field and the extra bundle.
        assertEquals(Arrays.asList("message xiaomi m1|T|D|C|{k=v}", "arrived xiaomi m2|T|D|C|{k=v}",
                "clicked xiaomi m3|T|D|C|{k=v}", "message xiaomi m4|T|D|C|{k=v}"), calls);
    }

    @Test
    public void commandResultsWithoutArgumentsOrWithFailureCodes() throws Exception {
        initAndRegister();
        commandResult("register", null, 0L);
        commandResult("register", null, 22L);
        commandResult("set-alias", null, 22L);
        commandResult("unset-alias", Arrays.asList("x"), 22L);
        commandResult("subscribe-topic", Arrays.asList("t"), 0L);
        commandResult("unsubscibe-topic", Arrays.asList("t"), 22L);
        // Six results yield five lines: both register results and both alias results are heard,
        // and neither topic result produces a tags line.
        assertEquals(Arrays.asList("register true null null", "register true null null", "register false null 错误码: 22",
                "alias false null 错误码: 22", "alias false x 错误码: 22"), calls);
    }
}
