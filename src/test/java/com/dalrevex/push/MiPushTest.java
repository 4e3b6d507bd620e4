package com.dalrevex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiPushTest extends PushTestSupport {

    @Override
    protected String maker() {
        return "Xiaomi";
    }

    private void initMi() {
        init(new PushConfig.Builder().setMiPush("mi-id", "mi-key").build());
    }

    @Test
    public void registerAliasesAndTags() throws Exception {
        initMi();
        assertNotNull(manager.getMiPushAdapter());
        manager.register();
        settle();
        String id = manager.getPushId();
        assertNotNull(id);
        assertEquals("register true " + id + " null", calls.get(0));

        manager.setAlias("a1");
        manager.setAlias("a2");
        manager.unsetAlias("a1");
        manager.setTags(new HashSet<>(Arrays.asList("t1", "t2")));
        settle();
        System.out.println(calls);
        assertEquals(Arrays.asList("a2"), manager.getMiPushAdapter().getAllAlias(app));
        assertEquals(new HashSet<>(Arrays.asList("t1", "t2")), new HashSet<>(manager.getMiPushAdapter().getAllTopic(app)));
    }

    @Test
    public void pushedMessage() throws Exception {
        initMi();
        manager.register();
        settle();
        Bundle extra = new Bundle();
        extra.putString("k", "v");
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE_TYPE, PushMessageReceiver.TYPE_PASS_THROUGH)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE_ID, "m1")
                .putExtra(PushMessageReceiver.EXTRA_TITLE, "T")
                .putExtra(PushMessageReceiver.EXTRA_CONTENT, "C")
                .putExtra(PushMessageReceiver.EXTRA_EXTRA, extra));
        settle();
        System.out.println(calls);
        assertTrue(calls.contains("message xiaomi m1|T|null|C|{k=v}"));
    }
}
