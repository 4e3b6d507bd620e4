/*
 * Stand-in for the OPPO push client's notification permission callback.
 */
package com.heytap.msp.push.callback;

public interface INotificationPermissionCallback {
    void onSuccess();

    void onFail(int errCode, String detailMessage);
}
