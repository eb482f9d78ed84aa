/*
 * Sends launch reports and crash log files to a crash server by HTTP POST, running the uploads on
 * a shared pool of five threads. Both kinds of report go through buildRequestUrl, which appends
 * the base info as query parameters. They then go through uploadWithRetry, which posts either the
 * file bytes or a JSON wrapper and tells an FNCrashListener the result, with 0 for success and 1
 * for failure. sendThenDeleteCrashLog removes a log file only after a successful upload. sendYDLog
 * runs a custom event call on a short-lived looper thread while the caller waits 1.5 s.
 */
package com.lanvelor.fnsdk.tool.crashcatch2.core;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvelor.fnsdk.tool.crashcatch2.FNToolConfig;
import com.lanvelor.fnsdk.tool.crashcatch2.utils.CrashInfoManager;
import com.lanvelor.fnsdk.tool.crashcatch2.utils.CrashLog;
import com.lanvelor.fnsdk.tool.crashcatch2.utils.CrashUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 上传错误日志
 */

public class FNUploadManager {

    /**
     * A static initializer creates the pool when the class loads, and init() swaps it for a new
     * one. Tasks already queued on the old pool still run, because shutdown() stops only new
     * submissions.
     */
    public static ExecutorService uploadExecutor = null;
    static {
        uploadExecutor = Executors.newFixedThreadPool(5);
    }

    /**
     * Returns 0 for an empty path, a missing file or any error. Otherwise the size is
     * FileInputStream.available() on a freshly opened stream, which uploadLogFile compares against
     * its 2 MiB limit.
     */
    public static long getFileSize(String filePath){
        long size = 0;
        if(TextUtils.isEmpty(filePath)) return size;

        try {
            File logFile = new File(filePath);
            if(logFile.exists()) {
                FileInputStream fis = new FileInputStream(logFile);
                size = fis.available();
                fis.close();
            }
        }catch (Throwable e){}
        return size;
    }

    /**
     * Each base-info entry is appended as "&key=value" after a "?", with the value URL-encoded
     * using the platform default charset. For example, base URL "u" with entries a="1" and b="x y"
     * gives "u?&a=1&b=x+y". The suffix is attached only after the loop finishes, so any exception
     * returns the URL completely unchanged.
     */
    public static String buildRequestUrl(String uploadUrl, JSONObject baseInfo){
        try {
            LinkedHashMap<String, String> map = CrashUtil.baseInfoJsonToMap(baseInfo.toString());
            Iterator<String> it = map.keySet().iterator();
            StringBuilder sb = new StringBuilder("?");
            while (it.hasNext()) {
                String key = it.next();
                sb.append("&");
                sb.append(key);
                sb.append("=");
                sb.append(URLEncoder.encode(map.get(key)));
            }
            uploadUrl += sb;
        }catch (Throwable e){}
        return uploadUrl;
    }

    /**
     * Runs the task on the upload executor.
     *
     * @param task The task to execute
     * @param params The params of the task
     * @param <Params>  template parameter
     * @param <Progress>  template parameter
     * @param <Result>  template parameter
     */
    @SafeVarargs
    public static <Params, Progress, Result> void executeTask(AsyncTask<Params, Progress, Result> task, Params... params) {
        // Every upload started through here shares the pool held in uploadExecutor at call time.
        executeTaskOn(uploadExecutor, task, params);
    }

