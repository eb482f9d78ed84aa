// Stand-in for the SDK's environment config, which InvokeYDLogManager calls by reflection.
package com.lanvelor.fnsdk.core;

import android.content.Context;

import com.lanvelor.fnsdk.core.log2.ChannelEnv;

public class EnvConfigRes {

    public static void init(Context context) throws Exception {
        ChannelEnv.projectId = SsjjFNLogManager.metaData(context, "fnweb_projectid");
    }
}
