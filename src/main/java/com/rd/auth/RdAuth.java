/*
 * Checks this app's license for a set of features and tracks two license-related values: whether
 * video export is allowed, and the last live-stream id. `init` keeps the application context, key
 * and secret in static fields. It then hands a signed token to the native `checkAppkey`. The
 * `enableXxx` methods ask the native `enableItem` about one feature id each, and they rerun `init`
 * with the stored values whenever the answer is not 0. `getExportJson` and `getJniRtmp` turn JSON
 * strings into this static state. The export flag, its message and the last live id are kept in
 * the private `SharedPreferences` file "data".
 */
package com.rd.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.rd.net.SHA1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权
 */
public final class RdAuth {

    /**
     * 是否初始化授权
     */
    private static boolean initialized = false;
    /**
     * Set by `init`. `appSecret` is also replaced by `saveData`, so `reinit` passes whatever
     * secret was stored last.
     */
    private static String appKey;
    private static String appSecret;
    /**
     * Holds the application context rather than the caller's context, so it lives as long as the
     * process. It stays null until `init` receives a non-null context.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * 初始化授权
     */
    public static void init(Context context, String appkey, String appSeret) {
        // A null context leaves `appContext` unchanged and skips the native check entirely.
        if (context == null) {
            Log.e("RdAuth", "context invalid.");
            initialized = false;
            return;
        }
        appContext = context.getApplicationContext();
        if (TextUtils.isEmpty(appkey) || TextUtils.isEmpty(appSeret)) {
            Log.e("RdAuth", "AppKey or AppSecret invalid.");
            // The native check still runs, but with every argument null, whenever the key or
            // secret is empty.
            checkAppkey(null, null, null, null, null);
            initialized = false;
            return;
        }
        initialized = true;
        appKey = appkey;
        appSecret = appSeret;
        // A secret already persisted under "appSecret" wins for the last `checkAppkey` argument.
        // The `appSecret` field keeps the value passed in.
        String secret = loadAppSecret();
        if (TextUtils.isEmpty(secret)) {
            secret = appSeret;
            appSecret = secret;
        }
        String secret1 = appSeret;
        // Both the token and the third native argument use at most the first 32 characters of the
        // passed secret, so a 40-character secret is signed as its first 32.
        if (secret1.length() > 32) {
            secret1 = secret1.substring(0, 32);
        }
        checkAppkey(appContext, appkey, secret1, buildAuthToken(appkey, secret1), secret);
    }

    private static void reinit() {
        // If `init` never got a context, this call logs "context invalid." and returns.
        init(appContext, appKey, appSecret);
    }

    /**
     * Builds the token from the truncated secret, a constant nonce and the current time in
     * seconds. For key "k" at second 100 the result is
     * "Appkey:k_Nonce:1234566_Timestamp:100_Signature:" followed by the SHA-1 of secret +
     * "1234566" + "100".
     */
    private static String buildAuthToken(String appkey, String secret1) {
        String appKey = appkey;
        String appSecret = secret1;
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        String nonce = "1234566";
        String signature = SHA1.toSHA1(appSecret + nonce + timestamp);
        String auth_token = ("Appkey:" + appKey + "_" + "Nonce:" + nonce + "_" + "Timestamp:" + timestamp + "_" + "Signature:" + signature);
        return auth_token;
    }

    /**
     * Updates the in-memory secret and the stored copy together. `apply` writes to disk
     * asynchronously.
     */
    private static void saveData(String data) {
        appSecret = data;
        SharedPreferences.Editor editor = appContext.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putString("appSecret", data);
        editor.apply();
        data = null;
    }

    private static String loadAppSecret() {
        String value = appContext.getSharedPreferences("data", Context.MODE_PRIVATE).getString("appSecret", "");
        return value;
    }

    private static String loadLastLiveId() {
        String value = appContext.getSharedPreferences("data", Context.MODE_PRIVATE).getString("lastLiveId", "");
        return value;
    }

    /**
     * Returns without storing anything before `init` has set a context.
     */
    private static void saveLastLiveId(String uid) {
        if (appContext == null) {
            return;
        }
        SharedPreferences.Editor editor = appContext.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putString("lastLiveId", uid);
        editor.apply();
        editor = null;
        uid = null;
    }

    /**
     * 校验授权
     */
    private native static void checkAppkey(Context context, String appkey, String secret1, String auth_token, String secret);

    /**
     * 校验授权数据
     */
    private native static int enableItem(int id);

    /**
     * 检测授权导出
     */
    private native static void checkExport(Context context, String auth_token);

