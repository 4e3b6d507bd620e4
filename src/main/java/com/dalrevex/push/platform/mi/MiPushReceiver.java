/*
 * Receives Xiaomi SDK callbacks and forwards them through the PushManager singleton under the
 * platform name "xiaomi". Pass-through, arrival and click events are converted to PushMessage and
 * forwarded only when PushManager holds both a Mi adapter and a listener. Command results are
 * logged; register and alias results also go to the listener, and a successful register stores the
 * id in the adapter through setRegId. The static app id and key are written by MiPushAdapter.init
 * through setConfig, and the getters return null until it has run with non-empty values.
 */
package com.dalrevex.push.platform.mi;

import android.content.Context;
import android.text.TextUtils;

import com.dalrevex.push.PushManager;
import com.dalrevex.push.PushMessage;
import com.dalrevex.push.utils.PushLogger;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * 小米推送消息接收器
 * <p>
 * 接收小米推送的消息和命令
 * <p>
 */
public class MiPushReceiver extends PushMessageReceiver {
    
    private static final String TAG = "MiPushReceiver";
    private static final String PLATFORM = "xiaomi";
    
    // 小米推送配置信息
    private static String sAppId;
    /**
     * Static, so whichever receiver instance handles a callback sees the values that setConfig
     * stored.
     */
    private static String sAppKey;
    
    /**
     * 设置小米推送配置信息
     * 
     * @param appId 小米AppId
     * @param appKey 小米AppKey
     */
    public static void setConfig(String appId, String appKey) {
        // No validation is done here; empty values are stored, but the getters treat them as
        // unset.
        sAppId = appId;
        sAppKey = appKey;
    }
    
    /**
     * 获取小米推送AppId
     * 
     * @param context 上下文
     * @return 小米推送AppId
     */
    public static String getAppId(Context context) {
        // The context is not used. An empty or null stored value logs an error and returns null.
        if (!TextUtils.isEmpty(sAppId)) {
            return sAppId;
        }
        
        // 如果没有预先设置AppId，返回null
        PushLogger.e(TAG, "AppId未设置，请先调用setConfig方法");
        return null;
    }
    
