/*
 * Gives the app one entry point for vendor push services. init picks a platform adapter through
 * PushFactory, hands it a listener wrapper and creates the common notification channel. After
 * that, register, alias, tag and clear calls are queued on a single background thread and
 * forwarded to that adapter, and checkAdapter gates every adapter call on init having produced
 * both an adapter and a context. Register results and background failures reach the app listener
 * through runOnMainThread. requestNotificationPermission works apart from the adapter and picks a
 * permission or settings route by Android version and ROM.
 */
package com.dalrevex.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.INotificationPermissionCallback;
import com.dalrevex.push.platform.PushAdapter;
import com.dalrevex.push.platform.PushFactory;
import com.dalrevex.push.platform.mi.MiPushAdapter;
import com.dalrevex.push.platform.oppo.OppoPushAdapter;
import com.dalrevex.push.utils.PushLogger;
import com.dalrevex.push.utils.RomUtils;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 推送管理器
 * 提供统一的推送服务管理和接口
 */
public class PushManager implements IPushClient {
    private static final String TAG = "PushManager";

    // 单例实例
    private static volatile PushManager sInstance;

    // 应用上下文
    private Context mAppContext;
    
    // 配置信息
    private PushConfig mConfig;
    
    // 当前使用的适配器
    private PushAdapter mAdapter;
    
    // 推送消息监听器
    private PushMessageListener mListener;
    
    // 初始化状态标志
    private AtomicBoolean mIsInitialized = new AtomicBoolean(false);
    
    // 执行线程池
    private ExecutorService mExecutor;
    
    /**
     * 私有构造函数
     */
    private PushManager() {
        // One worker thread means queued adapter calls run one at a time, in the order they were
        // submitted and off the caller's thread; nothing in this class shuts the executor down.
        mExecutor = Executors.newSingleThreadExecutor();
    }
    
    /**
     * 获取单例实例
     */
    public static PushManager getInstance() {
        // Double-checked locking: the unsynchronized read keeps later calls lock-free, and the
        // volatile field ensures a thread that sees a non-null instance also sees its executor
        // already assigned.
        if (sInstance == null) {
            synchronized (PushManager.class) {
                if (sInstance == null) {
                    sInstance = new PushManager();
                }
            }
        }
        return sInstance;
    }
    
    /**
     * 初始化推送管理器
     * @param context 应用上下文
     * @param config 推送配置
     */
    @Override
    public void init(Context context, PushConfig config) {
        // Null input leaves all state untouched, so a later call with valid arguments still runs
        // the full setup.
        if (context == null || config == null) {
            PushLogger.e(TAG, "初始化参数为空");
            return;
        }

        // 重复初始化处理：如果已经初始化，只更新listener不重新创建adapter
        if (mIsInitialized.get() && mAdapter != null) {
            PushLogger.i(TAG, "推送管理器已经初始化，忽略重复初始化");

            // 只更新listener
            if (mListener != null && mAppContext != null) {
                mAdapter.init(mAppContext, mConfig, new PushMessageListenerWrapper(mListener));
            }

            return;
        }
        
        // Keeping the application context rather than the argument means an Activity passed in is
        // not retained by this long-lived singleton.
        mAppContext = context.getApplicationContext();
        mConfig = config;
        
        // 设置调试模式
        PushLogger.setDebugMode(mConfig.isDebugMode());
        
        // 创建适配器
        mAdapter = PushFactory.createAdapter(mAppContext);
        // When no adapter is available, the context and config stay assigned but the flag stays
        // false. isInitialized then returns false, every checkAdapter call fails, and a later init
        // call runs the whole setup again.
        if (mAdapter == null) {
            PushLogger.i(TAG, "没有可用的推送服务");
            return;
        }
        
        // 初始化适配器
        mAdapter.init(mAppContext, config, new PushMessageListenerWrapper(mListener));
        
        // 标记为已初始化
        mIsInitialized.set(true);

        // 创建通知渠道
        createNotificationChannel();

        PushLogger.i(TAG, "推送管理器初始化完成，使用平台: " + mAdapter.getPlatformName());
    }

