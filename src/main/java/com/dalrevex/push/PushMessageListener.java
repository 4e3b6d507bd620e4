package com.dalrevex.push;

import java.util.Set;

/**
 * 推送消息监听器接口
 * 用于接收推送服务的回调
 */
public interface PushMessageListener {
    
    /**
     * 注册结果回调
     * @param isSuccess 是否注册成功
     * @param pushId 推送ID，注册成功时有效
     * @param errorMessage 错误信息，注册失败时有效
     */
    void onRegisterResult(boolean isSuccess, String pushId, String errorMessage);
    
    /**
     * 别名设置结果回调
     * @param isSuccess 是否成功
     * @param alias 别名
     * @param errorMessage 错误信息，失败时有效
     */
    void onAliasResult(boolean isSuccess, String alias, String errorMessage);
    
    /**
     * 标签设置结果回调
     * @param isSuccess 是否成功
     * @param tags 标签集合
     * @param errorMessage 错误信息，失败时有效
     */
    void onTagResult(boolean isSuccess, Set<String> tags, String errorMessage);
    
    /**
     * 消息接收回调
     * @param pushType 推送类型
     * @param message 消息内容
     */
    void onMessageReceived(String pushType, PushMessage message);
    
    /**
     * 通知点击回调
     * @param pushType 推送类型
     * @param message 消息内容
     */
    void onNotificationClicked(String pushType, PushMessage message);
    
    /**
     * 通知到达回调
     * @param pushType 推送类型
     * @param message 消息内容
     */
    void onNotificationArrived(String pushType, PushMessage message);
}