    /**
     * Starts the task on a specific executor.
     * If honeycomb or better, it attempts to run the task on the executor, otherwise it falls back to execute().
     *
     * @param executor The executor to use
     * @param task The task to execute
     * @param params The parameters passed to the task
     */
    @SafeVarargs
    public static <Params, Progress, Result> void executeTaskOn(Executor executor, AsyncTask<Params, Progress, Result> task, Params... params) {

        // On API 11 and later the task runs on the given executor. Anything thrown there falls
        // through to execute(), which uses AsyncTask's default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                //noinspection unchecked
                task.executeOnExecutor(executor, params);
                return;
            } catch (Throwable e) {
                // ignore, fall back to execute()
            }
        }
        // fallback for older devices or when executeOnExecutor fails
        //noinspection unchecked
        task.execute(params);
    }

    /**
     * Copies the stream in 512-byte chunks and decodes it with the platform default charset. On a
     * read error it returns "" and leaves the stream open for the caller to close.
     */
    public static String convertStream2String(InputStream inputStream) {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final byte[] bytes = new byte[512];
        try {
            int readed;
            while ((readed = inputStream.read(bytes)) != -1) {
                buf.write(bytes, 0, readed);
            }
            return new String(buf.toByteArray());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Shuts down the current pool, if it is still live, and installs a fresh five-thread pool, so
     * later executeTask calls use the new one.
     */
    public static void init(){
        if(uploadExecutor != null && !uploadExecutor.isShutdown()){
            uploadExecutor.shutdown();
        }
        uploadExecutor = Executors.newFixedThreadPool(5);
    }

    // 上报启动信息
    public static void sendLaunchInfo(FNCrashListener listener){
        try {
            // An empty FNToolConfig.uploadUrl falls back to the built-in endpoint, the same rule
            // that uploadLogFile applies.
            String uploadUrl = TextUtils.isEmpty(FNToolConfig.uploadUrl)?"https://apicrash.example/api/crash":FNToolConfig.uploadUrl;
            JSONObject baseInfo = CrashInfoManager.getInstance().getLaunchBaseInfo();
            uploadUrl = buildRequestUrl(uploadUrl, baseInfo);
            CrashLog.i("crashcatchUrl "+uploadUrl);
            // The empty log path makes uploadWithRetry send {"baseInfo": ...} as the body instead
            // of file contents. The listener then receives messages prefixed with "启动".
            uploadWithRetry(uploadUrl, "", baseInfo, listener, "启动");
        }catch (Throwable e){}
    }

    /**
     * The listener deletes the file only when the callback type is 0. Any failure, including an
     * oversize rejection, leaves the file alone here.
     */
    public static void sendThenDeleteCrashLog(JSONObject baseInfo, final String crashLogFile){
        uploadLogFile(baseInfo, crashLogFile, new FNCrashListener() {
            @Override
            public void onCallback(int type, String msg) {
                CrashLog.i("上报回调 code: "+type+"msg: "+msg);
                if(type == 0){
                    File file = new File(crashLogFile);
                    if(file.exists()) {
                        boolean isDelete = file.delete();
                        CrashLog.i(file.getName() + " is delete? " + isDelete);
                    }
                }
            }
        });
    }

    /**
     * The worker thread must call Looper.prepare() before creating handlers on Looper.myLooper().
     * It points CrashUtil's HTTP handler at its own looper, so work posted there during the event
     * runs on the worker. A delayed post quits that looper after 1500 ms.
     */
    public static void sendYDLog(final String tag, final String label, final String info){

        try {
            long startTime = System.currentTimeMillis();// 当前时间对应的毫秒数
            new Thread(new Runnable() {
                public void run() {
                    CrashLog.i("sendYDLog begin");
                    Looper.prepare();
                    CrashUtil.setFNHttpHandler(new Handler(Looper.myLooper()));
                    InvokeYDLogManager.getInstance()
                            .logCustomEvent(tag,
                                    label,
                                    info);
                    // Ends the loop once the 1.5 s that the event is given are up.
                    new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                        public void run() {
                            Looper.myLooper().quit();
                        }
                    }, 1500);
                    Looper.loop();
                }
            }).start();

            // Blocks the calling thread until 1500 ms have passed since startTime, roughly
            // matching the worker's quit delay. Only then is the handler switched back to the main
            // looper.
            while (System.currentTimeMillis() - startTime < 1500){}
            CrashUtil.setFNHttpHandler(new Handler(Looper.getMainLooper()));
            CrashLog.i("sendYDLog end");
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Makes up to three attempts. A non-zero response code and a thrown exception both count as
     * failures. For example, fail, num=1, sleep 1 s; fail, num=2, sleep 1 s; fail, num=3, failure
     * callback and the loop ends. A zero code triggers the success callback and breaks at once.
     * The listener is called on the pool thread, not the main thread.
     */
    public static void uploadWithRetry(final String uploadUrl, final String logPath, final JSONObject baseInfo, final FNCrashListener listener, final String action){
        executeTask(new AsyncTask<String, Integer, String>() {
            @Override
            public String doInBackground(String... params) {
                int num = 0;
                do {
                    try {
                        URL url = new URL(uploadUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);
                        conn.setConnectTimeout(5 * 1000);
                        conn.setReadTimeout(5 * 1000);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Charset", "UTF-8");
                        conn.setRequestProperty("Content-Type", "text/plain");
                        // With a log path set, the file is streamed in 1 KB chunks. Otherwise the
                        // JSON wrapper is written, encoded with the platform default charset.
                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                        if (!TextUtils.isEmpty(logPath)) {
                            FileInputStream fis = new FileInputStream(logPath);
                            try {
                                byte[] buffer = new byte[1024];
                                int len;
                                while ((len = fis.read(buffer)) != -1) {
                                    dos.write(buffer, 0, len);
                                }
                                dos.flush();
                            } finally {
                                fis.close();
                            }
                        }else{
                            JSONObject jsonParam = new JSONObject();
                            try {jsonParam.put("baseInfo", baseInfo);}catch (Throwable e){}
                            byte[] body = jsonParam.toString().getBytes();
                            dos.write(body, 0, body.length);
                            dos.flush();
                        }
                        dos.close();
                        // The whole response body is read and then parsed as a JSON object. A
                        // non-JSON body throws and is handled as a failed attempt.
                        InputStream is = conn.getInputStream();
                        String result = convertStream2String(is);
                        is.close();
                        conn.disconnect();

                        JSONObject jsonObject = new JSONObject(result);
                        // The cast requires "code" to be a JSON integer. A string or missing code
                        // throws and is counted as a failed attempt.
                        int code = (Integer) jsonObject.get("code");
                        String msg = null;
                        try {
                            // Prefers the "message" field and falls back to "msg" when reading it
                            // throws. If both are absent, the second lookup throws and the attempt
                            // is counted as failed.
                            msg = String.valueOf(jsonObject.get("message"));
                        }catch (Throwable e){
                            msg = String.valueOf(jsonObject.get("msg"));
                        }

                        if(code == 0) {
                            if(listener != null){
                                listener.onCallback(0, action+"上传成功！code："+code+" msg: "+msg);
                            }
                            break;
                        }else{
                            num++;
                            if(num < 3){
                                try{
                                    Thread.sleep(1000);
                                }catch (InterruptedException e1){}
                            }else {
                                if(listener != null){
                                    listener.onCallback(1, action+"上传失败！code："+code+" msg: "+msg);
                                }
                            }
                        }
                    }catch (Throwable e){
                        num++;
                        if(num < 3) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e1) {
                            }
                        }else {
                            if(listener != null){
                                listener.onCallback(1, action+"上传失败！"+e.getMessage());
                            }
                        }
                    }
                } while (num < 3);
                return "";
            }
        });
    }

    /**
     * 上传日志文件
     */
    public static void uploadLogFile(JSONObject baseInfo, final String logPath, final FNCrashListener listener){
        // Runs three checks in order. An empty path fails at once. A file over 2 MiB (2,097,152
        // bytes) fails and is deleted. A null baseInfo is rebuilt from the log file, and the
        // upload fails if that returns null.
        String uploadUrl = TextUtils.isEmpty(FNToolConfig.uploadUrl)?"https://apicrash.example/api/crash":FNToolConfig.uploadUrl;
        if(TextUtils.isEmpty(logPath)){
            if(listener != null){
                listener.onCallback(1, "logPath为空！");
            }
            return;
        }
        // 大于2M
        if(getFileSize(logPath) > 2 * 1024 * 1024){
            if(listener != null){
                listener.onCallback(1, "文件过大！");
            }
            File file = new File(logPath);
            if(file.exists()){
                file.delete();
            }
            return;
        }

        if(baseInfo == null) {
            // 老的错误日志处理
            baseInfo = CrashUtil.getOldBaseInfo(logPath);
            if(baseInfo == null){
                if(listener != null){
                    listener.onCallback(1, "获取oldBaseInfo失败");
                }
                return;
            }
        }

        String requestUrl = buildRequestUrl(uploadUrl, baseInfo);
        CrashLog.i("crashcatchUrl "+requestUrl);
        // Passing null baseInfo is harmless here, because a non-empty logPath makes
        // uploadWithRetry send the file and never read it. The empty action leaves the result
        // messages without a prefix.
        uploadWithRetry(requestUrl, logPath, null, listener, "");
    }
}
