/*
 * Receives the result intent that the WeChat open SDK delivers after a login or share, hands it to
 * the SDK handler, and reports a tracking event for each step. On success, a share shows a toast,
 * while any other response is treated as a login: its auth code is broadcast in-process under the
 * action "wx_login" with the extra "code". Every response closes the activity. The shared
 * Constants.mWXFrom value is read into the status event and cleared when the activity is
 * destroyed, so whichever flow starts the next request has to set it again.
 */
package com.mellatec.dhytq.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appbox.baseutils.LogUtils;
import com.bocix.lgqgi.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.box.boxtracker.MultiProcessBoxTracker;
import org.cocos2dx.javascript.box.boxtracker.config.Constants;
import org.cocos2dx.javascript.box.utils.WxUtils;

/**
 * 微信回调入口
 */
public class WXEntryActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.log("WXTest", ">>>> WXEntryActivity = ");
        // Must come before setContentView, otherwise Android throws when the feature is requested.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wx_entry_activity);


        MultiProcessBoxTracker.onEvent("wx_login_page", null);

        WxUtils wxUtils = new WxUtils(this);

        // The SDK parses the launch intent and dispatches to onReq or onResp depending on its
        // contents.
        wxUtils.getApi().handleIntent(getIntent(), new IWXAPIEventHandler() {

            @Override
            public void onReq(BaseReq req) {
                MultiProcessBoxTracker.onEvent("wx_login_on_req", null);
            }

            @Override
            public void onResp(BaseResp baseResp) {
                LogUtils.log("WXTest", "baseResp code = " + baseResp.errCode);
                LogUtils.log("WXTest", "baseResp errStr = " + baseResp.errStr);
                LogUtils.log("WXTest", "baseResp type = " + baseResp.getType());


                Map<String, String> params = new HashMap<>();
                // Numbers are turned into strings by concatenation; errStr is stored as-is and may
                // be null.
                params.put("errCode", baseResp.errCode + "");
                params.put("mWXFrom", Constants.mWXFrom);
                params.put("errStr", baseResp.errStr);
                params.put("type", baseResp.getType() + "");
                MultiProcessBoxTracker.onEvent("wx_login_status", params);

                // ERR_OK means success. A SendMessageToWX response is handled as a share. Every
                // other successful response must be a SendAuth.Resp for the cast below.
                if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                    if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                        // finish only schedules teardown, so the toast still shows using this
                        // activity as its context.
                        finish();
                        Toast.makeText(WXEntryActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
                    } else {
                        String code = ((SendAuth.Resp) baseResp).code;
                        // the auth code itself is not written to the log
                        LogUtils.log("WXTest", ">>>> code received = " + (code != null));
                        // Only receivers registered through LocalBroadcastManager in this process
                        // receive this, and the code extra may be null.
                        Intent intent = new Intent("wx_login");
                        intent.putExtra("code", code);
                        LocalBroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast(intent);
                        finish();
                    }
                } else {
                    // Errors and cancellations close the activity without any broadcast, so
                    // listeners waiting for "wx_login" receive nothing.
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Constants.mWXFrom = "";
    }


}