    /**
     * 获取小米推送AppKey
     * 
     * @param context 上下文
     * @return 小米推送AppKey
     */
    public static String getAppKey(Context context) {
        // Same rule as getAppId: an empty or null stored key logs an error and returns null.
        if (!TextUtils.isEmpty(sAppKey)) {
            return sAppKey;
        }
        
        // 如果没有预先设置AppKey，返回null
        PushLogger.e(TAG, "AppKey未设置，请先调用setConfig方法");
        return null;
    }
    
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // 透传消息回调
        if (message != null) {
            // Without both an adapter and a listener in PushManager, the message is only logged
            // and then dropped.
            PushLogger.i(TAG, "收到透传消息: " + message.getContent());
            
            // 获取推送适配器和监听器
            if (PushManager.getInstance().getMiPushAdapter() != null 
                    && PushManager.getInstance().getMessageListener() != null) {
                
                // 通知监听器
                PushMessage pushMessage = convertMessage(message);
                
                // The listener is read from the singleton a second time after the null check
                // rather than kept in a local.
                PushManager.getInstance().getMessageListener().onMessageReceived(PLATFORM, pushMessage);
            }
        }
    }
    
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // 通知消息点击回调
        if (message != null) {
            // Same gate as pass-through messages: a click is forwarded only when both an adapter
            // and a listener exist.
            PushLogger.i(TAG, "收到通知点击事件: " + message.getTitle());
            
            // 获取推送适配器和监听器
            if (PushManager.getInstance().getMiPushAdapter() != null 
                    && PushManager.getInstance().getMessageListener() != null) {
                
                // 通知监听器
                PushMessage pushMessage = convertMessage(message);
                
                PushManager.getInstance().getMessageListener().onNotificationClicked(PLATFORM, pushMessage);
            }
        }
    }
    
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        // 通知消息到达回调
        if (message != null) {
            // Arrival events follow the same gate and are otherwise only logged.
            PushLogger.i(TAG, "收到通知栏消息: " + message.getTitle());
            
            // 获取推送适配器和监听器
            if (PushManager.getInstance().getMiPushAdapter() != null 
                    && PushManager.getInstance().getMessageListener() != null) {
                
                // 通知监听器
                PushMessage pushMessage = convertMessage(message);
                
                PushManager.getInstance().getMessageListener().onNotificationArrived(PLATFORM, pushMessage);
            }
        }
    }
    
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        // 命令结果回调
        if (message != null) {
            String command = message.getCommand();
            List<String> arguments = message.getCommandArguments();
            // cmdArg1 is the first command argument, or null when the list is null or empty. For
            // register it is the id given to setRegId; for alias commands it is the alias echoed
            // to the listener.
            String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
            String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
            
            // A null adapter only skips setRegId; the listener is still notified.
            MiPushAdapter adapter = PushManager.getInstance().getMiPushAdapter();
            
            if ("register".equals(command)) {
                // 注册命令
                if (message.getResultCode() == 0L) {
                    PushLogger.i(TAG, "注册成功，RegId: " + cmdArg1);
                    if (adapter != null) {
                        adapter.setRegId(cmdArg1);
                    }
                    
                    // 通知监听器
                    if (PushManager.getInstance().getMessageListener() != null) {
                        PushManager.getInstance().getMessageListener().onRegisterResult(true, cmdArg1, null);
                    }
                } else {
                    PushLogger.e(TAG, "注册失败，错误码: " + message.getResultCode());
                    
                    // 通知监听器
                    if (PushManager.getInstance().getMessageListener() != null) {
                        PushManager.getInstance().getMessageListener().onRegisterResult(false, null, "错误码: " + message.getResultCode());
                    }
                }
            } else if ("set-alias".equals(command)) {
                // 设置别名命令
                if (message.getResultCode() == 0L) {
                    PushLogger.i(TAG, "设置别名成功: " + cmdArg1);
                    
                    // 通知监听器
                    if (PushManager.getInstance().getMessageListener() != null) {
                        PushManager.getInstance().getMessageListener().onAliasResult(true, cmdArg1, null);
                    }
                } else {
                    PushLogger.e(TAG, "设置别名失败，错误码: " + message.getResultCode());
                    
                    // 通知监听器
                    if (PushManager.getInstance().getMessageListener() != null) {
                        PushManager.getInstance().getMessageListener().onAliasResult(false, cmdArg1, "错误码: " + message.getResultCode());
                    }
                }
            } else if ("unset-alias".equals(command)) {
                // 取消别名命令
                if (message.getResultCode() == 0L) {
                    PushLogger.i(TAG, "取消别名成功: " + cmdArg1);
                    
                    // 通知监听器
                    if (PushManager.getInstance().getMessageListener() != null) {
                        PushManager.getInstance().getMessageListener().onAliasResult(true, cmdArg1, null);
                    }
                } else {
                    PushLogger.e(TAG, "取消别名失败，错误码: " + message.getResultCode());
                    
                    // 通知监听器
                    if (PushManager.getInstance().getMessageListener() != null) {
                        PushManager.getInstance().getMessageListener().onAliasResult(false, cmdArg1, "错误码: " + message.getResultCode());
                    }
                }
            } else if ("subscribe-topic".equals(command)) {
                // 订阅主题命令
                if (message.getResultCode() == 0L) {
                    PushLogger.i(TAG, "订阅主题成功: " + cmdArg1);
                } else {
                    PushLogger.e(TAG, "订阅主题失败，错误码: " + message.getResultCode());
                }
            } else if ("unsubscibe-topic".equals(command)) {
                // 取消订阅主题命令
                if (message.getResultCode() == 0L) {
                    PushLogger.i(TAG, "取消订阅主题成功: " + cmdArg1);
                } else {
                    PushLogger.e(TAG, "取消订阅主题失败，错误码: " + message.getResultCode());
                }
            }
        }
    }
    
    /**
     * Only the "register" command with code 0 is handled here. Failures are ignored in this method
     * and reach the listener only through onCommandResult.
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        // 注册结果回调
        if (message != null) {
            String command = message.getCommand();
            
            if ("register".equals(command)) {
                if (message.getResultCode() == 0L) {
                    List<String> arguments = message.getCommandArguments();
                    // When the argument list is null or empty, the id is null, and setRegId(null)
                    // makes the adapter's next getPushId query the SDK again.
                    String regId = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
                    PushLogger.i(TAG, "注册成功，RegId: " + regId);
                    
                    // 保存RegId
                    MiPushAdapter adapter = PushManager.getInstance().getMiPushAdapter();
                    if (adapter != null) {
                        adapter.setRegId(regId);
                    }
                    
                    // 通知监听器
                    if (PushManager.getInstance().getMessageListener() != null) {
                        PushManager.getInstance().getMessageListener().onRegisterResult(true, regId, null);
                    }
                } 
            }
        }
    }
    
    /**
     * 转换小米推送消息为统一的推送消息
     * 
     * @param message 小米推送消息
     * @return 统一的推送消息
     */
    private PushMessage convertMessage(MiPushMessage message) {
        // The arrived time comes from the device clock at conversion, so for a click event it is
        // the click time rather than the arrival time. The other fields are copied from the SDK
        // message as they are.
        return new PushMessage.Builder()
                .setMessageId(message.getMessageId())
                .setTitle(message.getTitle())
                .setDescription(message.getDescription())
                .setContent(message.getContent())
                .setExtra(message.getExtra())
                .setArrivedTime(System.currentTimeMillis())
                .build();
    }
}
