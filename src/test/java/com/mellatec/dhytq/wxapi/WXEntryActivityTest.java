/*
 * Drives WXEntryActivity under Robolectric with intents shaped like WeChat's replies, then checks
 * what each reply type leads to. A sign-in reply rebroadcasts its code locally as "wx_login", a
 * share reply shows a toast, and a cancelled sign-in only closes the screen. A receiver registered
 * before each test collects the broadcast codes. Tracker events are read back from ShadowLog under
 * the MultiProcessBoxTracker tag. The last test checks a string resource and that the activity's
 * layout inflates.
 */
package com.mellatec.dhytq.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.box.boxtracker.config.Constants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Codes from the wx_login receiver in arrival order; JUnit makes a new instance per test, so
     * the list starts empty each time.
     */
    private final List<String> codes = new ArrayList<>();

    @Before
    public void listenForLogin() {
        // Registered before the activity starts, so a broadcast sent while the activity handles
        // its intent is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The code extra is stored as it comes, null included.
                codes.add(intent.getStringExtra("code"));
            }
        }, new IntentFilter("wx_login"));
    }

    /** The intent WeChat starts the screen with, as the SDK's handleIntent accepts it. */
    private ActivityController<WXEntryActivity> startFromWeChat(Bundle message) {
        // The checksum below is computed from these same three values, so they stay consistent
        // with it when one is changed.
        String content = "weixin://sendresp";
        String sender = "com.tencent.mm";
        int sdkVersion = 0x28000000;
        Intent intent = new Intent(app, WXEntryActivity.class).putExtras(message)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, content)
                .putExtra(ConstantsAPI.SDK_VERSION, sdkVersion)
                .putExtra(ConstantsAPI.APP_PACKAGE, sender)
                .putExtra(ConstantsAPI.CHECK_SUM, b.a(content, sdkVersion, sender));
        // setup runs create, start and resume, so the activity has handled the intent before this
        // returns.
        ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        // Runs work the activity posted to the main looper, such as local broadcast delivery,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Writes the response into extras the way the SDK reads it back out of the intent.
     */
    private static Bundle bundle(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return bundle;
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        // Only the messages are kept, in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MultiProcessBoxTracker")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void signInSendsCodeAndCloses() {
        // mWXFrom is static and appears in the logged status; the test expects destroying the
        // activity to reset it to the empty string.
        Constants.mWXFrom = "home";
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c-1";
        ActivityController<WXEntryActivity> controller = startFromWeChat(bundle(resp));

        assertEquals(List.of("c-1"), codes);
        assertTrue(controller.get().isFinishing());
        // type=1 is what a SendAuth.Resp reports, and errCode 0 is the default success value.
        assertEquals(List.of("wx_login_page null", "wx_login_status {errCode=0, errStr=null, type=1, mWXFrom=home}"), events());
        controller.destroy();
        assertEquals("", Constants.mWXFrom);
    }

    @Test
    public void shareShowsToast() {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        ActivityController<WXEntryActivity> controller = startFromWeChat(bundle(resp));
        // A share reply with the default success code gives this toast and sends no login
        // broadcast.
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        assertTrue(codes.isEmpty());
    }

    @Test
    public void cancelJustCloses() {
        SendAuth.Resp resp = new SendAuth.Resp();
        // ERR_USER_CANCEL, logged as -2, makes the activity close with no broadcast and no toast.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "cancelled";
        ActivityController<WXEntryActivity> controller = startFromWeChat(bundle(resp));
        assertTrue(controller.get().isFinishing());
        assertTrue(codes.isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
        // This test does not set Constants.mWXFrom, so the expected log assumes it is empty.
        assertTrue(events().contains("wx_login_status {errCode=-2, errStr=cancelled, type=1, mWXFrom=}"));
    }

    @Test
    public void requestIsTracked() {
        Bundle req = new Bundle();
        new GetMessageFromWX.Req().toBundle(req);
        startFromWeChat(req);
        // A request instead of a response logs wx_login_on_req after the page event and leaves the
        // activity undestroyed.
        assertEquals(List.of("wx_login_page null", "wx_login_on_req null"), events());
    }

    @Test
    public void appNameAndLayout() {
        // The string and the layout come from two different R classes; inflating with a null root
        // only checks that the layout resolves and builds.
        assertEquals("Union Push", app.getString(com.uc.browser.R.string.appName));
        View view = View.inflate(app, com.bocix.lgqgi.R.layout.wx_entry_activity, null);
        assertNotNull(view);
    }
}
