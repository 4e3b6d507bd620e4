/*
 * Stores the OPPO app key and secret in static fields. This lets the adapter's `register` find
 * them even when its own fields are empty. `setConfig` must run first; otherwise each getter logs
 * an error and returns null.
 */
package com.dalrevex.push.platform.oppo;

import android.content.Context;
import android.text.TextUtils;

import com.dalrevex.push.utils.PushLogger;

/**
 * OPPO推送工具类
 */
public class OppoPushHelper {
    private static final String TAG = "OppoPushHelper";
    
    private static String sAppKey;
    private static String sAppSecret;
    
    /**
     * 设置OPPO推送配置信息
     */
    public static void setConfig(String appKey, String appSecret) {
        // Both values are replaced together. Since the fields are static, the latest call wins for
        // the whole process.
        sAppKey = appKey;
        sAppSecret = appSecret;
    }
    
    /**
     * 获取通过setConfig设置的AppKey
     */
    public static String getAppKey(Context context) {
        // A null or empty stored value counts as unset.
        if (!TextUtils.isEmpty(sAppKey)) {
            return sAppKey;
        }
        
        // OPPO推送需要通过PushConfig传递AppKey，不从manifest读取
        PushLogger.e(TAG, "AppKey未设置，请先调用setConfig方法");
        return null;
    }
    
    /**
     * 获取通过setConfig设置的AppSecret
     */
    public static String getAppSecret(Context context) {
        if (!TextUtils.isEmpty(sAppSecret)) {
            return sAppSecret;
        }
        
        // OPPO推送需要通过PushConfig传递AppSecret，不从manifest读取
        PushLogger.e(TAG, "AppSecret未设置，请先调用setConfig方法");
        return null;
    }
}
