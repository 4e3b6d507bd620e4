/*
 * Receives data messages from the Heytap SDK as a service callback and turns their JSON content
 * into a `PushMessage`. It passes the result to the listener held by PushManager under the
 * platform name "oppo". Messages with empty content are dropped with a log. Any exception during
 * processing is logged and not rethrown.
 */
package com.dalrevex.push.platform.oppo;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;
import com.dalrevex.push.PushManager;
import com.dalrevex.push.PushMessage;
import com.dalrevex.push.utils.PushLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OPPO推送消息服务
 */
public class OppoPushMessageService extends CompatibleDataMessageCallbackService {


    /**
     * Uses the same tag as the adapter, so logs from both appear under one name.
     */
    private static final String TAG = "OppoPushAdapter";
    private static final String PLATFORM = "oppo";

    @Override
    public void processMessage(Context context, DataMessage message) {
        PushLogger.i(TAG, "收到OPPO推送消息");

        try {
            if (TextUtils.isEmpty(message.getContent())) {
                PushLogger.e(TAG, "消息内容为空");
                return;
            }

            // 解析OPPO推送消息
            PushMessage pushMessage = parseMessage(message);

            // 通过PushManager回调接口通知业务层
            if (PushManager.getInstance().getMessageListener() != null) {
                // Arriving data messages are reported through `onNotificationArrived`. Nothing is
                // delivered when PushManager has no listener.
                PushManager.getInstance().getMessageListener().onNotificationArrived(PLATFORM, pushMessage);
            }
        } catch (Exception e) {
            PushLogger.e(TAG, "处理OPPO推送消息失败", e);
        }
    }

    /**
     * 解析OPPO推送消息
     */
    private PushMessage parseMessage(DataMessage message) {
        PushMessage.Builder builder = new PushMessage.Builder();

        // A `JSONException` stops parsing but keeps the fields already set, and a message is still
        // built. For example, content that is not JSON yields a message with only the task id and
        // arrival time.
        try {
            // 设置消息ID
            builder.setMessageId(message.getTaskID());

            // 解析消息内容
            String content = message.getContent();
            if (!TextUtils.isEmpty(content)) {
                // 消息内容按JSON格式解析
                JSONObject jsonObject = new JSONObject(content);

                // 解析标题
                if (jsonObject.has("title")) {
                    builder.setTitle(jsonObject.getString("title"));
                }

                // 解析内容
                if (jsonObject.has("content")) {
                    builder.setContent(jsonObject.getString("content"));
                }

                // 解析描述
                if (jsonObject.has("description")) {
                    builder.setDescription(jsonObject.getString("description"));
                }

                // 解析扩展字段
                Map<String, String> extra = new HashMap<>();
                if (jsonObject.has("extra")) {
                    // A non-object `"extra"` value throws `JSONException` here, so `setExtra` is
                    // skipped and the title, content and description read before it are kept.
                    JSONObject extraObj = jsonObject.getJSONObject("extra");
                    Iterator<String> keys = extraObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = extraObj.getString(key);
                        extra.put(key, value);
                    }
                }
                // When the `"extra"` key is absent, an empty map is set.
                builder.setExtra(extra);
            }
        } catch (JSONException e) {
            PushLogger.e(TAG, "解析消息失败", e);
        }

        // Set outside the `try` so every message gets a receipt time taken from the local clock.
        builder.setArrivedTime(System.currentTimeMillis());

        return builder.build();
    }
}
