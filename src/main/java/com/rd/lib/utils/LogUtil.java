package com.rd.lib.utils;

import android.util.Log;

/**
 * 日志
 */
public final class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
