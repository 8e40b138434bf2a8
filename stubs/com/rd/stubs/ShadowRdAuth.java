package com.rd.stubs;

import android.content.Context;

import com.rd.auth.RdAuth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the maker's native licence library and its licence server, which can't be had
 * here. It is a licence service that always refuses: nothing is activated, no secret is sent, and
 * every server reply is {@link #REFUSAL}. No key, setting or call makes it grant. Robolectric
 * routes RdAuth's native methods here (see robolectric.properties).
 */
@Implements(RdAuth.class)
public class ShadowRdAuth {

    /** The licence server's refusal, as the native side hands it to RdAuth's callbacks. */
    public static final String REFUSAL = "{\"code\":2002,\"message\":\"This app key is not licensed.\"}";

    /** Checks nothing in: a refusal stores nothing and never calls back saveData. */
    @Implementation
    protected static void checkAppkey(Context context, String appkey, String secret1, String authToken, String secret) {
    }

    @Implementation
    protected static int enableItem(int id) {
        return RdAuth.AUTH_NONACTIVATED;
    }

    @Implementation
    protected static boolean inited() {
        return false;
    }

    @Implementation
    protected static void checkExport(Context context, String authToken) {
        reply("getExportJson");
    }

    @Implementation
    protected static void getLiveRtmp(String deviceId) {
        reply("getJniRtmp");
    }

    private static void reply(String callback) {
        ReflectionHelpers.callStaticMethod(RdAuth.class, callback, ClassParameter.from(String.class, REFUSAL));
    }
}
