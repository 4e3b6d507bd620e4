/*
 * Holds one push message's fields, which have getters but no setters, and is created only through
 * Builder. Set values on the builder, then build() copies them into a new PushMessage. The extra
 * map is snapshotted at build time, so one builder can produce several messages without later
 * additions leaking into earlier ones.
 */
package com.dalrevex.push;

import java.util.HashMap;
import java.util.Map;

/**
 * 推送消息实体类
 */
public class PushMessage {
    // 消息ID
    private String messageId;
    // 消息标题
    private String title;
    // 消息内容
    private String content;
    // 消息描述
    private String description;
    // 扩展参数
    private Map<String, String> extra;
    // 消息时间
    private long arrivedTime;

    /**
     * 私有构造方法，通过Builder创建
     */
    private PushMessage(Builder builder) {
        this.messageId = builder.messageId;
        this.title = builder.title;
        this.content = builder.content;
        this.description = builder.description;
        // The copy detaches the message from the builder's map. For example, addExtra("a","1"),
        // then build, then addExtra("b","2") leaves the first message with only "a".
        this.extra = new HashMap<>(builder.extra);
        this.arrivedTime = builder.arrivedTime;
    }

    /**
     * 获取消息ID
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * 获取消息标题
     */
    public String getTitle() {
        return title;
    }

    /**
     * 获取消息内容
     */
    public String getContent() {
        return content;
    }

    /**
     * 获取消息描述
     */
    public String getDescription() {
        return description;
    }

    /**
     * 获取扩展参数
     */
    public Map<String, String> getExtra() {
        // Returns the internal map itself, so a caller that modifies it changes this message's
        // extras.
        return extra;
    }

    /**
     * 获取消息时间
     */
    public long getArrivedTime() {
        // Zero unless setArrivedTime was called; the unit is whatever the caller passed in.
        return arrivedTime;
    }

    /**
     * 构建器类
     */
    public static class Builder {
        private String messageId;
        private String title;
        private String content;
        private String description;
        private Map<String, String> extra = new HashMap<>();
        private long arrivedTime;

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Merges into the existing entries rather than replacing them, and a null map is ignored.
         * On a shared key the later call wins: addExtra("k","1") followed by setExtra({k=2})
         * leaves k=2.
         */
        public Builder setExtra(Map<String, String> extra) {
            if (extra != null) {
                this.extra.putAll(extra);
            }
            return this;
        }

        public Builder addExtra(String key, String value) {
            this.extra.put(key, value);
            return this;
        }

        public Builder setArrivedTime(long arrivedTime) {
            this.arrivedTime = arrivedTime;
            return this;
        }

        public PushMessage build() {
            return new PushMessage(this);
        }
    }
}
