/*
 * Wraps one shared OkHttp client for two kinds of asynchronous work. The first is GET requests
 * whose bodies pass through a JsonCallBack lifecycle: before, doInBackground, success or error, or
 * fail, and then after. The second is file downloads described by a LoadData entry. The target
 * path must stay inside StaticUtils.minecraftUpper, and progress is reported through a
 * DownloadCallBack. cancelAll and getCount work on the same client's dispatcher, so they cover
 * every call started here.
 */
package com.caldevel.updata.http;

import com.caldevel.updata.data.LoadData;
import com.caldevel.updata.http.callback.DownloadCallBack;
import com.caldevel.updata.http.callback.JsonCallBack;
import com.caldevel.updata.utils.CmdUtils;
import com.caldevel.updata.utils.Log;
import com.caldevel.updata.utils.StaticUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtils {
    /**
     * When the class loads, client is still null, so the builder runs once. Later initHttpClient
     * calls return that same instance. Only the connect timeout differs from OkHttp's defaults.
     */
    private static OkHttpClient client = initHttpClient();

    private static OkHttpClient initHttpClient() {
        if (client == null) {
                synchronized (HttpUtils.class) {
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .connectTimeout(60, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return client;
    }

    public static void cancelAll() {
        // Cancelled calls still reach their callbacks, which check isCanceled and report a cancel
        // instead of a failure.
        initHttpClient().dispatcher().cancelAll();
    }

    private static boolean isInsideBase(File file) {
        try {
            // Canonical paths resolve ".." and links. Example: base /game and target
            // /game/../x/a.jar resolves to /x/a.jar, which fails the prefix test.
            String base = new File(StaticUtils.minecraftUpper).getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator stops a sibling such as /game2 from matching base /game. If
            // resolution throws, the path is treated as outside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public static int getCount() {
        // The sum of queued and running calls. Zero means nothing started here is still pending.
        return initHttpClient().dispatcher().queuedCallsCount() + initHttpClient().dispatcher().runningCallsCount();
    }

    public static void get(String url, JsonCallBack jsonCallBack) {
        try {
            // The decoded URL is only logged; the request uses the raw string. A decoding error is
            // printed and the request still goes out.
            Log.d("get-url: " + URLDecoder.decode(url, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Request request = new Request.Builder().url(url).build();
        request(request, jsonCallBack);
    }

    private static <Result> void request(Request request, JsonCallBack<Result> jsonCallBack) {
        //发送请求
        Call call = initHttpClient().newCall(request);
        if (jsonCallBack != null) {
            // before() runs on the calling thread before the call is enqueued. Every later
            // callback runs on OkHttp's background thread.
            jsonCallBack.before();
        }
        //开始异步请求
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // With no callback the request still runs and its result is dropped.
                if (jsonCallBack == null) {
                    return;
                }
                // A cancelled call calls neither fail nor after.
                if (call.isCanceled()) {
                    Log.d("request请求取消");
                } else {
                    Log.d("request请求失败,错误信息:" + e.toString());
                    jsonCallBack.fail();
                    jsonCallBack.after();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (jsonCallBack == null) {
                    return;
                }
                if (call.isCanceled()) {
                    // Closing the response releases its connection when the body is not going to
                    // be read.
                    response.close();
                    Log.d("request请求取消");
                } else {
                    if (response.isSuccessful()) {
                        try {
                            // string() reads the whole body into memory and closes it.
                            String strtResponse = response.body().string();
                            //后台线程处理
                            Log.d("========================response========================");
                            Log.d(strtResponse);
                            Log.d("========================================================");
                            Result tResult = jsonCallBack.doInBackground(strtResponse);
                            // doInBackground returning null leads to error() instead of success(),
                            // and after() runs in both cases.
                            if (tResult != null) {
                                jsonCallBack.success(tResult);
                            } else {
                                jsonCallBack.error();
                            }
                            jsonCallBack.after();
                        } catch (Exception e) {
                            // An exception from doInBackground, success or error ends in fail()
                            // followed by after().
                            Log.d("doInBackground数据处理异常" + e.toString());
                            jsonCallBack.fail();
                            jsonCallBack.after();
                        }
                    } else {
                        // A non-2xx status is reported through fail(), just like a network
                        // failure.
                        response.close();
                        Log.d("request请求失败,响应码:" + response.code());
                        jsonCallBack.fail();
                        jsonCallBack.after();
                    }
                }
            }
        });
    }

    public static void downloadRequest(LoadData saveFile, final DownloadCallBack callBack) {
        // The URL is the entry's base URL plus its relative path. The file name is attached as the
        // request tag.
        Request request = new Request.Builder().url(saveFile.getFileURL() + saveFile.getFileRelativePath()).tag(saveFile.getFileName()).build();
        Call call = initHttpClient().newCall(request);
        // Without a callback the method returns before enqueueing, so nothing is downloaded.
        if (callBack == null) {
            return;
        }
        // The directory is minecraftUpper plus the relative path with every occurrence of the file
        // name removed. Example: ".minecraft/mods/a.jar" with name "a.jar" gives
        // ".minecraft/mods/".
        File catalog = new File(StaticUtils.minecraftUpper + Log.d(saveFile.getFileRelativePath().replace(saveFile.getFileName(), "")));
        // Both the directory and the final file must resolve inside minecraftUpper. A rejected
        // path calls downloadFail on the calling thread.
        if (!isInsideBase(catalog) || !isInsideBase(new File(catalog, saveFile.getFileName()))) {
            Log.e("downloadRequest下载失败, 文件路径无效: " + saveFile.getFileRelativePath());
            callBack.downloadFail();
            return;
        }
        if (!catalog.exists()) {
            // The result of mkdirs is not checked. If it fails, FileOutputStream throws later and
            // the error is reported as a download failure.
            catalog.mkdirs();
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callBack == null) {
                    return;
                }
                // Cancellation goes to downloadCancel, other errors go to downloadFail, and the
                // two never both run.
                if (call.isCanceled()) {
                    Log.d("downloadRequest下载取消");
                    callBack.downloadCancel();
                } else {
                    Log.d("downloadRequest下载失败, 错误信息:" + e.toString());
                    callBack.downloadFail();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callBack == null) {
                    return;
                }
                if (call.isCanceled()) {
                    response.close();
                    Log.d("downloadRequest下载取消");
                    callBack.downloadCancel();
                } else {
                    if (response.isSuccessful()) {
                        InputStream is = null;
                        FileOutputStream fos = null;
                        File file = null;
                        try {
                            file = new File(catalog, saveFile.getFileName());
                            ResponseBody responseBody = response.body();
                            is = responseBody.byteStream();
                            fos = new FileOutputStream(file);
                            long downloadSize = 0;
                            int length = 0;
                            // The expected size comes from the index entry, not from the response
                            // headers. Example: after 1,048,576 of 4,194,304 bytes, progress is
                            // reported as 25.0.
                            long totalSize = Integer.valueOf(saveFile.getFileSize());
                            byte buf[] = new byte[5 * 1024 * 1024];
                            // downloadReady fires after the output file is opened and before the
                            // first read.
                            callBack.downloadReady();
                            while ((length = is.read(buf)) != -1) {
                                downloadSize += length;
                                fos.write(buf, 0, length);
                                double progress = downloadSize * 1.0 / totalSize;
                                callBack.downloadProgress(downloadSize, totalSize, progress * 100.0);
                            }
                            fos.flush();
                            Log.d("downloadRequest下载完成");
                            callBack.downloadSuccess();
                        } catch (IOException e) {
                            try {
                                // The streams are closed before the shell delete, since Windows
                                // does not let a file be deleted while it is still open. The
                                // partial file is then removed and downloadFail is called.
                                if (is != null) {
                                    is.close();
                                }
                                if (fos != null) {
                                    fos.close();
                                }
                                CmdUtils.exec(new String[]{"cmd", "/c", "del", StaticUtils.minecraftUpper + saveFile.getFileRelativePath()});
                                Log.e("downloadRequest下载失败" + e.toString());
                                callBack.downloadFail();
                            } finally {
                                try {
                                    if (is != null) {
                                        is.close();
                                    }
                                    if (fos != null) {
                                        fos.close();
                                    }
                                    is = null;
                                    fos = null;
                                    file = null;
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        } finally {
                            // This block runs after both success and failure, so the streams are
                            // always closed once the body has been handled.
                            try {
                                if (is != null) {
                                    is.close();
                                }
                                if (fos != null) {
                                    fos.close();
                                }
                                is = null;
                                fos = null;
                                file = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // A non-2xx response is closed without reading its body and reported
                        // through downloadFail.
                        response.close();
                        Log.d("downloadRequest下载失败");
                        callBack.downloadFail();
                    }
                }
            }
        });
    }
}
