/*
 * Tests PushManager itself on a device reported as Xiaomi: choosing the adapter, creating the
 * notification channel, the init rules, late listeners, message copies and debug logging. It also
 * tests how the notification permission is requested for each maker and Android version. The
 * permission tests fake the maker and SDK_INT and inspect the shadow activity for a permission
 * request or a started settings screen. They also read the log for the OPPO outcomes.
 */
package com.dalrevex.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest extends PushTestSupport {
    /**
     * The Xiaomi config with an id and key, used wherever a successful init is wanted.
     */
    private static final PushConfig MI = new PushConfig.Builder().setMiPush("mi-id", "mi-key").build();

    @Override
    protected String maker() {
        return "Xiaomi";
    }

    /** Asks for the notification permission on a device of the given maker and Android version. */
    private ShadowActivity requestPermissionOn(String maker, int sdk) {
        // The maker is set before the activity is built and the request made, so the manager's ROM
        // checks see it.
        ShadowBuild.setManufacturer(maker);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            manager.requestNotificationPermission(activity);
        } finally {
            // Put back even if the request throws, so later tests run with the default SDK level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // The shadow records both a runtime permission request and any settings activity started.
        return shadowOf(activity);
    }

    @Test
    public void startUpPicksTheVendorAdapterAndCreatesTheChannel() {
        // Before init no adapter exists, so push is not available.
        assertFalse(manager.isPushAvailable());
        init(MI);
        assertTrue(manager.isInitialized());
        assertTrue(manager.isPushAvailable());
        assertNotNull(manager.getMiPushAdapter());
        assertNull(manager.getOppoPushAdapter());
        // init creates the common notification channel under this id.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("union_push_common_channel_id"));
        assertTrue(log("PushManager", Log.INFO).contains("推送管理器初始化完成，使用平台: xiaomi"));
    }

    @Test
    public void nullArgumentsOrAnUnknownRomLeaveTheManagerUninitialized() throws Exception {
        manager.init(null, MI);
        manager.init(app, null);
        // A null context or config leaves the manager uninitialised.
        assertFalse(manager.isInitialized());

        ShadowBuild.setManufacturer("samsung");
        init(MI);
        // A maker that matches none of the supported ROMs also leaves it uninitialised.
        assertFalse(manager.isInitialized());
        manager.register();
        manager.setAlias("a");
        assertNull(manager.getPushId());
        assertFalse(manager.isPushAvailable());
        assertNull(manager.getMiPushAdapter());
        settle();
        // Calls on an uninitialised manager do nothing and produce no callbacks.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void aRepeatInitKeepsTheFirstConfigUntilReset() throws Exception {
        init(new PushConfig.Builder().build());
        init(MI);
        manager.register();
        settle();
        // The second init is ignored, so the keyless first config is still in force and
        // registering fails.
        assertEquals(Arrays.asList("register false null AppId或AppKey为空"), calls);

        calls.clear();
        manager.resetInitStatus();
        assertFalse(manager.isInitialized());
        init(MI);
        manager.register();
        settle();
        // After resetInitStatus a new init takes effect and registering succeeds.
        assertEquals("register true " + manager.getPushId() + " null", calls.get(0));
    }

    @Test
    public void aListenerSetAfterInitGetsTheResults() throws Exception {
        manager.init(app, MI);
        PushMessageListener later = new SimplePushMessageListener() {
            @Override
            public void onAliasResult(boolean ok, String alias, String error) {
                calls.add("alias " + ok + " " + alias + " " + error);
            }
        };
        manager.setMessageListener(later);
        assertSame(later, manager.getMessageListener());
        manager.register();
        manager.setAlias("");
        settle();
        // The empty alias is refused and reported to the listener set after init; the register
        // result does not appear because this listener only records alias results.
        assertEquals(Arrays.asList("alias false  参数为空"), calls);
    }

    @Test
    public void aReusedMessageBuilderLeavesEarlierMessagesAlone() {
        PushMessage.Builder builder = new PushMessage.Builder().addExtra("a", "1");
        PushMessage first = builder.build();
        builder.addExtra("a", "2").addExtra("b", "3");
        // Adding to the builder after build leaves the first message's extras as they were, so
        // build hands out its own map.
        assertEquals(Collections.singletonMap("a", "1"), first.getExtra());
        assertEquals(2, builder.build().getExtra().size());
    }

    @Test
    public void debugLinesPrintOnlyInDebugMode() {
        init(MI);
        // With debug mode off, adapter debug lines are dropped while info lines still print.
        assertTrue(log("MiPushAdapter", Log.DEBUG).isEmpty());
        assertTrue(log("MiPushAdapter", Log.INFO).contains("小米推送初始化完成"));

        manager.resetInitStatus();
        init(new PushConfig.Builder().setMiPush("mi-id", "mi-key").setDebugMode(true).build());
        // With debug mode on, the adapter's single debug line appears.
        assertEquals(Collections.singletonList("开启调试日志"), log("MiPushAdapter", Log.DEBUG));
    }

    @Test
    public void android13AndUpAsksForThePermissionUnlessGranted() {
        ShadowActivity.PermissionsRequest request = requestPermissionOn("Xiaomi", 35).getLastRequestedPermission();
        // On API 35 the manager asks for POST_NOTIFICATIONS at runtime with request code 1001.
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, no request is made.
        assertNull(requestPermissionOn("Xiaomi", 35).getLastRequestedPermission());
    }

    @Test
    public void belowAndroid13EachRomHasItsOwnRequest() {
        Intent xiaomi = requestPermissionOn("Xiaomi", 31).getNextStartedActivity();
        // Below API 33 a Xiaomi device is sent to the app notification settings, with the package
        // in the "app_package" extra.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", xiaomi.getAction());
        assertEquals(app.getPackageName(), xiaomi.getStringExtra("app_package"));

        Intent vivo = requestPermissionOn("vivo", 31).getNextStartedActivity();
        // vivo is sent to the app details screen, with the package as a "package:" URI.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", vivo.getAction());
        assertEquals("package:" + app.getPackageName(), vivo.getDataString());

        ShadowActivity oppo = requestPermissionOn("OPPO", 31);
        shadowOf(Looper.getMainLooper()).idle();
        // OPPO starts no activity, and the outcome is only logged once the main looper has run.
        assertNull(oppo.getNextStartedActivity());
        assertTrue(log("PushManager", Log.INFO).contains("OPPO通知权限请求成功"));

        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        requestPermissionOn("OPPO", 31);
        shadowOf(Looper.getMainLooper()).idle();
        // With notifications disabled the OPPO request is logged as failed.
        assertTrue(log("PushManager", Log.ERROR).get(0).startsWith("OPPO通知权限请求失败: "));
    }

    @Test
    public void belowAndroid13OtherRomsTakeThePathOfTheirVersion() {
        requestPermissionOn("samsung", 31);
        // On API 31 an unmatched maker starts no settings screen but has the common channel
        // created.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("union_push_common_channel_id"));

        Intent oreo = requestPermissionOn("samsung", 26).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", oreo.getAction());
        // On API 26 the package goes in the platform's APP_PACKAGE extra.
        assertEquals(app.getPackageName(), oreo.getStringExtra("android.provider.extra.APP_PACKAGE"));

        Intent older = requestPermissionOn("samsung", 25).getNextStartedActivity();
        assertEquals(app.getPackageName(), older.getStringExtra("app_package"));
        // Below 26 only the "app_package" extra is set.
        assertNull(older.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }
}
