/*
 * Runs the push library end to end on Robolectric and prints each step. It switches the reported
 * phone maker to Xiaomi and then to OPPO, and for each it initialises the shared PushManager and
 * registers. It feeds vendor messages in as broadcasts or service starts. A listener prints every
 * callback through say, which also counts printed lines. The background calls are awaited by
 * polling that count or the adapter's state, so later steps see earlier results. The order
 * matters: on the OPPO device the manager must be reset before it is set up again.
 */
package com.dalrevex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrevex.push.PushConfig;
import com.dalrevex.push.PushManager;
import com.dalrevex.push.PushMessage;
import com.dalrevex.push.PushMessageListener;
import com.dalrevex.push.platform.oppo.OppoPushMessageService;
import com.evtavia.aidl.EnhancedDataCallback;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;
import com.mellatec.dhytq.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The project's start: the real classes as an app joins them, run under Robolectric (the Android
 * host here) by {@code mvn -q -Pexample test}. It plays the callers' and the hosts' part (the
 * vendor push services through the stand-ins in stubs/, the WeChat app, a binder peer) and prints
 * what happens; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    /**
     * Robolectric's application object, used as the context for init, the broadcasts and the
     * components built below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Number of lines printed so far; the waitUntil conditions compare it with a saved value to
     * learn that callbacks have arrived.
     */
    private int heard;

    /**
     * Prints every listener callback through say, so each result also raises heard.
     */
    private final PushMessageListener printer = new PushMessageListener() {
        public void onRegisterResult(boolean ok, String pushId, String error) {
            say("  listener: onRegisterResult(" + ok + ", " + pushId + ", " + error + ")");
        }

        public void onAliasResult(boolean ok, String alias, String error) {
            say("  listener: onAliasResult(" + ok + ", " + alias + ", " + error + ")");
        }

        public void onTagResult(boolean ok, Set<String> tags, String error) {
            say("  listener: onTagResult(" + ok + ", " + tags + ", " + error + ")");
        }

        public void onMessageReceived(String type, PushMessage m) {
            say("  listener: onMessageReceived(" + type + ", " + m.getTitle() + " / " + m.getContent() + " " + m.getExtra() + ")");
        }

        public void onNotificationClicked(String type, PushMessage m) {
            say("  listener: onNotificationClicked(" + type + ", " + m.getTitle() + ")");
        }

        public void onNotificationArrived(String type, PushMessage m) {
            say("  listener: onNotificationArrived(" + type + ", " + m.getMessageId() + ": " + m.getTitle() + " / "
                    + m.getContent() + " " + m.getExtra() + ")");
        }
    };

    /**
     * Every printed line, the listener's included, goes through here so heard stays an exact
     * count.
     */
    private void say(String line) {
        heard++;
        System.out.println(line);
    }

    /** Runs the main thread until the condition holds, while the manager works in the background. */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds, and returns quietly even if the
        // condition never held, so the example carries on rather than failing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Background results are posted to the main looper, and under Robolectric they only
            // run when it is idled like this.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        // The manager is a single shared instance, reused below for both devices.
        PushManager push = PushManager.getInstance();
        push.setMessageListener(printer);

        say("== A Xiaomi device ==");
        // The maker reported by Build decides which vendor adapter init picks.
        ShadowBuild.setManufacturer("Xiaomi");
        push.init(app, new PushConfig.Builder().setMiPush("mi-app-id", "mi-app-key").build());
        say("initialized: " + push.isInitialized() + ", push available: " + push.isPushAvailable());
        int before = heard;
        push.register();
        // On Xiaomi a register result reaches the listener twice, so the wait is for two new lines
        // rather than one.
        waitUntil(() -> heard >= before + 2);
        say("push id: " + push.getPushId());
        push.setAlias("user-42");
        push.setTags(new LinkedHashSet<>(Arrays.asList("news", "sports")));
        // Waits until the service has both topics from setTags, so the alias and topic lists
        // printed next are complete.
        waitUntil(() -> push.getMiPushAdapter().getAllTopic(app).size() == 2);
        say("aliases: " + push.getMiPushAdapter().getAllAlias(app) + ", topics: " + push.getMiPushAdapter().getAllTopic(app));
        say("the Xiaomi service pushes a pass-through message:");
        Bundle extra = new Bundle();
        extra.putString("orderId", "1001");
        // setPackage limits the broadcast to this app; the extras carry the message type, id,
        // title, content and an extra bundle in the format the receiver reads.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE_TYPE, PushMessageReceiver.TYPE_PASS_THROUGH)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE_ID, "mi-1")
                .putExtra(PushMessageReceiver.EXTRA_TITLE, "Order shipped")
                .putExtra(PushMessageReceiver.EXTRA_CONTENT, "Your order is on its way")
                .putExtra(PushMessageReceiver.EXTRA_EXTRA, extra));
        // Lets the main looper deliver the broadcast before the OPPO part begins.
        shadowOf(Looper.getMainLooper()).idle();

        say("== An OPPO device ==");
        ShadowBuild.setManufacturer("OPPO");
        // Without this reset a second init would keep the Xiaomi config (PushManagerTest shows a
        // repeat init is ignored).
        push.resetInitStatus();
        push.init(app, new PushConfig.Builder().setOppoPush("oppo-app-key", "oppo-app-secret").build());
        int registered = heard;
        push.register();
        // OPPO reports a register result once, so a single new line is enough.
        waitUntil(() -> heard > registered);
        say("push id: " + push.getPushId());
        say("the OPPO service delivers a data message:");
        Intent message = new Intent(app, OppoPushMessageService.class)
                .putExtra(CompatibleDataMessageCallbackService.EXTRA_TASK_ID, "task-7")
                .putExtra(CompatibleDataMessageCallbackService.EXTRA_CONTENT,
                        "{\"title\":\"Sale\",\"content\":\"50% off today\",\"extra\":{\"page\":\"shop\"}}");
        // Creates the message service and hands it the intent through onStartCommand, as the
        // vendor service would.
        Robolectric.buildService(OppoPushMessageService.class, message).create().startCommand(0, 1);

        say("== WeChat answers a sign-in ==");
        // Prints the code sent in the "wx_login" local broadcast, which is how the sign-in result
        // is observed here.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                say("  broadcast wx_login, code = " + intent.getStringExtra("code"));
            }
        }, new IntentFilter("wx_login"));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code-1";
        Bundle response = new Bundle();
        // Writes the response's fields into the bundle that is then put on the intent.
        resp.toBundle(response);
        String content = "weixin://sendresp";
        String sender = "com.tencent.mm";
        int sdkVersion = 0x28000000;
        Intent fromWeChat = new Intent(app, WXEntryActivity.class).putExtras(response)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, content)
                .putExtra(ConstantsAPI.SDK_VERSION, sdkVersion)
                .putExtra(ConstantsAPI.APP_PACKAGE, sender)
                .putExtra(ConstantsAPI.CHECK_SUM, b.a(content, sdkVersion, sender));
        // setup drives the activity through create, start and resume, so it handles the intent
        // before the screen is returned.
        Activity screen = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Shows whether the entry screen closed itself after handling the response.
        say("WXEntryActivity finishing: " + screen.isFinishing());

        say("== The AIDL callback ==");
        // A local implementation of the AIDL stub whose only answer is a fixed message id.
        EnhancedDataCallback.Stub service = new EnhancedDataCallback.Stub() {
            @Override
            public String getMessageId() {
                return "msg-2024";
            }
        };
        say("getMessageId() through asInterface: " + EnhancedDataCallback.Stub.asInterface(service).getMessageId());
    }
}
