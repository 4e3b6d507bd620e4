/*
 * Connects the app's push abstraction to the Heytap push SDK on OPPO devices. `init` stores the
 * listener and hands the app key and secret to OppoPushHelper. It then starts the SDK with one
 * shared callback object. `register` starts the SDK again if needed, falls back to the helper's
 * stored credentials, and asks the SDK to register. Results arrive later on the inner callback,
 * which caches the registration id and reports to the listener. On failure it schedules a retry
 * through PushManager on the main thread, after 5, 10 and then 30 seconds. The init flag, retry
 * counter and cached id are shared by the public methods and that callback.
 */
package com.dalrevex.push.platform.oppo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.dalrevex.push.PushConfig;
import com.dalrevex.push.PushManager;
import com.dalrevex.push.PushMessageListener;
import com.dalrevex.push.platform.PushAdapter;
import com.dalrevex.push.utils.PushLogger;
import com.dalrevex.push.utils.RomUtils;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * OPPO推送适配器
 */
public class OppoPushAdapter implements PushAdapter {
    private static final String TAG = "OppoPushAdapter";
    private static final String PLATFORM = "oppo";
    
    // 重试策略参数
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Indexed by the zero-based retry attempt. With three entries and `MAX_RETRY_COUNT` of 3, the
     * index in `tryRetryRegister` is always 0, 1 or 2, so the clamp there only matters if the
     * count grows past the array length.
     */
    private static final long[] RETRY_DELAYS = {5000, 10000, 30000}; // 5秒, 10秒, 30秒

