package org.cocos2dx.javascript.box.utils;

import android.app.Activity;

import com.bocix.lgqgi.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信工具类
 */
public class WxUtils {

    private final IWXAPI mApi;

    public WxUtils(Activity activity) {
        // The app's WeChat app id is the string resource wx_app_id.
        mApi = WXAPIFactory.createWXAPI(activity, activity.getString(R.string.wx_app_id));
    }

    public IWXAPI getApi() {
        return mApi;
    }
}
