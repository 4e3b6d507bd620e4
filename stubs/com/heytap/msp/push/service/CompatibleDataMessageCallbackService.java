/*
 * Stand-in for the OPPO push client's data message service. The format of a start intent, as the
 * service's side sends it: EXTRA_TASK_ID and EXTRA_CONTENT (Strings). Each start becomes a
 * DataMessage handed to processMessage; while push is paused, messages are dropped.
 */
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.mode.DataMessage;

public class CompatibleDataMessageCallbackService extends Service {
    public static final String EXTRA_TASK_ID = "task_id";
    public static final String EXTRA_CONTENT = "content";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !HeytapPushManager.isPushPaused(this)) {
            processMessage(this, new DataMessage(intent.getStringExtra(EXTRA_TASK_ID), intent.getStringExtra(EXTRA_CONTENT)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void processMessage(Context context, DataMessage message) {
    }
}
