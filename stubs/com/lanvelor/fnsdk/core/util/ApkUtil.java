// Stand-in for the SDK's app helper, which InvokeYDLogManager calls by reflection.
package com.lanvelor.fnsdk.core.util;

import android.content.Context;

public class ApkUtil {

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
