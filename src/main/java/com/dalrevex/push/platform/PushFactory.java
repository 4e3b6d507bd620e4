/*
 * Picks the push adapter for the running device's ROM, trying Xiaomi first and then OPPO. It
 * returns the first adapter whose isSupported accepts the context, or null when no branch matches,
 * so callers must handle a null result.
 */
package com.dalrevex.push.platform;

import android.content.Context;

import com.dalrevex.push.platform.mi.MiPushAdapter;
import com.dalrevex.push.platform.oppo.OppoPushAdapter;
import com.dalrevex.push.utils.PushLogger;
import com.dalrevex.push.utils.RomUtils;

/**
 * 推送工厂类，用于创建不同厂商的推送适配器
 * 
 */
public class PushFactory {
    
    private static final String TAG = "PushFactory";
    
    /**
     * 创建推送适配器
     * 
     * @param context 上下文
     * @return 推送适配器
     */
    public static PushAdapter createAdapter(Context context) {
        // 按优先级尝试创建不同厂商的适配器
        
        // 1. 尝试创建小米推送适配器
        if (RomUtils.isXiaomi()) {
            // MiPushAdapter.isSupported always returns true, so on a ROM that RomUtils reports as
            // Xiaomi this branch always returns and the OPPO check is never reached.
            PushAdapter adapter = new MiPushAdapter();
            if (adapter.isSupported(context)) {
                PushLogger.i(TAG, "使用小米推送");
                return adapter;
            }
        }
        
        // 2. 尝试创建OPPO推送适配器
        if (RomUtils.isOppo()) {
            PushAdapter adapter = new OppoPushAdapter();
            if (adapter.isSupported(context)) {
                PushLogger.i(TAG, "使用OPPO推送");
                return adapter;
            }
        }

        // Reached when neither ROM check matches, or when a matching adapter rejects the context.
        PushLogger.i(TAG, "当前ROM没有匹配的推送服务或不支持");
        return null;
    }
}
