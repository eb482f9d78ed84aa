// Stand-in for the SDK's channel info reader, which InvokeYDLogManager calls by reflection.
package com.lanvelor.fnsdk.core.log2;

import android.content.Context;
import android.os.Build;

public class ChannelGetter {

    private static final ChannelGetter instance = new ChannelGetter();

    public static ChannelGetter getInstance() {
        return instance;
    }

    public void initYDInfoBeforeLogAppOpen(Context context) {
        ChannelEnv.deviceName = Build.MODEL;
        ChannelEnv.osVer = Build.VERSION.RELEASE;
        ChannelEnv.pkg = context.getPackageName();
    }
}
