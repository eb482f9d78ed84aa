/*
 * Static helpers the crash uploader uses to read baseInfo JSON, manifest meta-data and the SDK's
 * HTTP handler. All but baseInfoJsonToMap catch their own failures, so callers get null, the
 * default or no effect instead of an exception.
 */
package com.lanvelor.fnsdk.tool.crashcatch2.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class CrashUtil {

    /**
     * JSON 对象的每个键及其字符串值，保持原顺序
     */
    public static LinkedHashMap<String, String> baseInfoJsonToMap(String json) throws Exception {
        // Text that is not a JSON object throws here, to the caller.
        JSONObject jsonObject = new JSONObject(json);
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString gives every value as text, so {"n":1,"b":true} becomes n=1 and b=true.
            map.put(key, jsonObject.optString(key));
        }
        return map;
    }

    /**
     * 老的错误日志：第一行即 baseInfo 的 JSON；读不到或不是 JSON 时返回 null
     */
    public static JSONObject getOldBaseInfo(String logPath) {
        // Only the first line is parsed: for a log starting with "stack", an empty file or an
        // unreadable path, the exception lands in the catch and null is returned.
        try (BufferedReader reader = new BufferedReader(new FileReader(logPath))) {
            return new JSONObject(reader.readLine());
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * manifest 中 meta-data 的整数值，没有时返回默认值
     */
    public static Integer getValue(Context context, String key, int defaultValue) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                // Bundle.getInt also returns the default when the key holds a non-int, such as the
                // string "5".
                return appInfo.metaData.getInt(key, defaultValue);
            }
        } catch (Throwable e) {
        }
        // Reached when metaData is null or the package lookup throws.
        return defaultValue;
    }

    /**
     * 通过反射把 SDK 的 HTTP handler 指向给定的 handler；没有 SDK 时什么也不做
     */
    public static void setFNHttpHandler(Handler handler) {
        try {
            // The field is static, so set takes a null target; a missing class or field, or a
            // value of the wrong type, ends in the catch and is only logged.
            Class.forName("com.lanvelor.fnsdk.core.SsjjFNLogManager").getField("httpHandler").set(null, handler);
        } catch (Throwable e) {
            CrashLog.i("setFNHttpHandler failed: " + e);
        }
    }
}
