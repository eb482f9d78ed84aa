/*
 * Runs the crash catcher end to end: sets manifest ids and the upload address, calls init, then
 * sends launch info, each named log and one custom event, printing what comes back. It needs a
 * crash server listening at uploadUrl, such as CrashServer run on its own; init must come before
 * the sends so the ids and context are in place.
 */
package com.lanvelor.fnsdk.tool.crashcatch2.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.tool.crashcatch2.FNToolConfig;
import com.lanvelor.fnsdk.tool.crashcatch2.core.FNUploadManager;
import com.lanvelor.fnsdk.tool.crashcatch2.core.FNUploadManagerTest;
import com.lanvelor.fnsdk.tool.crashcatch2.core.InvokeYDLogManager;
import com.lanvelor.fnsdk.tool.crashcatch2.utils.CrashInfoManager;
import com.lanvelor.fnsdk.tool.crashcatch2.utils.CrashLog;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does a host app's part, with Robolectric as the host: run by the README's command, not by the test command.
 * -DuploadUrl, -Dlogs=a.log,b.log and -Devent=tag,label,info say what to send.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashCatchExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.lanvelor.fnsdk.FNGID", "100");
        metaData.putString("com.lanvelor.fnsdk.FNPID", "200");
        metaData.putString("com.lanvelor.fnsdk.PLAT_CHANNEL", "example");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Without -DuploadUrl, uploads go to port 8787 on 127.0.0.1.
        FNToolConfig.uploadUrl = System.getProperty("uploadUrl", "http://127.0.0.1:8787/api/crash");
        InvokeYDLogManager.getInstance().init(app);

        CountDownLatch launched = new CountDownLatch(1);
        FNUploadManager.sendLaunchInfo((type, msg) -> {
            System.out.println("launch callback: type " + type + ", " + msg);
            launched.countDown();
        });
        // A timeout is ignored, so the example goes on even when no launch callback came.
        launched.await(20, TimeUnit.SECONDS);

        // An unset property splits to one empty string, which the filter drops, so no logs are
        // sent; "a,,b" gives a and b.
        String[] logs = Arrays.stream(System.getProperty("logs", "").split(",")).filter(log -> !log.isEmpty()).toArray(String[]::new);
        // One launch baseInfo is shared by every log send.
        JSONObject baseInfo = CrashInfoManager.getInstance().getLaunchBaseInfo();
        for (String log : logs) {
            // Each send deletes its file only on success and reports only through the crashcatch
            // log.
            FNUploadManager.sendThenDeleteCrashLog(baseInfo, log);
        }
        // Waits for at least one callback line per log; with no logs, 0 >= 0 passes at once, and
        // after 20 s it fails with an AssertionError.
        FNUploadManagerTest.waitUntil(() -> ShadowLog.getLogsForTag(CrashLog.TAG).stream()
                .filter(item -> item.msg.startsWith("上报回调")).count() >= logs.length);
        ShadowLog.getLogsForTag(CrashLog.TAG).stream().filter(item -> item.msg.startsWith("上报回调"))
                .forEach(item -> System.out.println("log callback: " + item.msg));

        // Limit 3 keeps later commas in the value: "t,l,a,b" gives value "a,b"; fewer than three
        // parts throws on event[1] or event[2].
        String[] event = System.getProperty("event", "tag,label,info").split(",", 3);
        FNUploadManager.sendYDLog(event[0], event[1], event[2]);
        // Prints the events recorded so far, with the name of the thread each ran on.
        for (SsjjFNLogManager.Delivery delivery : SsjjFNLogManager.delivered) {
            System.out.println("SDK event: " + delivery.event + " " + delivery.params + " on " + delivery.thread.getName());
        }
    }
}
