/*
 * Connects a crash-catching process to a separately loaded logging SDK entirely through
 * reflection, so this code builds without that SDK on the classpath. init stores the Context,
 * reads an overseas flag, then runs a fixed chain of initialisers that set up channel info,
 * environment config and game info, restore a saved snapshot of ChannelEnv static fields, and
 * start the log manager. setFNInfo does the reverse: it reads the same ChannelEnv fields, fills
 * gaps from manifest metadata and Build values, and saves them as JSON under "cc_fn_info" in the
 * "cc_file" preferences, which restoreFNInfo reads back. logCustomEvent relies on initParams
 * having resolved logManagerClass, paramsClass and sdkInstance.
 */
package com.lanvelor.fnsdk.tool.crashcatch2.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanvelor.fnsdk.tool.crashcatch2.utils.CrashLog;
import com.lanvelor.fnsdk.tool.crashcatch2.utils.CrashUtil;
import com.lanvelor.fnsdk.tool.crashcatch2.utils.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class InvokeYDLogManager {

    /**
     * Both class handles are set only by initParams and stay null until it succeeds;
     * logCustomEvent and initProjectAndStart dereference them inside their try blocks.
     */
    public Class<?> logManagerClass;
    public Class<?> paramsClass;
    /**
     * Static and read in init from "fn_oversea_id", defaulting to 0; zero selects the "deviceId"
     * field and JSON key, and any other value selects "hwDeviceId", in both restoreFNInfo and
     * setFNInfo.
     */
    public static int overseaId;
    /**
     * Log manager singleton obtained in initParams; it is the receiver for the initStart and
     * logCustomEvent calls.
     */
    public Object sdkInstance;
    /**
     * Every init step returns early while this is null, so init must run before any of them does
     * anything.
     */
    public Context context;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    public static InvokeYDLogManager instance = new InvokeYDLogManager();

    /**
     * Returns the metadata value's string form only when it is non-empty; an empty key, a null ai
     * or metaData, a missing key, an empty string or any exception all give defaultValue. For
     * example, an Integer value of 1200 comes back as "1200".
     */
    public static String getMetaDataString(ApplicationInfo ai, String key, String defaultValue) {
        try {
            if (TextUtils.isEmpty(key)) {
                return defaultValue;
            }
            if (ai != null && ai.metaData != null) {
                Object val = ai.metaData.get(key);
                if (val != null) {
                    String s = val.toString();
                    if (!TextUtils.isEmpty(s)) {
                        return s;
                    }
                } else {
                    return defaultValue;
                }
            }
        } catch (Exception e) {
        }

        return defaultValue;
    }

    /**
     * Reads the field with a null receiver, so it only works for static fields; a null value, an
     * inaccessible field or any other failure gives "" instead of throwing.
     */
    public static String readFieldString(Field field) {
        try {
            return field.get(null).toString();
        } catch (Exception e) {
        }
        return "";
    }


    public static InvokeYDLogManager getInstance() {
        return instance;
    }


    /**
     * Creates a params object through its no-arg constructor and fills three keys through its
     * put(String, String) method. If a step fails, the trace is printed and whatever was built so
     * far is returned: null when paramsClass is unset or instantiation fails, or a partly filled
     * object when a put call fails.
     */
    public final Object buildEvent(String event, String eventname, String eventvalue) {
        Object params = null;
        try {
            params = paramsClass.newInstance();
            Method method = paramsClass.getMethod("put", new Class[]{String.class, String.class});
            method.invoke(params, "event", event);
            method.invoke(params, "eventname", eventname);
            method.invoke(params, "eventvalue", eventvalue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }


    /**
     * Calls initYDInfoBeforeLogAppOpen on the ChannelGetter singleton; it runs first in init,
     * before the log manager is resolved.
     */
    public final void initYDInfo(){
        if (context == null) {
            return;
        }
        try {
            Class<?> ChannelGetter = Class.forName("com.lanvelor.fnsdk.core.log2.ChannelGetter");
            Object instance = ChannelGetter.getDeclaredMethod("getInstance").invoke(null);
            Method method = ChannelGetter.getDeclaredMethod("initYDInfoBeforeLogAppOpen", new Class[]{Context.class});
            method.invoke(instance, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Invokes the static EnvConfigRes.init, hence the null receiver.
     */
    public final void initEnvConfig() {
        if (context == null) {
            return;
        }
        try {
            Class<?> EnvConfigRes = Class.forName("com.lanvelor.fnsdk.core.EnvConfigRes");
            Method method = EnvConfigRes.getDeclaredMethod("init", new Class[]{Context.class});
            method.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies the JSON snapshot written by setFNInfo back into the ChannelEnv static fields. Before
     * any snapshot exists the stored string is "", so new JSONObject throws and nothing is
     * assigned. JSONObject.get throws on a missing key, so the first absent key stops the
     * remaining assignments while fields set before it keep their new values; only sdkVer and
     * appVer are guarded with has().
     */
    public final void restoreFNInfo() {
        if (context == null) return;

        try {
            SharedPreferences sp = context.getSharedPreferences("cc_file", Context.MODE_PRIVATE);
            String cc_fn_info = sp.getString("cc_fn_info", "");
            JSONObject cc_fn_info_json = new JSONObject(cc_fn_info);

            CrashLog.i("保存下来的蜂鸟信息：" + cc_fn_info_json);

            Class<?> channelEnv = Class.forName("com.lanvelor.fnsdk.core.log2.ChannelEnv");
            Field cidF = channelEnv.getDeclaredField("cid");
            Field oidF = channelEnv.getDeclaredField("oid");
            Field aidF = channelEnv.getDeclaredField("aid");
            Field ssrcF = channelEnv.getDeclaredField("ssrc");
            Field skwidF = channelEnv.getDeclaredField("skwid");
            Field projectIdF = channelEnv.getDeclaredField("projectId");
            Field loginTypeF = channelEnv.getDeclaredField("loginType");
            Field fngidF = channelEnv.getDeclaredField("fngid");
            Field fnpidF = channelEnv.getDeclaredField("fnpid");
            Field fngtagF = channelEnv.getDeclaredField("fngtag");
            Field fnPidUnionF = channelEnv.getDeclaredField("fnPidUnion");
            Field fnchannelF = channelEnv.getDeclaredField("fnchannel");
            // The field name must match the key setFNInfo used, which is why both are chosen from
            // overseaId the same way.
            Field deviceIdF = channelEnv.getDeclaredField(overseaId == 0 ? "deviceId" : "hwDeviceId");
            Field deviceNameF = channelEnv.getDeclaredField("deviceName");
            Field screenF = channelEnv.getDeclaredField("screen");
            Field operatorNameF = channelEnv.getDeclaredField("operatorName");
            Field networkNameF = channelEnv.getDeclaredField("networkName");
            Field sdkVerF = channelEnv.getDeclaredField("sdkVer");
            Field osVerF = channelEnv.getDeclaredField("osVer");
            Field appVerF = channelEnv.getDeclaredField("appVer");
            Field pkgF = channelEnv.getDeclaredField("pkg");
            Field ridF = channelEnv.getDeclaredField("rid");
            Field oaidF = channelEnv.getDeclaredField("oaid");
            Field ddF = channelEnv.getDeclaredField(StringUtils.dd(""));
            Field mnqTagF = channelEnv.getDeclaredField("mnqTag");
            Field mnqTagUtilF = channelEnv.getDeclaredField("mnqTagUtil");

            cidF.set(null, cc_fn_info_json.get("cid"));
            oidF.set(null, cc_fn_info_json.get("oid"));
            aidF.set(null, cc_fn_info_json.get("aid"));
            ridF.set(null, cc_fn_info_json.get("rid"));

            // These reads require "fngid", "fnpid", "rid" and "fnGameName" to be present; if any
            // is missing the method stops here.
            String gid = cc_fn_info_json.get("fngid").toString();
            String pid = cc_fn_info_json.get("fnpid").toString();
            String rid = cc_fn_info_json.get("rid").toString();
            String gameName = cc_fn_info_json.get("fnGameName").toString();


            // Only these two fields are made accessible before being set, and they receive the
            // values as strings rather than as raw JSON values.
            fngidF.setAccessible(true);
            fnpidF.setAccessible(true);

            fngidF.set(null, gid);
            fnpidF.set(null, pid);
            ridF.set(null, rid);

            ssrcF.set(null, cc_fn_info_json.get("ssrc"));
            skwidF.set(null, cc_fn_info_json.get("skwid"));
            projectIdF.set(null, cc_fn_info_json.get("projectId"));
            loginTypeF.set(null, cc_fn_info_json.get("loginType"));
            fngtagF.set(null, cc_fn_info_json.get("fngtag"));
            fnPidUnionF.set(null, cc_fn_info_json.get("fnPidUnion"));
            fnchannelF.set(null, cc_fn_info_json.get("fnchannel"));
            deviceIdF.set(null, cc_fn_info_json.get(overseaId == 0 ? "deviceId" : "hwDeviceId"));
            deviceNameF.set(null, cc_fn_info_json.get("deviceName"));
            screenF.set(null, cc_fn_info_json.get("screen"));
            operatorNameF.set(null, cc_fn_info_json.get("operatorName"));
            networkNameF.set(null, cc_fn_info_json.get("networkName"));
            // setFNInfo omits sdkVer or appVer when no fallback is available, so these two keys
            // are checked first rather than letting get throw.
            if (cc_fn_info_json.has("sdkVer")) sdkVerF.set(null, cc_fn_info_json.get("sdkVer"));
            osVerF.set(null, cc_fn_info_json.get("osVer"));
            if (cc_fn_info_json.has("appVer")) appVerF.set(null, cc_fn_info_json.get("appVer"));
            pkgF.set(null, cc_fn_info_json.get("pkg"));
            oaidF.set(null, cc_fn_info_json.get("oaid"));
            ddF.set(null, cc_fn_info_json.get(StringUtils.dd("")));
            mnqTagF.set(null, cc_fn_info_json.get("mnqTag"));
            mnqTagUtilF.set(null, cc_fn_info_json.get("mnqTagUtil"));
        } catch (Exception e) {
            // Any failure, from an empty preference to a missing field, ends up logged here and
            // init carries on with the next step.
            CrashLog.i("fnsdk","赋值失败" + e.getMessage());
        }
    }

    /**
     * Calls the possibly non-public initStart on the log manager singleton with access checks
     * turned off. In init this is the second of three initStart calls and the first one made after
     * restoreFNInfo has written the saved values.
     */
    public final void startLogSdk()  {
        if (context == null) {
            return;
        }
        try {
            Class<?> SsjjFNLogManager = Class.forName("com.lanvelor.fnsdk.core.SsjjFNLogManager");
            Method method = SsjjFNLogManager.getMethod("getInstance");
            Object logManagerInstance = method.invoke(null);
            Method initStartMethod = SsjjFNLogManager.getDeclaredMethod("initStart", new Class[]{Context.class});
            initStartMethod.setAccessible(true);
            initStartMethod.invoke(logManagerInstance, context);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Resolves the log manager and params classes and the singleton, then calls initStart once.
     * Catching Throwable also covers class-loading errors when the SDK is absent, leaving the
     * fields null.
     */
    public final void initParams(){
        if (context == null) {
            return;
        }
        try {
            logManagerClass = Class.forName("com.lanvelor.fnsdk.core.SsjjFNLogManager");
            paramsClass = Class.forName("com.lanvelor.fnsdk.core.SsjjFNParams");
            sdkInstance = logManagerClass.getMethod("getInstance").invoke(null);
            Method method = logManagerClass.getMethod("initStart", Context.class);
            method.invoke(sdkInstance, context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls initGameInfo on the log manager singleton with access checks turned off.
     */
    public final void initGameInfo() {
        if (context == null) {
            return;
        }
        try {
            Class<?> log2Manager = Class.forName("com.lanvelor.fnsdk.core.SsjjFNLogManager");
            Method getInstanceMethod = log2Manager.getMethod("getInstance");
            Object instance = getInstanceMethod.invoke(null);
            Method method = log2Manager.getDeclaredMethod("initGameInfo", new Class[]{Context.class});
            method.setAccessible(true);
            method.invoke(instance, context);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Uses the logManagerClass and sdkInstance from initParams; if they are null the call throws
     * inside the try and is only printed.
     */
    public final void initProjectAndStart() {
        if (context == null) {
            return;
        }
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String projectid = getMetaDataString(appInfo, "fnweb_projectid", "");

            // With no "fnweb_projectid" in the manifest, the public projectId field is blanked,
            // overwriting any value restoreFNInfo restored, before initStart runs again.
            if(TextUtils.isEmpty(projectid)){
                Class<?> channelEnv = Class.forName("com.lanvelor.fnsdk.core.log2.ChannelEnv");
                Field projectIdF = channelEnv.getField("projectId");
                projectIdF.set(null,"");
            }

            Method method = logManagerClass.getMethod("initStart", Context.class);
            method.invoke(sdkInstance, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Order matters: initParams must come before initProjectAndStart, which reuses its fields, and
     * restoreFNInfo runs before the last two steps so they start the SDK with the restored values
     * in place.
     */
    public void init(Context context) {
        this.context = context;
        // overseaId 是否为海外版本
        try{
            // Catching Throwable keeps overseaId at its previous static value, 0 on first use,
            // when the lookup fails.
            overseaId = CrashUtil.getValue(context,"fn_oversea_id",0).intValue();
        }catch (Throwable e){

        }
        try {
            initYDInfo();
            initParams();
            initEnvConfig();
            initGameInfo();
            restoreFNInfo();
            startLogSdk();
            initProjectAndStart();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }







    /**
     * Looks up logCustomEvent(String, paramsClass) on the manager and passes event both as the
     * first argument and inside the params object. If buildEvent returned null, null is passed as
     * params.
     */
    public void logCustomEvent(String event, String eventName, String eventValue) {
        Object params = buildEvent(event, eventName, eventValue);
        try {
            Method method = logManagerClass.getMethod("logCustomEvent", new Class[]{String.class, paramsClass});
            method.invoke(sdkInstance,event,params);
        } catch (Exception e) {
            CrashLog.i("源点日志发送失败");
            e.printStackTrace();
        }
    }


    /**
     * Saves the current ChannelEnv values so restoreFNInfo can reload them in a later process.
     * Called with no flag, it returns early once the boolean preference "spTag" is true; passing
     * any flag skips that check.
     */
    public void setFNInfo(Context context, boolean ... sptag) {
        SharedPreferences sp = null;
        try {
            sp = context.getSharedPreferences("cc_file", Context.MODE_PRIVATE);
            // The branch is empty on purpose: any supplied flag, even false, forces the snapshot
            // to be written.
            if (sptag != null && sptag.length >= 1) {

            } else {
                if (sp.getBoolean("spTag", false)) {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Class<?> channelEnv;
        Field cidF;
        Field oidF;
        Field aidF;
        Field ssrcF;
        Field skwidF;
        Field projectIdF;
        Field loginTypeF;
        Field fngidF;
        Field fnpidF;
        Field fngtagF;
        Field fnPidUnionF;
        Field fnchannelF;
        Field deviceIdF;
        Field deviceNameF;
        Field screenF;
        Field operatorNameF;
        Field networkNameF;
        Field sdkVerF;
        Field osVerF;
        Field appVerF;
        Field pkgF;
        Field ridF;
        Field oaidF;
        Field ddF;
        Field mnqTagF;
        Field mnqTagUtilF;

        // All field lookups happen up front; if ChannelEnv or any field is missing, nothing is
        // saved.
        try {
            channelEnv = Class.forName("com.lanvelor.fnsdk.core.log2.ChannelEnv");
            cidF = channelEnv.getDeclaredField("cid");
            oidF = channelEnv.getDeclaredField("oid");
            aidF = channelEnv.getDeclaredField("aid");
            ssrcF = channelEnv.getDeclaredField("ssrc");
            skwidF = channelEnv.getDeclaredField("skwid");
            projectIdF = channelEnv.getDeclaredField("projectId");
            loginTypeF = channelEnv.getDeclaredField("loginType");
            fngidF = channelEnv.getDeclaredField("fngid");
            fnpidF = channelEnv.getDeclaredField("fnpid");
            fngtagF = channelEnv.getDeclaredField("fngtag");
            fnPidUnionF = channelEnv.getDeclaredField("fnPidUnion");
            fnchannelF = channelEnv.getDeclaredField("fnchannel");
            deviceIdF = channelEnv.getDeclaredField(overseaId == 0 ? "deviceId" : "hwDeviceId");
            deviceNameF = channelEnv.getDeclaredField("deviceName");
            screenF = channelEnv.getDeclaredField("screen");
            operatorNameF = channelEnv.getDeclaredField("operatorName");
            networkNameF = channelEnv.getDeclaredField("networkName");
            sdkVerF = channelEnv.getDeclaredField("sdkVer");
            osVerF = channelEnv.getDeclaredField("osVer");
            appVerF = channelEnv.getDeclaredField("appVer");
            pkgF = channelEnv.getDeclaredField("pkg");
            ridF = channelEnv.getDeclaredField("rid");
            oaidF = channelEnv.getDeclaredField("oaid");
            ddF = channelEnv.getDeclaredField(StringUtils.dd(""));
            mnqTagF = channelEnv.getDeclaredField("mnqTag");
            mnqTagUtilF = channelEnv.getDeclaredField("mnqTagUtil");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        JSONObject json;
        String gameName = "";
        try {
            // The game name comes from the SDK's ApkUtil; on failure it stays "" and the save
            // continues.
            gameName = (String) Class.forName("com.lanvelor.fnsdk.core.util.ApkUtil").getDeclaredMethod("getAppName", new Class[]{Context.class}).invoke(null, context);

        } catch (Exception e) {
            try {
                CrashLog.i("获取游戏名错误");
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }

        try {
            PackageInfo packageInfo = null;
            // A failure to get ApplicationInfo aborts the save, while a failing PackageInfo lookup
            // is tolerated and only affects appVer.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            } catch (Throwable t) {
            }

            // Manifest values used as fallbacks when the matching ChannelEnv field is empty; each
            // is "" when the key is missing.
            String gid = getMetaDataString(appInfo, "com.lanvelor.fnsdk.FNGID", "");
            String pid = getMetaDataString(appInfo, "com.lanvelor.fnsdk.FNPID", "");
            String channel = getMetaDataString(appInfo, "com.lanvelor.fnsdk.PLAT_CHANNEL", "");
            String projectId = getMetaDataString(appInfo, "fnweb_projectid", "");


            json = new JSONObject();
            json.put("cid", readFieldString(cidF));
            json.put("oid", readFieldString(oidF));
            json.put("aid", readFieldString(aidF));
            // The SDK field wins unless it is empty or "0". For example, a field value of "0" with
            // manifest FNGID 1200 stores "1200"; an unreadable field reads as "" and also falls
            // back.
            if (TextUtils.isEmpty(readFieldString(fngidF)) || "0".equalsIgnoreCase(readFieldString(fngidF))) {
                json.put("fngid", gid);
            } else {
                json.put("fngid", readFieldString(fngidF));
            }
            if (TextUtils.isEmpty(readFieldString(fnpidF)) || "0".equalsIgnoreCase(readFieldString(fnpidF))) {
                json.put("fnpid", pid);
            } else {
                json.put("fnpid", readFieldString(fnpidF));
            }
            json.put("fnGameName",gameName);
            json.put("fngtag", readFieldString(fngtagF));
            json.put("ssrc", readFieldString(ssrcF));
            json.put("skwid", readFieldString(skwidF));
            // Unlike fngid and fnpid, only an empty value falls back here; "0" is kept.
            if (TextUtils.isEmpty(readFieldString(projectIdF))) {
                json.put("projectId", projectId);
            } else {
                json.put("projectId", readFieldString(projectIdF));
            }
            json.put("loginType", readFieldString(loginTypeF));
            json.put("fnPidUnion", readFieldString(fnPidUnionF));
            json.put("fnchannel", TextUtils.isEmpty(readFieldString(fnchannelF)) ? channel : readFieldString(fnchannelF));
            // Written under the same key that restoreFNInfo reads, chosen by overseaId.
            json.put(overseaId == 0 ? "deviceId" : "hwDeviceId", readFieldString(deviceIdF));
            // Falls back to the device model, or "" when Build.MODEL is null.
            if (TextUtils.isEmpty(readFieldString(deviceNameF))) {
                json.put("deviceName", android.os.Build.MODEL == null ? "" : android.os.Build.MODEL);
            } else {
                json.put("deviceName", readFieldString(deviceNameF));
            }
            json.put("screen", readFieldString(screenF));
            json.put("operatorName", readFieldString(operatorNameF));
            json.put("networkName", readFieldString(networkNameF));
            // Falls back to the static SsjjFNSDK.VERSION field; if that lookup throws, no sdkVer
            // key is written, which restoreFNInfo allows for.
            if (!TextUtils.isEmpty(readFieldString(sdkVerF))) {
                json.put("sdkVer", readFieldString(sdkVerF));
            } else {
                try {
                    json.put("sdkVer", readFieldString(Class.forName("com.lanvelor.fnsdk.core.SsjjFNSDK").getDeclaredField("VERSION")));
                } catch (Throwable th) {

                }
            }
            // Falls back to Build.VERSION.RELEASE, or "" when it is null.
            if (TextUtils.isEmpty(readFieldString(osVerF))) {
                json.put("osVer", android.os.Build.VERSION.RELEASE == null ? "" : android.os.Build.VERSION.RELEASE);
            } else {
                json.put("osVer", readFieldString(osVerF));
            }
            // With an empty field and no PackageInfo, appVer is left out, a case restoreFNInfo
            // checks with has().
            if (TextUtils.isEmpty(readFieldString(appVerF))) {
                if (packageInfo != null) {
                    json.put("appVer", packageInfo.versionName);
                }
            } else {
                json.put("appVer", readFieldString(appVerF));
            }
            json.put("pkg", readFieldString(pkgF));
            json.put("rid", readFieldString(ridF));
            json.put("oaid", readFieldString(oaidF));
            // The key comes from the same StringUtils.dd("") call that restoreFNInfo uses, so both
            // sides stay in step.
            json.put(StringUtils.dd(""), readFieldString(ddF));
            json.put("mnqTag", readFieldString(mnqTagF));
            json.put("mnqTagUtil", readFieldString(mnqTagUtilF));

            // Recorded only when exactly one flag is passed and it is true.
            if (sptag != null && sptag.length == 1 && sptag[0]) {
                json.put("sptag", true);
            }

            // commit writes synchronously, so the snapshot is stored before the method returns.
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("cc_fn_info", json.toString());
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }






}
