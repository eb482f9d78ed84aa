package com.lanvelor.fnsdk.tool.crashcatch2.core;

/**
 * 上传回调：type 0 成功，1 失败
 */
public interface FNCrashListener {
    void onCallback(int type, String msg);
}
