/*
 * Holds push credentials for two vendor services (an id/key pair under the "mi" prefix and a
 * key/secret pair under the "oppo" prefix) plus a debug flag. Instances are created only through
 * the nested Builder: its setters return the builder so calls can be chained, and build copies the
 * builder's current values into a new config. Any pair that is never set stays null, and the debug
 * flag stays false.
 */
package com.dalrevex.push;

/**
 * 推送配置类
 */
public class PushConfig {
    
    private String miAppId;      // 小米推送应用ID
    private String miAppKey;     // 小米推送应用密钥
    private String oppoAppKey;   // OPPO推送应用密钥
    private String oppoAppSecret; // OPPO推送应用秘密
    private boolean debugMode;    // 调试模式
    
    /**
     * Private, so Builder.build is the only way to create an instance; the fields are copied here,
     * so later setter calls on the same builder do not change a config that has already been
     * built.
     */
    private PushConfig(Builder builder) {
        this.miAppId = builder.miAppId;
        this.miAppKey = builder.miAppKey;
        this.oppoAppKey = builder.oppoAppKey;
        this.oppoAppSecret = builder.oppoAppSecret;
        this.debugMode = builder.debugMode;
    }
    
    public String getMiAppId() {
        return miAppId;
    }
    
    public String getMiAppKey() {
        return miAppKey;
    }
    
    public String getOppoAppKey() {
        return oppoAppKey;
    }
    
    public String getOppoAppSecret() {
        return oppoAppSecret;
    }
    
    public boolean isDebugMode() {
        return debugMode;
    }
    
    /**
     * 推送配置构建器
     */
    public static class Builder {
        private String miAppId;
        private String miAppKey;
        private String oppoAppKey;
        private String oppoAppSecret;
        /**
         * False unless setDebugMode is called; the credential fields have no default and remain
         * null.
         */
        private boolean debugMode = false;
        
        /**
         * 设置小米推送参数
         * 
         * @param miAppId 小米推送应用ID
         * @param miAppKey 小米推送应用密钥
         * @return Builder实例
         */
        public Builder setMiPush(String miAppId, String miAppKey) {
            // Both values of a pair are set together and no argument is checked, so null is
            // accepted; a second call overwrites the earlier pair.
            this.miAppId = miAppId;
            this.miAppKey = miAppKey;
            return this;
        }
        
        /**
         * 设置OPPO推送参数
         * 
         * @param oppoAppKey OPPO推送应用密钥
         * @param oppoAppSecret OPPO推送应用秘密
         * @return Builder实例
         */
        public Builder setOppoPush(String oppoAppKey, String oppoAppSecret) {
            this.oppoAppKey = oppoAppKey;
            this.oppoAppSecret = oppoAppSecret;
            return this;
        }
        
        /**
         * 设置调试模式
         * 
         * @param debugMode 是否为调试模式
         * @return Builder实例
         */
        public Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }
        
        /**
         * 构建推送配置
         * 
         * @return PushConfig实例
         */
        public PushConfig build() {
            // Can be called more than once; each call returns a separate config reflecting the
            // builder's values at that moment.
            return new PushConfig(this);
        }
    }
}
