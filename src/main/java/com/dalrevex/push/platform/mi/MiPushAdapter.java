/*
 * Maps the PushAdapter contract onto static calls of the Xiaomi SDK class u9f0, passing the fixed
 * category "push" with alias, tag, pause and resume calls. init must run first: it stores the
 * listener and the app id and key, and copies them into MiPushReceiver's static config; register
 * refuses to run without them. Every listener call made here reports a failure (bad arguments or a
 * thrown exception); success results reach the listener through MiPushReceiver. The cached
 * registration id is shared by setRegId, getPushId and unregister.
 */
package com.dalrevex.push.platform.mi;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.dalrevex.push.PushConfig;
import com.dalrevex.push.PushMessageListener;
import com.dalrevex.push.platform.PushAdapter;
import com.dalrevex.push.utils.PushLogger;
import com.xiaomi.mipush.sdk.u9f0;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 小米推送适配器
 * 
 */
public class MiPushAdapter implements PushAdapter {
    
    private static final String TAG = "MiPushAdapter";
    private static final String PLATFORM = "xiaomi";
    /**
     * Passed as the third argument of every alias and tag call, and as the second argument of the
     * pausePush and resumePush calls.
     */
    private static final String CATEGORY = "push";
    
    /**
     * Set only by init and may stay null, so every use is guarded by a null check.
     */
    private PushMessageListener mListener;
    /**
     * Filled by setRegId from MiPushReceiver or lazily by getPushId, and cleared by unregister.
     */
    private String mRegId;
    
    
    /**
     * Filled from PushConfig by init. register checks both values for emptiness before any SDK
     * call, so blank values make every register call fail.
     */
    private String mAppId;
    private String mAppKey;
    
    @Override
    public void init(Context context, PushConfig config, PushMessageListener listener) {
        // Returning here leaves the listener and the keys unset, so a later register only logs its
        // failure and has no listener to tell.
        if (context == null || config == null) {
            PushLogger.e(TAG, "初始化参数为空");
            return;
        }
        
        mListener = listener;
        
        // 设置小米推送的AppId和AppKey（从配置获取）
        mAppId = config.getMiAppId();
        mAppKey = config.getMiAppKey();
        
        // 设置MiPushReceiver的配置信息
        if (!TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mAppKey)) {
            MiPushReceiver.setConfig(mAppId, mAppKey);
        }
        
        // 输出调试模式状态
        if (config.isDebugMode()) {
            PushLogger.d(TAG, "开启调试日志");
        } else {
            PushLogger.d(TAG, "关闭调试日志");
        }
        
