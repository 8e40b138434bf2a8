package com.rd.stubs;

import com.rd.auth.LiveUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of LiveUtils and the live service behind it, which can't be had
 * here. Under the refusing licence service no live id is ever handed out, so ending one ends
 * nothing.
 */
@Implements(LiveUtils.class)
public class ShadowLiveUtils {

    @Implementation
    protected static void setLiveEnd(String liveId) {
    }
}
