/*
 * Downloads one URL on a pool thread and reports progress, cancellation, failure and completion
 * through a handler on the main looper. `DownFile` resets state and checks the URL scheme, and
 * `startDownload` then streams into a ".io" temp file that is renamed to the final path on
 * success. Any error goes to `handleError`, which either reports no network, retries
 * `startDownload` on the same thread, or cancels. The two cancel flags are static, so `setCancel`
 * and `forceCancelAll` affect every instance, and each `DownFile` call clears them for all
 * instances.
 */
package com.rd.downfile.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.rd.http.MD5;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.lib.utils.ThreadPoolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * 文件下载
 */
public class DownLoadUtils {
    private String logTag = "DownLoadUtils", url;
    public static final int RESULT_NET_UNCONNECTED = -1;
    /**
     * Message codes for `handler`. Progress, cancel and finish messages carry the task id,
     * narrowed to int, in `arg1`.
     */
    private final int MSG_PROGRESS = 80000, MSG_FAILED = -80000, MSG_CANCELED = -80001, MSG_FINISHED = 20000;
    private long taskId;
    private Context context;
    private String fileExtension;
    /**
     * With `retryCount` starting at 1 and incremented at the top of `startDownload`, this allows
     * three attempts in all: counts 2, 3 and 4, where 4 stops retrying.
     */
    private final int maxRetries = 3;
    private IDownFileListener listener;
    private int itemTimeMs = 600;
    private int retryCount = 1;
    /**
     * A positive `fixedLength` replaces the server's Content-Length as the progress denominator.
     * `contentLength` is set only once a response has been accepted.
     */
    private long fixedLength = 0, contentLength = 0;
    private boolean postMethod = false;
    /**
     * Static and volatile, so a cancel set on any thread is seen by the read loop of every running
     * download.
     */
    private static volatile boolean canceled = false, forceCancelled = false;
    /**
     * Bound to the main Looper, so listener callbacks always run on the UI thread. `MSG_FAILED` is
     * only sent by `handleError` when the listener is an `IDownListener`, which makes the cast
     * hold; it always reports `RESULT_NET_UNCONNECTED`.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_PROGRESS:
                    // `arg2` is the percentage computed in `startDownload`.
                    listener.onProgress(msg.arg1, msg.arg2);
                    break;
                case MSG_FAILED:
                    ((IDownListener) listener).onFailed(taskId, RESULT_NET_UNCONNECTED);
                    break;
                case MSG_CANCELED:
                    listener.Canceled(msg.arg1);
                    break;
                case MSG_FINISHED:
                    // `obj` is the absolute path of the renamed file.
                    listener.Finished(msg.arg1, (String) msg.obj);
                    break;
            }
        }
    };


    @Deprecated
    public DownLoadUtils(long taskId, String url, String extensionName) {
        // A null context makes `handleError` skip its network check and always consider a retry.
        this(null, taskId, url, extensionName);
    }

    public DownLoadUtils(Context context, long taskId, String url, String extensionName) {
        this.context = context;
        this.taskId = taskId;
        this.url = url;
        this.url = this.url.replace(" ", "");
        this.url = this.url.trim();
        this.fileExtension = extensionName;
    }

    public void setMethod(boolean post) {
        postMethod = post;

    }

    public void setConfig(long fixedLength, int interval, int itemTimeMs) {
        this.fixedLength = fixedLength;
        // Here `interval` is a count of updates that is converted into a percentage step: 4 gives
        // 25 and 3 gives 33. Values outside 2..99 keep the previous step, and `itemTimeMs` is
        // stored without clamping.
        if (interval > 1 && interval < 100) {
            this.interval = 100 / interval;
        }
        this.itemTimeMs = itemTimeMs;
    }

    /**
     * The minimum gain in percentage points between two progress messages.
     */
    private int interval = 8;

    public void setInterval(int interval) {
        // Unlike `setConfig`, this takes the step directly and clamps it to 1..20.
        this.interval = Math.min(20, Math.max(1, interval));
    }

    public void setItemTime(int itemTimeMs) {
        this.itemTimeMs = Math.min(1000, Math.max(50, itemTimeMs));
    }

    public long getContentLength() {
        return contentLength;
    }

    public static void forceCancelAll() {
        forceCancelled = true;
    }