        PushLogger.i(TAG, "小米推送初始化完成");
    }
    
    @Override
    public void register(Context context) {
        if (context == null) {
            PushLogger.e(TAG, "注册参数为空");
            return;
        }
        
        try {
            // 检查AppId和AppKey
            if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mAppKey)) {
                PushLogger.e(TAG, "AppId或AppKey为空");
                if (mListener != null) {
                    mListener.onRegisterResult(false, null, "AppId或AppKey为空");
                }
                return;
            }
            
            // 在主进程中注册小米推送
            if (shouldInit(context)) {
                u9f0.ᐢ(context, mAppId, mAppKey);
                PushLogger.i(TAG, "注册小米推送");
            }
        } catch (Exception e) {
            PushLogger.e(TAG, "注册小米推送失败", e);
            if (mListener != null) {
                mListener.onRegisterResult(false, null, e.getMessage());
            }
        }
    }
    
    /**
     * 检查是否应该初始化
     * 
     * @param context 上下文
     * @return 是否应该初始化
     */
    private boolean shouldInit(Context context) {
        // Looks for the running-process entry with this pid and compares its name with the
        // application's default process name. For example, if the main process name is "a.b", a
        // service process named "a.b:remote" gives false.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getApplicationInfo().processName;
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void unregister(Context context) {
        if (context == null) {
            return;
        }
        
        try {
            // The cached id is cleared only after the call returns normally; if the call throws,
            // the old id stays cached.
            u9f0.ᐸ(context);
            mRegId = null;
            PushLogger.i(TAG, "注销小米推送");
        } catch (Exception e) {
            PushLogger.e(TAG, "注销小米推送失败", e);
        }
    }
    
    @Override
    public void setAlias(Context context, String alias) {
        // A null context or an empty alias is reported to the listener with the alias exactly as
        // passed, which may be null.
        if (context == null || TextUtils.isEmpty(alias)) {
            PushLogger.e(TAG, "设置别名参数为空");
            if (mListener != null) {
                mListener.onAliasResult(false, alias, "参数为空");
            }
            return;
        }
        
        try {
            // No success callback is made here; only exceptions are reported.
            u9f0.ۮ(context, alias, CATEGORY);
            PushLogger.i(TAG, "设置别名: " + alias);
        } catch (Exception e) {
            PushLogger.e(TAG, "设置别名失败", e);
            if (mListener != null) {
                mListener.onAliasResult(false, alias, e.getMessage());
            }
        }
    }
    
    @Override
    public void unsetAlias(Context context, String alias) {
        if (context == null || TextUtils.isEmpty(alias)) {
            PushLogger.e(TAG, "取消别名参数为空");
            if (mListener != null) {
                mListener.onAliasResult(false, alias, "参数为空");
            }
            return;
        }
        
        try {
            u9f0.ᆤ(context, alias, CATEGORY);
            PushLogger.i(TAG, "取消别名: " + alias);
        } catch (Exception e) {
            PushLogger.e(TAG, "取消别名失败", e);
            if (mListener != null) {
                mListener.onAliasResult(false, alias, e.getMessage());
            }
        }
    }
    
    @Override
    public void setTags(Context context, Set<String> tags) {
        if (context == null || tags == null || tags.isEmpty()) {
            PushLogger.e(TAG, "设置标签参数为空");
            if (mListener != null) {
                mListener.onTagResult(false, tags, "参数为空");
            }
            return;
        }
        
        try {
            // One call is made per tag. If the call for the second of three tags throws, the third
            // is never sent, and the listener receives the whole set with the error message.
            for (String tag : tags) {
                u9f0.ࢨ(context, tag, CATEGORY);
            }
            PushLogger.i(TAG, "设置标签: " + tags);
        } catch (Exception e) {
            PushLogger.e(TAG, "设置标签失败", e);
            if (mListener != null) {
                mListener.onTagResult(false, tags, e.getMessage());
            }
        }
    }
    
    @Override
    public void unsetTags(Context context, Set<String> tags) {
        if (context == null || tags == null || tags.isEmpty()) {
            PushLogger.e(TAG, "取消标签参数为空");
            if (mListener != null) {
                mListener.onTagResult(false, tags, "参数为空");
            }
            return;
        }
        
        try {
            // As in setTags, the first exception stops the loop, leaving the later tags unsent.
            for (String tag : tags) {
                u9f0.ᚒ(context, tag, CATEGORY);
            }
            PushLogger.i(TAG, "取消标签: " + tags);
        } catch (Exception e) {
            PushLogger.e(TAG, "取消标签失败", e);
            if (mListener != null) {
                mListener.onTagResult(false, tags, e.getMessage());
            }
        }
    }
    
    @Override
    public String getPushId(Context context) {
        if (context == null) {
            return null;
        }
        
        // An empty cached id is treated as missing, so the SDK is asked again.
        if (!TextUtils.isEmpty(mRegId)) {
            return mRegId;
        }
        
        try {
            // The result is cached even when it is null or empty. Because of the emptiness check
            // above, the next call asks the SDK again in that case.
            mRegId = u9f0.వ(context);
            return mRegId;
        } catch (Exception e) {
            PushLogger.e(TAG, "获取RegId失败", e);
            return null;
        }
    }
    
    @Override
    public void clearNotifications(Context context) {
        if (context == null) {
            return;
        }
        
        try {
            u9f0.ನ(context);
            PushLogger.i(TAG, "清除通知");
        } catch (Exception e) {
            PushLogger.e(TAG, "清除通知失败", e);
        }
    }
    
    @Override
    public boolean isSupported(Context context) {
        // The factory's choice therefore rests only on RomUtils.isXiaomi.
        return true;
    }
    
    @Override
    public String getPlatformName() {
        return PLATFORM;
    }
    
    /**
     * 设置RegId
     * 
     * @param regId RegId
     */
    public void setRegId(String regId) {
        // Called by MiPushReceiver on a successful registration. A null value is accepted and
        // makes the next getPushId query the SDK.
        mRegId = regId;
    }
    
    /**
     * 获取所有别名
     * 
     * @param context 上下文
     * @return 所有别名
     */
    public List<String> getAllAlias(Context context) {
        // A null context or an exception yields a new empty list; otherwise the SDK result is
        // returned unchanged.
        if (context == null) {
            return new ArrayList<>();
        }
        
        try {
            return u9f0.ۮ(context);
        } catch (Exception e) {
            PushLogger.e(TAG, "获取所有别名失败", e);
            return new ArrayList<>();
        }
    }
    
    /**
     * 获取所有主题
     * 
     * @param context 上下文
     * @return 所有主题
     */
    public List<String> getAllTopic(Context context) {
        // Same fallback as getAllAlias: a new empty list on a null context or an exception.
        if (context == null) {
            return new ArrayList<>();
        }
        
        try {
            return u9f0.ᆤ(context);
        } catch (Exception e) {
            PushLogger.e(TAG, "获取所有主题失败", e);
            return new ArrayList<>();
        }
    }
    
    /**
     * 暂停推送
     * 
     * @param context 上下文
     */
    public void pausePush(Context context) {
        // Errors are only logged; no listener is told.
        if (context == null) {
            return;
        }
        
        try {
            u9f0.ᐢ(context, CATEGORY);
            PushLogger.i(TAG, "暂停推送");
        } catch (Exception e) {
            PushLogger.e(TAG, "暂停推送失败", e);
        }
    }
    
    /**
     * 恢复推送
     * 
     * @param context 上下文
     */
    public void resumePush(Context context) {
        // As with pausePush, failures are only logged.
        if (context == null) {
            return;
        }
        
        try {
            u9f0.ۮ(context, CATEGORY);
            PushLogger.i(TAG, "恢复推送");
        } catch (Exception e) {
            PushLogger.e(TAG, "恢复推送失败", e);
        }
    }
}
