package com.rd.auth;

/**
 * 直播
 */
public final class LiveUtils {

    /**
     * 结束直播id
     */
    public native static void setLiveEnd(String liveId);
}
