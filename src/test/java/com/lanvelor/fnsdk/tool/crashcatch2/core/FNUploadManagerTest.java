/*
 * Robolectric tests that upload real log files over HTTP to a CrashServer started per test on a
 * free port, with FNToolConfig.uploadUrl pointed at it. Results are read three ways: the callback
 * captured by Result, the crashcatch lines ShadowLog records for sends that have no callback, and
 * the one file the server writes per accepted request. Uploads finish on other threads, so each
 * check first waits, bounded at 20 seconds, for a callback, a log line or a file change.
 */
package com.lanvelor.fnsdk.tool.crashcatch2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvelor.fnsdk.tool.crashcatch2.FNToolConfig;
import com.lanvelor.fnsdk.tool.crashcatch2.utils.CrashLog;
import com.sun.net.httpserver.HttpServer;

import crashserver.CrashServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FNUploadManagerTest {

    /**
     * A fresh folder per test, so stored() sees only this test's requests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private File received;

    /** Keeps the first callback; await() waits for it, bounded. */
    static class Result implements FNCrashListener {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * -1 marks that no callback has come yet; 0 and 1 come from FNCrashListener.
         */
        int type = -1;
        String msg;

        public void onCallback(int type, String msg) {
            this.type = type;
            this.msg = msg;
            done.countDown();
        }

        Result await() throws InterruptedException {
            // Fails the test instead of hanging when no callback comes within 20 seconds.
            assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 20 s; a condition that turns true after 120 ms is seen on
        // the fourth check, at about 150 ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    static boolean logged(String prefix) {
        // Prefix match, because the logged callback line goes on with the message after the code.
        return ShadowLog.getLogsForTag(CrashLog.TAG).stream().anyMatch(item -> item.msg.startsWith(prefix));
    }

    @Before
    public void startServer() throws Exception {
        received = tmp.newFolder("server");
        // Port 0 lets the system pick a free port, which the URL then reads back from the bound
        // address.
        server = CrashServer.start(0, received);
        FNToolConfig.uploadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/crash";
    }

    @After
    public void stopServer() {
        // Delay 0 stops at once; uploadUrl keeps pointing at this port until the next setup
        // replaces it.
        server.stop(0);
    }

    private File log(String name, String content) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /** The one request the server stored: its query line, then its body. */
    private String stored() throws Exception {
        File[] files = received.listFiles();
        // Exactly one file: a refused empty-body post writes none, and any extra accepted request
        // would add another.
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
    }

    @Test
    public void sendThenDeleteCrashLogPostsTheLogUnderTheBaseInfoQueryThenDeletesIt() throws Exception {
        File log = log("a.log", "java.lang.RuntimeException: boom\n");
        // The space in "v 2" checks query encoding: it comes back as + in the stored query.
        FNUploadManager.sendThenDeleteCrashLog(new JSONObject().put("k1", "v1").put("k2", "v 2"), log.getPath());

        // Deletion is the sign the send finished, since sendThenDeleteCrashLog reports only to the
        // log.
        waitUntil(() -> !log.exists());
        assertTrue(logged("上报回调 code: 0msg: 上传成功！"));
        // The stored file is the "?" + query line, then the body; the query starts with & before
        // the first pair.
        assertEquals("?&k1=v1&k2=v+2\njava.lang.RuntimeException: boom\n", stored());
    }

    @Test
    public void oldFormatLogTakesItsBaseInfoFromItsFirstLine() throws Exception {
        Result result = new Result();
        // A null baseInfo makes the upload take its pairs from the log's first line, and the whole
        // file, header included, is posted unchanged.
        FNUploadManager.uploadLogFile(null, log("old.log", "{\"fngid\":\"7\",\"pkg\":\"a.b\"}\nstack\n").getPath(), result);
        assertEquals(0, result.await().type);
        assertEquals("?&fngid=7&pkg=a.b\n{\"fngid\":\"7\",\"pkg\":\"a.b\"}\nstack\n", stored());

        Result notJson = new Result();
        // A first line that is not JSON fails with type 1.
        FNUploadManager.uploadLogFile(null, log("plain.log", "stack\n").getPath(), notJson);
        assertEquals(1, notJson.await().type);
        assertEquals("获取oldBaseInfo失败", notJson.msg);
    }

    @Test
    public void emptyPathAndOversizedLogAreRefusedBeforeAnyUpload() throws Exception {
        Result empty = new Result();
        // An empty path fails at once, without reading any file.
        FNUploadManager.uploadLogFile(new JSONObject(), "", empty);
        assertEquals(1, empty.await().type);
        assertEquals("logPath为空！", empty.msg);

        File big = log("big.log", "");
        // One byte over 2 MiB; the oversized file is then deleted and nothing is posted.
        Files.write(big.toPath(), new byte[2 * 1024 * 1024 + 1]);
        Result tooBig = new Result();
        FNUploadManager.uploadLogFile(new JSONObject(), big.getPath(), tooBig);
        assertEquals(1, tooBig.await().type);
        assertEquals("文件过大！", tooBig.msg);
        assertFalse(big.exists());
        assertEquals(0, received.list().length);
    }

    @Test
    public void refusedUploadIsTriedThreeTimesThenFailsAndKeepsTheLog() throws Exception {
        // An empty log makes CrashServer answer code 1 "empty body", which drives the retry path.
        File log = log("empty.log", "");
        JSONObject baseInfo = new JSONObject().put("k", "v");
        long start = System.currentTimeMillis();
        Result result = new Result();
        FNUploadManager.uploadLogFile(baseInfo, log.getPath(), result);
        // Two uploads of the same file run together: one reports to result, the other only to the
        // crashcatch log.
        FNUploadManager.sendThenDeleteCrashLog(baseInfo, log.getPath());

        assertEquals(1, result.await().type);
        assertEquals("上传失败！code：1 msg: empty body", result.msg);
        // At least 2 s must pass from the first call to the failure callback.
        assertTrue("two pauses between three tries", System.currentTimeMillis() - start >= 2000);
        waitUntil(() -> logged("上报回调 code: 1"));
        // A failed sendThenDeleteCrashLog leaves the file in place.
        assertTrue(log.exists());
    }

    @Test
    public void sendLaunchInfoPostsTheLaunchBaseInfoThroughAFreshPool() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Gives getLaunchBaseInfo a context, so the launch info carries pkg.
        InvokeYDLogManager.getInstance().init(context);
        ExecutorService old = FNUploadManager.uploadExecutor;
        FNUploadManager.init();
        // init replaces the static uploadExecutor and must shut the old pool down.
        assertTrue(old.isShutdown());

        Result result = new Result();
        FNUploadManager.sendLaunchInfo(result);
        assertEquals(0, result.await().type);
        assertTrue(result.msg, result.msg.startsWith("启动上传成功！"));
        String stored = stored();
        assertTrue(stored, stored.startsWith("?&") && stored.contains("&pkg=" + context.getPackageName()));
        // The body after the query line is JSON whose baseInfo object carries the same pkg as the
        // query.
        JSONObject baseInfo = new JSONObject(stored.substring(stored.indexOf('\n') + 1)).getJSONObject("baseInfo");
        assertEquals(context.getPackageName(), baseInfo.getString("pkg"));
    }
}
