/*
 * Stand-in for the Xiaomi push client's pushed message, built by PushMessageReceiver.
 */
package com.xiaomi.mipush.sdk;

import java.util.Map;

/**
 * Unlike Xiaomi's class, this keeps only these five fields, with no topic or alias.
 */
public class MiPushMessage {
    private final String messageId;
    private final String title;
    private final String description;
    private final String content;
    private final Map<String, String> extra;

    public MiPushMessage(String messageId, String title, String description, String content, Map<String, String> extra) {
        this.messageId = messageId;
        this.title = title;
        this.description = description;
        this.content = content;
        this.extra = extra;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
