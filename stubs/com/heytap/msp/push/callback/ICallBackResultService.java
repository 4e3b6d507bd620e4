/*
 * Stand-in for the OPPO push client's result callback, answered by HeytapPushManager.
 */
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int responseCode, String registerId, String packageName, String message);

    void onUnRegister(int responseCode, String message, String packageName);

    void onSetPushTime(int responseCode, String pushTime);

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);

    void onError(int errorCode, String errorInfo, String packageName, String extra);
}
