package com.rd.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * RdAuth as an app calls it, against the refusing licence service in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class RdAuthTest {

    private Context context;
    private SharedPreferences data;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        data = context.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    @Test
    public void initIsRefusedAndFeaturesAreNotActivated() {
        RdAuth.init(context, "appkey", "appsecret");
        assertFalse(RdAuth.inited());
        int[] results = {RdAuth.enableLiveBase(), RdAuth.enableLiveYun(), RdAuth.enableYunYun(),
                RdAuth.enableEditorBase(), RdAuth.enableEditorAdv(), RdAuth.enableEditorLite(),
                RdAuth.enableScreenBase(), RdAuth.enableScreenAdv()};
        for (int result : results) {
            assertEquals(RdAuth.AUTH_NONACTIVATED, result);
        }

        RdAuth.init(context, "", "appsecret");
        assertEquals(RdAuth.AUTH_EXPIRED, RdAuth.enableEditorBase());
    }

    @Test
    public void checkExportIsRefusedUnlessSkipped() {
        RdAuth.init(context, "appkey", "appsecret");
        RdAuth.checkExport();
        assertFalse(RdAuth.exportEnable());
        assertEquals("This app key is not licensed.", RdAuth.exportFailedMsg());

        RdAuth.init(context, "app-key", "appsecret");
        RdAuth.checkExport();
        assertTrue(RdAuth.exportEnable());
        assertNull(RdAuth.exportFailedMsg());
    }

    @Test
    public void refusedLiveIdRequestEndsAndForgetsTheLastId() {
        RdAuth.init(context, "appkey", "appsecret");
        data.edit().putString("lastLiveId", "live-1").commit();
        RdAuth.getUidRtmp("device-1");
        assertEquals("live-1", data.getString("lastLiveId", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("", data.getString("lastLiveId", null));

        data.edit().putString("lastLiveId", "live-2").commit();
        RdAuth.clear();
        assertEquals("", data.getString("lastLiveId", null));
    }
}
