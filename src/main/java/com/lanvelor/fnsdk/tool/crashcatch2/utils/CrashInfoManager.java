/*
 * Builds a fresh JSON description of the device on each call, adding the app's package, version
 * and three SDK ids from manifest meta-data once InvokeYDLogManager holds a context. One eagerly
 * created instance is shared.
 */
package com.lanvelor.fnsdk.tool.crashcatch2.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanvelor.fnsdk.tool.crashcatch2.core.InvokeYDLogManager;

import org.json.JSONObject;

public class CrashInfoManager {

    private static final CrashInfoManager instance = new CrashInfoManager();

    public static CrashInfoManager getInstance() {
        return instance;
    }

    /**
     * 本次启动的 baseInfo；没有 init 过的 context 时只有 android.os.Build 的信息
     */
    public JSONObject getLaunchBaseInfo() {
        JSONObject baseInfo = new JSONObject();
        try {
            // A null Build field becomes an empty string so the key is still present.
            baseInfo.put("deviceName", Build.MODEL == null ? "" : Build.MODEL);
            baseInfo.put("osVer", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
            Context context = InvokeYDLogManager.getInstance().context;
            if (context != null) {
                PackageManager pm = context.getPackageManager();
                String pkg = context.getPackageName();
                // GET_META_DATA is needed so appInfo carries the meta-data that the three SDK id
                // lookups below read, each with "" passed as the fallback.
                ApplicationInfo appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
                baseInfo.put("pkg", pkg);
                baseInfo.put("appVer", pm.getPackageInfo(pkg, 0).versionName);
                baseInfo.put("fngid", InvokeYDLogManager.getMetaDataString(appInfo, "com.lanvelor.fnsdk.FNGID", ""));
                baseInfo.put("fnpid", InvokeYDLogManager.getMetaDataString(appInfo, "com.lanvelor.fnsdk.FNPID", ""));
                baseInfo.put("fnchannel", InvokeYDLogManager.getMetaDataString(appInfo, "com.lanvelor.fnsdk.PLAT_CHANNEL", ""));
            }
        } catch (Throwable e) {
            // Any failure, such as a package lookup exception, is only logged; keys put before it
            // stay in the returned object.
            CrashLog.i("getLaunchBaseInfo failed: " + e);
        }
        return baseInfo;
    }
}
