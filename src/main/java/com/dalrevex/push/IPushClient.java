package com.dalrevex.push;

import android.app.Activity;
import android.content.Context;

import java.util.Set;

/**
 * 推送客户端接口
 */
public interface IPushClient {
    
    /**
     * 初始化推送SDK
     */
    void init(Context context, PushConfig config);
    
    /**
     * 注册推送服务
     */
    void register();
    
    /**
     * 取消注册推送服务
     */
    void unregister();
    
    /**
     * 设置推送消息监听器
     */
    void setMessageListener(PushMessageListener listener);
    
    /**
     * 获取推送ID
     */
    String getPushId();
    
    /**
     * 清除所有通知
     */
    void clearNotifications();
    
    /**
     * 判断推送是否可用
     */
    boolean isPushAvailable();
    
    /**
     * 设置别名
     * 
     * @param alias 别名
     */
    void setAlias(String alias);
    
    /**
     * 取消设置别名
     * 
     * @param alias 别名
     */
    void unsetAlias(String alias);
    
    /**
     * 设置标签
     * 
     * @param tags 标签集合
     */
    void setTags(Set<String> tags);
    
    /**
     * 取消设置标签
     * 
     * @param tags 标签集合
     */
    void unsetTags(Set<String> tags);
    
    /**
     * 请求通知权限
     * 
     * @param activity 用于请求权限的Activity
     */
    void requestNotificationPermission(Activity activity);
}
