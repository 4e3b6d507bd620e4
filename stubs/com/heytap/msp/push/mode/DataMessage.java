/*
 * Stand-in for the OPPO push client's data message, built by CompatibleDataMessageCallbackService.
 */
package com.heytap.msp.push.mode;

public class DataMessage {
    private final String taskID;
    private final String content;

    public DataMessage(String taskID, String content) {
        this.taskID = taskID;
        this.content = content;
    }

    public String getTaskID() {
        return taskID;
    }

    public String getContent() {
        return content;
    }
}