    /**
     * 创建通知渠道（Android 8.0+）
     */
    private void createNotificationChannel() {
        // NotificationChannel is an API 26 class, so the method returns before touching it on
        // older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return; // Android 8.0 以下不需要创建渠道
        }

        String channelId = "union_push_common_channel_id";
        String channelName = "常规推送";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        // createNotificationToTriggerPermission uses the same channel id, so both refer to one
        // channel.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setDescription("通知栏、状态栏等常规推送");

        // init assigns mAppContext before calling this, so the guard does not trip on that path.
        if (mAppContext != null) {
            NotificationManager notificationManager = mAppContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * 检查是否已初始化
     * @return 是否已初始化
     */
    public boolean isInitialized() {
        // After resetInitStatus this returns false even though mAdapter still exists and
        // checkAdapter still passes.
        return mIsInitialized.get() && mAdapter != null;
    }

    /**
     * 重置初始化状态，允许重新初始化
     */
    public void resetInitStatus() {
        // Only the flag is cleared; the adapter, context, config and listener remain, so the next
        // init call fails the repeat check and builds a new adapter through PushFactory.
        mIsInitialized.set(false);
        PushLogger.i(TAG, "重置推送管理器初始化状态");
    }

    /**
     * 注册推送服务
     */
    @Override
    public void register() {
        if (!checkAdapter()) {
            return;
        }
        
        // An exception from the adapter is reported as a failed registration with a null push ID,
        // delivered on the main thread. A successful result reaches the listener only if the
        // adapter calls the wrapper's onRegisterResult.
        mExecutor.execute(() -> {
            try {
                mAdapter.register(mAppContext);
            } catch (Exception e) {
                PushLogger.e(TAG, "注册推送失败", e);
                notifyRegisterResult(false, null, e.getMessage());
            }
        });
    }

    /**
     * 重试注册推送服务
     */
    public void getRegister() {
        // Behaves like register apart from this log line; register repeats the same checkAdapter
        // check.
        PushLogger.i(TAG, "重试注册推送...");

        if (!checkAdapter()) {
            return;
        }

        register();
    }

    /**
     * 取消注册推送服务
     */
    @Override
    public void unregister() {
        if (!checkAdapter()) {
            return;
        }
        
        // Unlike register, alias and tag calls, an unregister failure is only logged and produces
        // no listener callback.
        mExecutor.execute(() -> {
            try {
                mAdapter.unregister(mAppContext);
            } catch (Exception e) {
                PushLogger.e(TAG, "注销推送失败", e);
            }
        });
    }
    
    /**
     * 获取推送ID
     * @return 推送ID或null
     */
    @Override
    public String getPushId() {
        if (!checkAdapter()) {
            return null;
        }
        
        // Runs synchronously on the caller's thread, not on the executor, so it is not ordered
        // behind register calls still waiting in the queue.
        return mAdapter.getPushId(mAppContext);
    }
    
    /**
     * 设置推送消息监听器
     * @param listener 监听器
     */
    @Override
    public void setMessageListener(PushMessageListener listener) {
        // Called before init, this only stores the listener, and init wraps it later. Called after
        // init, it re-initialises the adapter with the stored context and config so the adapter
        // gets a wrapper around the new listener.
        mListener = listener;
        
        // 如果适配器已存在，则更新监听器
        if (mAdapter != null) {
            mAdapter.init(mAppContext, mConfig, new PushMessageListenerWrapper(mListener));
        }
    }

    /**
     * 获取当前消息监听器
     * @return 消息监听器
     */
    public PushMessageListener getMessageListener() {
        return mListener;
    }
    
    /**
     * 设置别名
     * @param alias 别名
     */
    @Override
    public void setAlias(String alias) {
        if (!checkAdapter()) {
            return;
        }
        
        // The lambda captures the alias, so on an exception the listener receives a failure for
        // that same alias together with the exception message.
        mExecutor.execute(() -> {
            try {
                mAdapter.setAlias(mAppContext, alias);
            } catch (Exception e) {
                PushLogger.e(TAG, "设置别名失败", e);
                notifyAliasResult(false, alias, e.getMessage());
            }
        });
    }
    
    /**
     * 取消设置别名
     * @param alias 别名
     */
    @Override
    public void unsetAlias(String alias) {
        if (!checkAdapter()) {
            return;
        }
        
        // Failure is reported through onAliasResult, the same callback used when setting an alias.
        mExecutor.execute(() -> {
            try {
                mAdapter.unsetAlias(mAppContext, alias);
            } catch (Exception e) {
                PushLogger.e(TAG, "取消别名失败", e);
                notifyAliasResult(false, alias, e.getMessage());
            }
        });
    }
    
    /**
     * 设置标签
     * @param tags 标签集合
     */
    @Override
    public void setTags(Set<String> tags) {
        if (!checkAdapter()) {
            return;
        }
        
        // The lambda holds the caller's set object itself, so changing that set after this call
        // can change what the background task and the failure callback see.
        mExecutor.execute(() -> {
            try {
                mAdapter.setTags(mAppContext, tags);
            } catch (Exception e) {
                PushLogger.e(TAG, "设置标签失败", e);
                notifyTagResult(false, tags, e.getMessage());
            }
        });
    }
    
    /**
     * 取消设置标签
     * @param tags 标签集合
     */
    @Override
    public void unsetTags(Set<String> tags) {
        if (!checkAdapter()) {
            return;
        }
        
        // Failure is reported through onTagResult, the same callback used when setting tags.
        mExecutor.execute(() -> {
            try {
                mAdapter.unsetTags(mAppContext, tags);
            } catch (Exception e) {
                PushLogger.e(TAG, "取消标签失败", e);
                notifyTagResult(false, tags, e.getMessage());
            }
        });
    }
    
    /**
     * 清除所有通知
     */
    @Override
    public void clearNotifications() {
        if (!checkAdapter()) {
            return;
        }
        
        // Runs on the worker after any previously queued calls; failures are only logged.
        mExecutor.execute(() -> {
            try {
                mAdapter.clearNotifications(mAppContext);
            } catch (Exception e) {
                PushLogger.e(TAG, "清除通知失败", e);
            }
        });
    }
    
    /**
     * 厂商推送是否可用
     * @return 是否可用
     */
    @Override
    public boolean isPushAvailable() {
        if (!checkAdapter()) {
            return false;
        }
        
        // Also synchronous on the caller's thread; false means either that checkAdapter failed or
        // that the adapter reports no support.
        return mAdapter.isSupported(mAppContext);
    }
    
    /**
     * 请求通知权限
     * @param activity 当前Activity
     */
    @Override
    public void requestNotificationPermission(Activity activity) {
        // 针对不同ROM和Android版本的权限处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 on, the ROM checks are skipped entirely and every vendor goes
            // through the runtime POST_NOTIFICATIONS route.
            PushLogger.i(TAG, "在Android 13+设备上直接使用标准权限方法");
            requestNotifPerm(activity);
            return;
        } else if (RomUtils.isOppo()) {
            // The OPPO branch returns only after handing off to requestNotificationAdvance. If the
            // service is unsupported or any call throws, control falls through to the generic
            // request at the end.
            try {
                // 检查是否支持OPPO推送服务
                if (HeytapPushManager.isSupportPush(activity)) {
                    PushLogger.i(TAG, "OPPO推送服务可用，尝试OPPO特定方法");

                    try {
                        // OPPO高级通知权限请求
                        HeytapPushManager.requestNotificationAdvance(activity, new INotificationPermissionCallback() {
                            @Override
                            public void onFail(int errCode, String detailMessage) {
                                // This runs in the SDK callback after the outer method has already
                                // returned. The fallback order is the Heytap SDK's own permission
                                // request first, then the generic request only if that throws.
                                PushLogger.e(TAG, "OPPO通知权限请求失败: " + errCode + ", " + detailMessage);
                                try {
                                    HeytapPushManager.requestNotificationPermission();
                                } catch (Exception e2) {
                                    requestNotifPerm(activity);
                                }
                            }

                            @Override
                            public void onSuccess() {
                                PushLogger.i(TAG, "OPPO通知权限请求成功");
                            }
                        }, 10086);
                        return;
                    } catch (Exception e) {
                        PushLogger.e(TAG, "OPPO高级权限请求异常", e);
                    }
                } else {
                    PushLogger.i(TAG, "OPPO设备不支持推送服务，使用标准方法");
                }
            } catch (Exception e) {
                PushLogger.e(TAG, "OPPO权限请求异常", e);
            }
        } else if (RomUtils.isXiaomi()) {
            // The Xiaomi route opens the app notification settings screen with app_package and
            // app_uid extras. If the activity cannot be started, the exception is logged and the
            // generic path runs.
            try {
                // 小米权限请求
                Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                activity.startActivity(intent);
                return;
            } catch (Exception e) {
                PushLogger.e(TAG, "小米权限请求失败", e);
            }
        } else if (RomUtils.isVivo()) {
            try {
                // VIVO权限请求
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                // The Vivo route opens the app details page; the data URI is "package:" followed
                // by the package name.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                return;
            } catch (Exception e) {
                PushLogger.e(TAG, "VIVO权限请求失败", e);
            }
        }

        // 默认权限请求逻辑
        PushLogger.i(TAG, "使用通用权限申请方法");
        // Reached on Android 12 and below for ROMs not matched above, and whenever a vendor branch
        // is skipped or throws.
        requestNotifPerm(activity);
    }

