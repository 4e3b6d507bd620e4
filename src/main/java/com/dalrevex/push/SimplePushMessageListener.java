package com.dalrevex.push;

import java.util.Set;

/**
 * 简单推送消息监听器实现类
 * 空实现，可以作为继承类使用，只需要重写需要的方法
 */
public class SimplePushMessageListener implements PushMessageListener {

    /**
     * 注册结果回调
     * @param isSuccess 是否注册成功
     * @param pushId 推送ID
     * @param errorMessage 错误信息
     */
    @Override
    public void onRegisterResult(boolean isSuccess, String pushId, String errorMessage) {
        // 空实现，子类可重写
    }

    /**
     * 别名设置结果回调
     * @param isSuccess 是否成功
     * @param alias 别名
     * @param errorMessage 错误信息
     */
    @Override
    public void onAliasResult(boolean isSuccess, String alias, String errorMessage) {
        // 空实现，子类可重写
    }

    /**
     * 标签设置结果回调
     * @param isSuccess 是否成功
     * @param tags 标签集合
     * @param errorMessage 错误信息
     */
    @Override
    public void onTagResult(boolean isSuccess, Set<String> tags, String errorMessage) {
        // 空实现，子类可重写
    }

    /**
     * 消息接收回调
     * @param pushType 推送类型
     * @param message 消息内容
     */
    @Override
    public void onMessageReceived(String pushType, PushMessage message) {
        // 空实现，子类可重写
    }

    /**
     * 通知点击回调
     * @param pushType 推送类型
     * @param message 消息内容
     */
    @Override
    public void onNotificationClicked(String pushType, PushMessage message) {
        // 空实现，子类可重写
    }

    /**
     * 通知到达回调
     * @param pushType 推送类型
     * @param message 消息内容
     */
    @Override
    public void onNotificationArrived(String pushType, PushMessage message) {
        // 空实现，子类可重写
    }
}