    /**
     * 检测授权导出
     */
    public static void checkExport() {
        // The export state is reset to allowed before every check. It stays allowed whenever the
        // guard below returns early.
        exportEnabled = true;
        exportMessage = null;
        // No export check is made for a key that contains "-".
        if (appContext == null || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret) || appKey.contains("-")) {
            return;
        }
        String appSecret1 = appSecret;
        if (appSecret1.length() > 32) {
            appSecret1 = appSecret1.substring(0, 32);
        }
        checkExport(appContext, buildAuthToken(appKey, appSecret1));
    }

    private static boolean exportEnabled = true;
    private static String exportMessage = null;

    /**
     * Only a JSON `code` of 2002 turns export off; its message defaults to "==2002". Other codes
     * are only logged, and missing or unparsable JSON leaves export allowed. A 2002 message stays
     * in `exportMessage` until the next `checkExport`.
     */
    private static void getExportJson(String json) {
        exportEnabled = true;
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            if (object == null) {
                return;
            }
            int resultCode = object.optInt("code", 200);
            if (resultCode == 2002) {
                exportEnabled = false;
                exportMessage = object.optString("message", "==2002");
                return;
            } else if (resultCode != 200) {
                Log.i("checkExport", "msg:" + object.optString("message", "未知错误"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the result of the most recent `getExportJson`, and is true if none has run yet.
     */
    public static boolean exportEnable() {
        return exportEnabled;
    }

    public static String exportFailedMsg() {
        return exportMessage;
    }

    /**
     * 是否初始化成功
     */
    public native static boolean inited();

    /**
     * The `enableXxx` methods test their result against the literal 0, which equals `AUTH_OK`.
     */
    public static final int AUTH_OK = 0;
    /**
     * 未激活
     */
    public static final int AUTH_NONACTIVATED = -1;
    public static final String AUTH_NONACTIVATED_STR = "This feature is not yet available!";//未开放，请等待!
    /**
     * 过期
     */
    public static final int AUTH_EXPIRED = 1;
    public static final String AUTH_EXPIRED_STR = "This feature has expired, please contact us!";//已过期，请联系我们!

    /**
     * 功能授权
     *
     * @param featureId
     * @return 授权状态；未初始化时为 RdAuth.AUTH_EXPIRED
     */
    private static int enableFeature(int featureId) {
        // Before a successful `init`, every feature reports `AUTH_EXPIRED` without reaching the
        // native code.
        if (initialized) {
            return enableItem(featureId);
        } else {
            Log.e("RdAuth", "尚未授权init failed _context or appkey is null");
            return AUTH_EXPIRED;
        }
    }


    /**
     * Feature id 0. Any nonzero result triggers `reinit`, and the original status is still
     * returned to the caller.
     */
    public static int enableLiveBase() {
        int liveBase = enableFeature(0);
        if (liveBase != 0) {
            reinit();
        }
        return liveBase;
    }

    public static int enableLiveYun() {
        int liveYun = enableFeature(1);
        if (liveYun != 0) {
            reinit();
        }
        return liveYun;
    }

    public static int enableYunYun() {
        int yunYun = enableFeature(2);
        if (yunYun != 0) {
            reinit();
        }
        return yunYun;
    }

    public static int enableEditorBase() {
        int editorBase = enableFeature(3);
        if (editorBase != 0) {
            reinit();
        }
        return editorBase;
    }

    public static int enableEditorAdv() {
        int editorAdv = enableFeature(4);
        if (editorAdv != 0) {
            reinit();
        }
        return editorAdv;
    }

    /**
     * Uses feature id 7. Screen features use 5 and 6, so the ids do not follow the order of the
     * methods.
     */
    public static int enableEditorLite() {
        int editorLite = enableFeature(7);
        if (editorLite != 0) {
            reinit();
        }
        return editorLite;
    }

    public static int enableScreenBase() {
        int screenBase = enableFeature(5);
        if (screenBase != 0) {
            reinit();
        }
        return screenBase;
    }

    public static int enableScreenAdv() {
        int screenAdv = enableFeature(6);
        if (screenAdv != 0) {
            reinit();
        }
        return screenAdv;
    }

    /**
     * 获取直播Uid和Rtmp
     *
     * @param deviceId
     */
    public static void getUidRtmp(String deviceId) {
        // The parameter is copied into a local so that the delayed `Runnable` can capture it.
        String deviceId1 = deviceId;
        String lastLiveId = loadLastLiveId();
        if (!TextUtils.isEmpty(lastLiveId)) {
            // 先结束上次拿到的直播id
            LiveUtils.setLiveEnd(lastLiveId);
            // `new Handler()` binds to the calling thread's `Looper`, so this branch must run on a
            // thread that has one. The 500 ms delay runs after `setLiveEnd` is called and before
            // the new id is requested.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 获取uid
                    getLiveRtmp(deviceId1);
                }
            }, 500);
        } else {
            // 获取uid
            getLiveRtmp(deviceId1);
        }
    }

    private native static void getLiveRtmp(String deviceId);

    /**
     * A 200 code stores `data.liveid`, or "" if that key is absent. Any other code ends the stored
     * live id and clears it. A missing `code` or `data` throws `JSONException`, which is caught,
     * so nothing changes.
     */
    private static void getJniRtmp(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            int code = object.getInt("code");
            if (code == 200) {
                JSONObject dataobj = object.getJSONObject("data");
                saveLastLiveId(dataobj.optString("liveid", ""));
            } else {
                // 结束上次拿到的直播id
                String lastLiveId = loadLastLiveId();
                if (!TextUtils.isEmpty(lastLiveId)) {
                    LiveUtils.setLiveEnd(lastLiveId);
                    saveLastLiveId("");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only forgets the stored live id; it does not call `setLiveEnd`.
     */
    public static void clear() {
        saveLastLiveId("");
    }

}