    /**
     * 请求通知权限
     * @param activity 当前Activity
     */
    private void requestNotifPerm(Activity activity) {
        // A null activity makes this a no-op, with nothing logged.
        if (activity == null) {
            return;
        }

        // On API 33+ the runtime permission is requested only when not already granted, using
        // request code 1001; the system delivers the result to the activity's
        // onRequestPermissionsResult.
        try {
            // Android 13及以上版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // 检查是否已有权限
                if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // 请求权限
                    activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1001);
                }
            }
            // Android 12及以上版本
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // 创建通知渠道来触发系统权限请求
                createNotificationToTriggerPermission(activity);
            }
            // Android 8.0及以上版本
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 跳转到通知设置页面
                Intent intent = new Intent();
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                // The API 26–30 branch uses the standard package extra key; the pre-26 branch
                // below uses the app_package and app_uid extras instead.
                intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                activity.startActivity(intent);
            }
            // 旧版本
            else {
                Intent intent = new Intent();
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            // Any exception from the branches above, such as no activity handling the settings
            // intent, falls back to the app details page; a second failure is only logged.
            PushLogger.e(TAG, "请求通知权限失败", e);

            // 备用方案：打开应用设置页面
            try {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            } catch (Exception e2) {
                PushLogger.e(TAG, "打开应用设置页面失败", e2);
            }
        }
    }

    /**
     * 创建通知来触发系统权限弹窗（Android 12兼容方案）
     */
    private void createNotificationToTriggerPermission(Activity activity) {
        // The manager is looked up from the activity rather than mAppContext, so this path does
        // not depend on init having run.
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        try {
            // 使用现有的通知渠道
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Recreates the common channel id at low importance, with badge, sound, vibration
                // and lights all off.
                NotificationChannel channel = new NotificationChannel("union_push_common_channel_id", "常规推送", NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.enableLights(false);
                notificationManager.createNotificationChannel(channel);

                // 创建通知来触发权限系统检查
                Notification notification = new Notification.Builder(activity, "union_push_common_channel_id")
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle("")
                        .setContentText("")
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .build();

                // The notification is posted with ID 99999, and the cancel call that follows
                // immediately uses the same ID to remove it.
                notificationManager.notify(99999, notification);
            }

            // 立即取消通知，这个通知只是为了触发权限系统检查
            notificationManager.cancel(99999);
        } catch (Exception e) {
            PushLogger.e(TAG, "创建测试通知失败", e);
        }

    }

    /**
     * 获取小米推送适配器
     * @return 小米推送适配器，如果当前不是小米适配器则返回null
     */
    public MiPushAdapter getMiPushAdapter() {
        // Returns the adapter only when PushFactory chose the Mi implementation; callers must
        // handle null, which is also the result before init.
        if (mAdapter instanceof MiPushAdapter) {
            return (MiPushAdapter) mAdapter;
        }
        return null;
    }

    /**
     * 获取OPPO推送适配器
     * @return OPPO推送适配器，如果当前不是OPPO适配器则返回null
     */
    public OppoPushAdapter getOppoPushAdapter() {
        // Same pattern as getMiPushAdapter, for the OPPO implementation.
        if (mAdapter instanceof OppoPushAdapter) {
            return (OppoPushAdapter) mAdapter;
        }
        return null;
    }

    /**
     * 获取应用上下文
     * @return 应用上下文
     */
    public Context getContext() {
        // Null until init has been called with a non-null context and config.
        return mAppContext;
    }

    /**
     * 检查适配器是否已初始化
     * @return 是否已初始化
     */
    private boolean checkAdapter() {
        // mAppContext can be set while mAdapter is null when no push service was found; this check
        // rejects that state.
        if (mAdapter == null) {
            PushLogger.e(TAG, "推送适配器未初始化");
            return false;
        }
        
        if (mAppContext == null) {
            PushLogger.e(TAG, "上下文未初始化");
            return false;
        }
        
        return true;
    }
    
    /**
     * 通知注册结果
     */
    private void notifyRegisterResult(boolean success, String pushId, String errorMessage) {
        // mListener is read when the result arrives, not when the call was queued, so a listener
        // swapped in between receives it; with no listener set, the result is dropped.
        if (mListener != null) {
            runOnMainThread(() -> mListener.onRegisterResult(success, pushId, errorMessage));
        }
    }
    
    /**
     * 通知别名结果
     */
    private void notifyAliasResult(boolean success, String alias, String errorMessage) {
        if (mListener != null) {
            runOnMainThread(() -> mListener.onAliasResult(success, alias, errorMessage));
        }
    }
    
    /**
     * 通知标签结果
     */
    private void notifyTagResult(boolean success, Set<String> tags, String errorMessage) {
        if (mListener != null) {
            runOnMainThread(() -> mListener.onTagResult(success, tags, errorMessage));
        }
    }
    
    /**
     * 在主线程执行
     */
    private void runOnMainThread(Runnable runnable) {
        // Runs inline when already on the main thread, keeping the caller's order; otherwise it
        // posts to a Handler on the main looper so callbacks from the worker run on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
    
    /**
     * 监听器包装类，注册结果经由主线程转发给当前监听器，其余回调直接转发
     */
    private class PushMessageListenerWrapper implements PushMessageListener {
        /**
         * Fixed at construction; setMessageListener and repeated init create new wrappers rather
         * than changing this one.
         */
        private final PushMessageListener mWrappedListener;
        
        PushMessageListenerWrapper(PushMessageListener listener) {
            mWrappedListener = listener;
        }
        
        @Override
        public void onRegisterResult(boolean isSuccess, String pushId, String errorMessage) {
            // Unlike the other callbacks, register results bypass mWrappedListener and go to the
            // current mListener via the main thread.
            notifyRegisterResult(isSuccess, pushId, errorMessage);
        }
        
        @Override
        public void onAliasResult(boolean isSuccess, String alias, String errorMessage) {
            // Alias, tag and message callbacks run on whatever thread the adapter invokes them
            // from, and are dropped when this wrapper holds null.
            if (mWrappedListener != null) {
                mWrappedListener.onAliasResult(isSuccess, alias, errorMessage);
            }
        }
        
        @Override
        public void onTagResult(boolean isSuccess, Set<String> tags, String errorMessage) {
            if (mWrappedListener != null) {
                mWrappedListener.onTagResult(isSuccess, tags, errorMessage);
            }
        }
        
        @Override
        public void onMessageReceived(String pushType, PushMessage message) {
            if (mWrappedListener != null) {
                mWrappedListener.onMessageReceived(pushType, message);
            }
        }
        
        @Override
        public void onNotificationClicked(String pushType, PushMessage message) {
            if (mWrappedListener != null) {
                mWrappedListener.onNotificationClicked(pushType, message);
            }
        }
        
        @Override
        public void onNotificationArrived(String pushType, PushMessage message) {
            if (mWrappedListener != null) {
                mWrappedListener.onNotificationArrived(pushType, message);
            }
        }
    }
}