    public void setCancel() {
        canceled = true;
    }

    /**
     * The ".nomedia" file marks the folder so media scanners skip it. A failure to create it is
     * ignored.
     */
    private void ensureNoMediaDir(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
        File no = new File(file, ".nomedia");
        if (!no.exists()) {
            try {
                no.createNewFile();
            } catch (IOException e) {
            }
        }
        no = null;
    }

    private String buildSavePath(String url, String fileExtension) {
        String savePath = null;
        // An extension that starts with "/" is treated as the full save path. Otherwise the file
        // is "<md5 of url>_.<ext>" under TempDownLoad, for example "<md5>_.mp4" for "mp4".
        if (!TextUtils.isEmpty(fileExtension) && fileExtension.startsWith("/")) {
            savePath = fileExtension;
        } else {
            File file = new File(Environment.getExternalStorageDirectory(), "TempDownLoad/");
            ensureNoMediaDir(file);
            savePath = new File(file.getAbsolutePath(), String.format("%s_.%s", MD5.getMD5(url), fileExtension)).toString();
            file = null;
        }
        return savePath;
    }

    /**
     * A null listener returns with no callback at all.
     */
    public void DownFile(IDownFileListener listener) {
        retryCount = 1;
        canceled = false;
        forceCancelled = false;
        this.listener = listener;
        if (this.listener == null) {
            return;
        }
        String lowerUrl = url.toLowerCase();
        // The scheme check is case-insensitive and only checks prefixes. Anything else is reported
        // as cancelled, and the callback is posted to the main thread.
        if (!lowerUrl.startsWith("http") && !lowerUrl.startsWith("ftp")) {
            Log.e(logTag, "DownFile: url is error " + url);
            handler.obtainMessage(MSG_CANCELED, (int) taskId, 0).sendToTarget();
            return;
        }
        ThreadPoolUtils.execute(new Runnable() {

            @Override
            public void run() {
                // Checked again on the pool thread, because a cancel may arrive between queueing
                // the task and running it.
                if (canceled || forceCancelled) {
                    handler.obtainMessage(MSG_CANCELED, (int) taskId, 0).sendToTarget();
                    return;
                }
                // `lastProgress` is reset only here, so retries within one `DownFile` call never
                // report a percentage below the best one already sent.
                lastProgress = 0;
                startDownload();
            }
        });
    }

    private int lastProgress = 0;

