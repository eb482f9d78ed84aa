// Stand-in for the SDK's log manager, which InvokeYDLogManager and CrashUtil reach by reflection.
package com.lanvelor.fnsdk.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanvelor.fnsdk.core.log2.ChannelEnv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * logCustomEvent posts each event to httpHandler, which runs on the main looper unless reassigned;
 * the runnable logs it and appends the event, its params and the running thread to delivered.
 * metaData gives an empty string for a missing manifest key.
 */
public class SsjjFNLogManager {

    /** A custom event as delivered on httpHandler's thread. */
    public static class Delivery {
        public final String event;
        public final SsjjFNParams params;
        public final Thread thread;

        Delivery(String event, SsjjFNParams params, Thread thread) {
            this.event = event;
            this.params = params;
            this.thread = thread;
        }
    }

    public static Handler httpHandler = new Handler(Looper.getMainLooper());
    public static final List<Delivery> delivered = new CopyOnWriteArrayList<>();
    private static final SsjjFNLogManager instance = new SsjjFNLogManager();

    /** The context the manager was started with; null until initStart. */
    public Context context;

    public static SsjjFNLogManager getInstance() {
        return instance;
    }

    static String metaData(Context context, String key) throws Exception {
        Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? "" : value.toString();
    }

    public void initStart(Context context) {
        this.context = context;
    }

    void initGameInfo(Context context) throws Exception {
        ChannelEnv.fngid = metaData(context, "com.lanvelor.fnsdk.FNGID");
        ChannelEnv.fnpid = metaData(context, "com.lanvelor.fnsdk.FNPID");
        ChannelEnv.fnchannel = metaData(context, "com.lanvelor.fnsdk.PLAT_CHANNEL");
    }

    public void logCustomEvent(final String event, final SsjjFNParams params) {
        httpHandler.post(new Runnable() {
            public void run() {
                Log.i("SsjjFNLogManager", "custom event " + event + " " + params + " on " + Thread.currentThread().getName());
                delivered.add(new Delivery(event, params, Thread.currentThread()));
            }
        });
    }
}
