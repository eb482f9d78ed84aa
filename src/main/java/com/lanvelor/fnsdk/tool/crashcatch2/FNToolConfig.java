/*
 * Process-wide upload address; tests and the example set it before uploading.
 */
package com.lanvelor.fnsdk.tool.crashcatch2;

public class FNToolConfig {

    /**
     * 崩溃服务器地址；为空时使用 FNUploadManager 的默认地址
     */
    public static String uploadUrl = "";
}
