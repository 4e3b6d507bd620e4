package org.cocos2dx.javascript.box.boxtracker.config;

/**
 * 埋点常量
 */
public class Constants {

    /**
     * Where the WeChat sign-in was started from, "" until a caller sets it.
     */
    public static String mWXFrom = "";
}