    private Context mContext;
    private PushMessageListener mListener;
    /**
     * Cached registration id. It is filled by a successful `onRegister` or lazily by `getPushId`,
     * and set back to null by `unregister`.
     */
    private String mRegId;
    private String mAppKey;
    private String mAppSecret;
    private OppoPushCallback mPushCallback;
    /**
     * Becomes true only after both the SDK init and `setPushCallback` succeed. `register` reads it
     * to decide whether to start the SDK again first.
     */
    private AtomicBoolean mIsInitSuccess = new AtomicBoolean(false);
    /**
     * Counts retries since the last success. It is reset to 0 by a successful `onRegister` or once
     * all retries are used up.
     */
    private AtomicInteger mRetryCount = new AtomicInteger(0);
    /**
     * Bound to the main looper, so delayed retries run on the main thread. `unregister` removes
     * every task posted here.
     */
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());

    @Override
    public void init(Context context, PushConfig config, PushMessageListener listener) {
        // A null context or config returns before the listener is stored.
        if (context == null || config == null) {
            PushLogger.e(TAG, "初始化参数为空");
            return;
        }

        // The listener is stored before the repeat check and the SDK init, so a repeat init hands
        // over a new listener, and it is kept even if that init throws.
        mListener = listener;

        // 避免重复初始化
        if (mIsInitSuccess.get()) {
            // Because this return comes before the config is read, a later `init` with different
            // credentials keeps the earlier ones.
            PushLogger.d(TAG, "OPPO推送已触发初始化，无须重复调用");
            return;
        }
        
        // 获取OPPO特定配置
        mAppKey = config.getOppoAppKey();
        mAppSecret = config.getOppoAppSecret();
        
        // 设置配置信息到OppoPushHelper
        if (!TextUtils.isEmpty(mAppKey) && !TextUtils.isEmpty(mAppSecret)) {
            // The helper gets credentials only when both are non-empty. Otherwise `register` later
            // finds them empty here and reads whatever the helper already holds.
            OppoPushHelper.setConfig(mAppKey, mAppSecret);
        }
        
        // 初始化推送回调
        if (mPushCallback == null) {
            // One callback instance is reused across `init`, re-init in `register`, and the
            // register request itself, so every SDK result lands in the same object.
            mPushCallback = new OppoPushCallback();
        }
        
        // 初始化OPPO推送SDK
        // OPPO推送使用HeytapPushManager进行初始化，debug参数在init方法中控制
        if (config.isDebugMode()) {
            PushLogger.d(TAG, "开启调试日志");
        } else {
            PushLogger.d(TAG, "关闭调试日志");
        }
        
        try {
            // The debug flag goes straight to the SDK; the log lines above only record which mode
            // was chosen.
            HeytapPushManager.init(context, config.isDebugMode());
            // 设置推送回调
            HeytapPushManager.setPushCallback(mPushCallback);
            mIsInitSuccess.set(true);
            PushLogger.i(TAG, "OPPO推送初始化完成");
        } catch (Exception e) {
            // Leaving the flag false makes the next `register` call try to initialize again.
            mIsInitSuccess.set(false);
            PushLogger.e(TAG, "OPPO推送初始化失败", e);
        }
    }

    @Override
    public void register(Context context) {
        if (context == null) {
            PushLogger.e(TAG, "注册参数为空");
            return;
        }

        this.mContext = context;
        
        try {
            // 检查SDK是否初始化成功
            if (!mIsInitSuccess.get()) {
                PushLogger.i(TAG, "OPPO推送未初始化成功，尝试重新初始化");
                try {
                    // The config from `init` is not kept, so this re-init always passes debug off.
                    HeytapPushManager.init(context, false);
                    // 设置推送回调
                    if (mPushCallback == null) {
                        mPushCallback = new OppoPushCallback();
                    }
                    HeytapPushManager.setPushCallback(mPushCallback);
                    mIsInitSuccess.set(true);
                    PushLogger.i(TAG, "OPPO推送重新初始化成功");
                } catch (Exception e) {
                    mIsInitSuccess.set(false);
                    PushLogger.e(TAG, "OPPO推送重新初始化失败", e);
                    if (mListener != null) {
                        // A failed re-init reports to the listener and returns without scheduling
                        // a retry, unlike the exception path at the end of this method.
                        mListener.onRegisterResult(false, null, "OPPO推送初始化失败: " + e.getMessage());
                    }
                    return;
                }
            }

            // 如果AppKey和AppSecret未设置,尝试从OppoPushHelper中读取
            if (TextUtils.isEmpty(mAppKey) || TextUtils.isEmpty(mAppSecret)) {
                // Fallback to the values stored in the helper's static fields by an earlier
                // `setConfig`.
                mAppKey = OppoPushHelper.getAppKey(context);
                mAppSecret = OppoPushHelper.getAppSecret(context);
                
                if (TextUtils.isEmpty(mAppKey) || TextUtils.isEmpty(mAppSecret)) {
                    PushLogger.e(TAG, "AppKey或AppSecret为空");
                    if (mListener != null) {
                        mListener.onRegisterResult(false, null, "AppKey或AppSecret为空");
                    }
                    return;
                }
            }

            // OPPO推送注册
            HeytapPushManager.register(context, mAppKey, mAppSecret, mPushCallback);
            PushLogger.i(TAG, "注册OPPO推送");
        } catch (Exception e) {
            PushLogger.e(TAG, "注册OPPO推送失败", e);
            if (mListener != null) {
                // The failure is reported first, then a retry is scheduled with code -1, marking a
                // local exception rather than an SDK response code.
                mListener.onRegisterResult(false, null, e.getMessage());
            }
            // 尝试重试注册
            tryRetryRegister(-1);
        }
    }

    @Override
    public void unregister(Context context) {
        // Pending retries are cancelled first so a scheduled re-registration cannot run after
        // unregistering. The retry counter itself is not reset here.
        try {
            // 取消所有重试任务
            mRetryHandler.removeCallbacksAndMessages(null);
            // OPPO推送注销
            HeytapPushManager.unRegister();
            mRegId = null;
            PushLogger.i(TAG, "注销OPPO推送");
        } catch (Exception e) {
            PushLogger.e(TAG, "注销OPPO推送失败", e);
        }
    }

    @Override
    public void setAlias(Context context, String alias) {
        // The alias and tag methods only log and report failure to the listener, passing back the
        // alias or tags they were given.
        PushLogger.w(TAG, "OPPO推送不支持别名功能");
        if (mListener != null) {
            mListener.onAliasResult(false, alias, "OPPO推送不支持别名功能");
        }
    }

    @Override
    public void unsetAlias(Context context, String alias) {
        PushLogger.w(TAG, "OPPO推送不支持别名功能");
        if (mListener != null) {
            mListener.onAliasResult(false, alias, "OPPO推送不支持别名功能");
        }
    }

    @Override
    public void setTags(Context context, Set<String> tags) {
        PushLogger.w(TAG, "OPPO推送不支持标签功能");
        if (mListener != null) {
            mListener.onTagResult(false, tags, "OPPO推送不支持标签功能");
        }
    }

    @Override
    public void unsetTags(Context context, Set<String> tags) {
        PushLogger.w(TAG, "OPPO推送不支持标签功能");
        if (mListener != null) {
            mListener.onTagResult(false, tags, "OPPO推送不支持标签功能");
        }
    }

    @Override
    public String getPushId(Context context) {
        // 如果已从回调缓存，直接返回
        if (!TextUtils.isEmpty(mRegId)) {
            return mRegId;
        }
        
        // An empty cache falls through to the SDK. Its answer is cached even when empty, in which
        // case the next call asks the SDK again.
        try {
            // 从SDK获取RegId
            mRegId = HeytapPushManager.getRegisterID();
            return mRegId;
        } catch (Exception e) {
            PushLogger.e(TAG, "获取RegId失败", e);
            return null;
        }
    }

    @Override
    public void clearNotifications(Context context) {
        // 通过HeytapPushManager.clearNotifications清除通知
        try {
            HeytapPushManager.clearNotifications();
            PushLogger.i(TAG, "清除通知");
        } catch (Exception e) {
            PushLogger.e(TAG, "清除通知失败", e);
        }
    }

    @Override
    public boolean isSupported(Context context) {
        // The brand check runs first so the SDK is queried only on OPPO devices. Any exception is
        // treated as unsupported.
        try {
            // 1. 首先检查设备是否为OPPO品牌
            if (!RomUtils.isOppo()) {
                return false;
            }
            
            // 2. 检查OPPO推送SDK是否支持
            return HeytapPushManager.isSupportPush(context);
        } catch (Exception e) {
            PushLogger.e(TAG, "检测OPPO推送是否支持失败", e);
            return false;
        }
    }
    
    /**
     * 检查SDK是否初始化成功
     */
    public boolean isInitSuccess() {
        return mIsInitSuccess.get();
    }
    
    /**
     * 暂停推送
     */
    public void pausePush() {
        try {
            HeytapPushManager.pausePush();
            PushLogger.i(TAG, "暂停推送");
        } catch (Exception e) {
            PushLogger.e(TAG, "暂停推送失败", e);
        }
    }
    
    /**
     * 恢复推送
     */
    public void resumePush() {
        try {
            HeytapPushManager.resumePush();
            PushLogger.i(TAG, "恢复推送");
        } catch (Exception e) {
            PushLogger.e(TAG, "恢复推送失败", e);
        }
    }
    
    /**
     * 获取推送状态
     * 
     * 注意：结果通过 OppoPushCallback 的 onGetPushStatus 方法异步回调
     */
    public void getPushStatus() {
        try {
            // The status arrives later on the callback's `onGetPushStatus`, which only logs it.
            HeytapPushManager.getPushStatus();
            PushLogger.i(TAG, "获取推送状态");
        } catch (Exception e) {
            PushLogger.e(TAG, "获取推送状态失败", e);
        }
    }
    
    /**
     * 获取通知状态
     * 
     * 注意：结果通过 OppoPushCallback 的 onGetNotificationStatus 方法异步回调
     */
    public void getNotificationStatus() {
        try {
            HeytapPushManager.getNotificationStatus();
            PushLogger.i(TAG, "获取通知状态");
        } catch (Exception e) {
            PushLogger.e(TAG, "获取通知状态失败", e);
        }
    }

    @Override
    public String getPlatformName() {
        return PLATFORM;
    }

    /**
     * OPPO推送回调实现类
     */
    private class OppoPushCallback implements ICallBackResultService {

        @Override
        public void onRegister(int responseCode, String registerId, String packageName, String message) {
            // responseCode 0 表示成功，其他表示失败
            if (responseCode == 0) {
                // A zero code caches the id and resets the retry count, so a later failure again
                // gets the full three retries.
                mRegId = registerId;
                PushLogger.i(TAG, "OPPO推送注册成功: " + registerId);
                // 注册成功，重置重试计数
                mRetryCount.set(0);
                if (mListener != null) {
                    mListener.onRegisterResult(true, registerId, null);
                }
            } else {
                // The listener hears about every failed attempt, so it may see several failures
                // before one success.
                PushLogger.e(TAG, "OPPO推送注册失败，错误码: " + responseCode);
                if (mListener != null) {
                    mListener.onRegisterResult(false, null, "错误码: " + responseCode);
                }
                // 注册失败，尝试重试
                tryRetryRegister(responseCode);
            }
        }

        @Override
        public void onUnRegister(int responseCode, String message, String packageName) {
            // responseCode 0 表示成功
            if (responseCode == 0) {
                PushLogger.i(TAG, "OPPO推送注销成功");
            } else {
                PushLogger.e(TAG, "OPPO推送注销失败，错误码: " + responseCode);
            }
        }

        @Override
        public void onSetPushTime(int responseCode, String pushTime) {
            // responseCode 0 表示成功
            if (responseCode == 0) {
                PushLogger.i(TAG, "设置推送时间成功: " + pushTime);
            } else {
                PushLogger.e(TAG, "设置推送时间失败，错误码: " + responseCode);
            }
        }

        @Override
        public void onGetPushStatus(int responseCode, int status) {
            // responseCode 0 表示成功
            if (responseCode == 0) {
                PushLogger.i(TAG, "获取推送状态成功: " + status);
            } else {
                PushLogger.e(TAG, "获取推送状态失败，错误码: " + responseCode);
            }
        }

        @Override
        public void onGetNotificationStatus(int responseCode, int status) {
            // responseCode 0 表示成功
            if (responseCode == 0) {
                PushLogger.i(TAG, "获取通知状态成功: " + status);
            } else {
                PushLogger.e(TAG, "获取通知状态失败，错误码: " + responseCode);
            }
        }

        @Override
        public void onError(int errorCode, String errorInfo, String packageName, String extra) {
            // An SDK error schedules a retry without notifying the listener. It shares the retry
            // counter with register failures.
            PushLogger.e(TAG, "OPPO推送错误: " + errorInfo);
            // 发生错误，尝试重试
            tryRetryRegister(errorCode);
        }
    }
    
    /**
     * 尝试重试注册
     */
    private void tryRetryRegister(int errorCode) {
        // `getAndIncrement` returns the old count. Failures one to three read 0, 1 and 2, giving
        // delays of 5000, 10000 and 30000 ms, logged as retries 1 to 3 after 5, 10 and 30 seconds.
        // A fourth failure reads 3, logs the limit and resets to 0, so a further failure starts a
        // new cycle at 5 seconds.
        int currentRetry = mRetryCount.getAndIncrement();
        if (currentRetry < MAX_RETRY_COUNT) {
            long delay = RETRY_DELAYS[currentRetry < RETRY_DELAYS.length ? currentRetry : RETRY_DELAYS.length - 1];
            PushLogger.i(TAG, "OPPO推送注册失败(错误码:" + errorCode + ")，" + (delay / 1000) + "秒后第" + (currentRetry + 1) + "次重试");
            // The retry goes through `PushManager.getInstance().getRegister()` rather than calling
            // this adapter's `register` directly.
            mRetryHandler.postDelayed(() -> {
                // 通过 PushManager 统一重新注册
                PushManager.getInstance().getRegister();
            }, delay);
        } else {
            PushLogger.e(TAG, "OPPO推送注册失败，已达最大重试次数: " + MAX_RETRY_COUNT);
            mRetryCount.set(0); // 重置计数器
        }
    }
}