    private SSLSocketFactory createSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("SSL");
            // 使用系统默认的证书校验
            context.init(null, null, new SecureRandom());
            return context.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // On failure `startDownload` leaves the connection's default socket factory in place.
        return null;
    }

    private void startDownload() {
        // Incremented before anything can fail, so every attempt counts toward `maxRetries`.
        retryCount += 1;
        HttpURLConnection con = null;
        InputStream dis = null;
        FileOutputStream fos = null;
        try {
            URL durl = new URL(url);
            if (url.toLowerCase().startsWith("https")) {
                HttpsURLConnection hucon = (HttpsURLConnection) durl.openConnection();

                SSLSocketFactory sslFactory = createSocketFactory();
                if (sslFactory != null) {
                    hucon.setSSLSocketFactory(sslFactory);
                }
                con = hucon;
            } else {
                con = (HttpURLConnection) durl.openConnection();
            }

            con.setDoInput(true);
            con.setDoOutput(false);
            con.setUseCaches(false);

            con.setRequestProperty("Content-type", "application/x-java-serialized-object");
            con.setRequestMethod(postMethod ? "POST" : "GET");
            con.setRequestProperty("connection", "Keep-Alive"); // 维持长连接
            con.setRequestProperty("Charsert", "UTF-8");
            con.setConnectTimeout(100000);
            con.setReadTimeout(300000);
            con.connect();
            int code = con.getResponseCode();
            // Status codes 200 to 399 are accepted. For the others: 405 flips between POST and GET
            // before the retry, 411 forces GET, and 404 or 502 set the count past `maxRetries`, so
            // `handleError` does not retry.
            if (code < 200 || code >= 400) {
                if (code == 405) {
                    postMethod = !postMethod;
                } else if (code == 411) {
                    postMethod = false;
                } else if (code == 404 || code == 502) {
                    retryCount = 8;
                }
                if (con != null) {
                    // `con` is always non-null here, so this throw always happens and sends the
                    // error status into `handleError` through the catch block.
                    throw new Exception("responscode:" + code + "..->" + url);
                }
            } else {
                String saveFilePath = buildSavePath(url, fileExtension);
                // Data goes to a ".io" file first, so the final path only ever holds a completed
                // download.
                File tempFile = new File(saveFilePath + ".io");
                if (tempFile.exists()) {
                    try {
                        tempFile.delete();
                        tempFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                fos = new FileOutputStream(tempFile);
                byte[] buf = new byte[8192];
                int size = 0;
                long total = 0;
                int updatedProgress = -1;
                long lastUpdateTime = 0;
                dis = con.getInputStream();

                if (fixedLength <= 0) {
                    // `getContentLength` returns -1 when the length is unknown. That makes every
                    // progress value negative, so no progress messages are sent.
                    contentLength = con.getContentLength();
                } else {
                    contentLength = fixedLength;
                }
                while ((size = dis.read(buf)) != -1) {
                    if (forceCancelled || canceled) {
                        break;
                    }
                    total += size;
                    fos.write(buf, 0, size);
                    // Example: with a `contentLength` of 1000, an interval of 8 and 100 bytes
                    // read, progress is 10. That is above -1 + 8, and lastUpdateTime 0 passes the
                    // time gate, so 10 is sent. The next message then needs more than 18 and
                    // `itemTimeMs` elapsed.
                    int progress = (int) (100L * total / (contentLength + 0.0f));
                    if (progress > updatedProgress + interval && System.currentTimeMillis() - lastUpdateTime > itemTimeMs && progress > lastProgress) {
                        if (lastProgress < 100) {
                            updatedProgress = progress;
                            lastProgress = progress;
                            lastUpdateTime = System.currentTimeMillis();
                            // Drops any progress message still queued, so the UI only receives the
                            // latest value.
                            handler.removeMessages(MSG_PROGRESS);
                            handler.obtainMessage(MSG_PROGRESS, (int) taskId, lastProgress).sendToTarget();
                        }
                    }
                }
                fos.flush();
                if (con != null) {
                    con.disconnect();
                    con = null;
                }
                // A cancel that arrives during the read loop discards the partial temp file.
                if (canceled || forceCancelled) {

                    handler.removeMessages(MSG_CANCELED);
                    handler.obtainMessage(MSG_CANCELED, (int) taskId, 0).sendToTarget();
                    tempFile.delete();
                } else {
                    File file = new File(saveFilePath);
                    // The existing target is deleted because `renameTo` may fail when the
                    // destination exists.
                    if (file.exists()) {
                        file.delete();
                    }

                    if (tempFile.renameTo(file)) {
                        Message m = handler.obtainMessage(MSG_FINISHED, (int) taskId, 0);
                        m.obj = file.getAbsolutePath();
                        m.sendToTarget();

                    } else {
                        LogUtil.i("renameto", tempFile.getAbsolutePath() + "...." + file.getAbsolutePath());
                        // A failed rename goes through the same retry path and downloads the whole
                        // file again.
                        this.handleError(null);
                    }
                    file = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (con != null) {
                con.disconnect();
                con = null;
            }
            this.handleError(e);
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (con != null) {
                con.disconnect();
                con = null;
            }
        }
    }

    private void handleError(Exception e) {
        // When a context is present and the network check returns 0, no retry is made: an
        // `IDownListener` gets `onFailed`, and other listeners get `Canceled`.
        if (context != null && CoreUtils.checkNetworkInfo(context) == 0) {
            //网络不可访问
            if (listener instanceof IDownListener) {
                handler.obtainMessage(MSG_FAILED, (int) taskId, RESULT_NET_UNCONNECTED).sendToTarget();
            } else {
                handler.obtainMessage(MSG_CANCELED, (int) taskId, 0).sendToTarget();
            }
        } else if (retryCount <= maxRetries && !forceCancelled && !canceled) {
            try {
                // Waits 2 s on the pool thread, then calls `startDownload` recursively. A retry
                // therefore runs inside the failed attempt's catch block.
                Thread.sleep(2000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            startDownload();
        } else {
            // Reached once the retries are used up or a cancel flag is set.
            handler.obtainMessage(MSG_CANCELED, (int) taskId, 0).sendToTarget();
        }
    }
}
