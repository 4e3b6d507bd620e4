package com.dalrevex.push.platform;

import android.content.Context;

import com.dalrevex.push.PushConfig;
import com.dalrevex.push.PushMessageListener;

import java.util.Set;

/**
 * 推送适配器接口
 * 
 */
public interface PushAdapter {
    
    /**
     * 初始化
     * 
     * @param context 上下文
     * @param config 推送配置
     * @param listener 消息监听器
     */
    void init(Context context, PushConfig config, PushMessageListener listener);
    
    /**
     * 注册推送
     * 
     * @param context 上下文
     */
    void register(Context context);
    
    /**
     * 注销推送
     * 
     * @param context 上下文
     */
    void unregister(Context context);
    
    /**
     * 设置别名
     * 
     * @param context 上下文
     * @param alias 别名
     */
    void setAlias(Context context, String alias);
    
    /**
     * 取消别名
     * 
     * @param context 上下文
     * @param alias 别名
     */
    void unsetAlias(Context context, String alias);
    
    /**
     * 设置标签
     * 
     * @param context 上下文
     * @param tags 标签列表
     */
    void setTags(Context context, Set<String> tags);
    
    /**
     * 取消标签
     * 
     * @param context 上下文
     * @param tags 标签列表
     */
    void unsetTags(Context context, Set<String> tags);
    
    /**
     * 获取推送Token
     * 
     * @param context 上下文
     * @return 推送Token
     */
    String getPushId(Context context);
    
    /**
     * 清除通知
     * 
     * @param context 上下文
     */
    void clearNotifications(Context context);
    
    /**
     * 是否支持该平台
     * 
     * @param context 上下文
     * @return 是否支持
     */
    boolean isSupported(Context context);
    
    /**
     * 获取适配器名称
     * 
     * @return 适配器名称
     */
    String getPlatformName();
}
