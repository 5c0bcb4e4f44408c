/*
 * Checks BaseApi's setup without a running server: the base URL, hosts and paths derived from
 * setServer and setServerPort; how video and picture quality are read from preferences according
 * to the broadcast mode; and reading CPU and process times. It runs under Robolectric directly,
 * not through ServerTestBase.
 */
package com.gardavik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.HttpHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Test
    public void pointsAtTheServerItIsGiven() {
        BaseApi api = BaseApi.getInstance(RuntimeEnvironment.getApplication(), null);
        api.setServer("video.test");
        api.setServerPort("8123");
        // Nothing answers at video.test; only the configuration values read after this call are
        // checked.
        api.login();

        assertEquals("http://video.test:8123/LiveVideoServer/", api.getBaseURL());
        assertEquals("video.test", api.getServer());
        assertEquals("video.test", api.getIMServer());
        assertEquals("video.test", ConfigureHelper.getObjectValue(ConfigureHelper.HOSTNAME));
        assertEquals(new HttpHost("video.test", 8123), ConfigureHelper.getObjectValue(ConfigureHelper.HTTPHOST));
        assertEquals("/LiveVideoServer/servlet/LoginActionForAndroid",
                ConfigureHelper.getObjectValue(ConfigureHelper.LOGINURL));
        assertTrue(((String) ConfigureHelper.getObjectValue(ConfigureHelper.FILEDIR)).endsWith("/vtcVideo/"));
        assertEquals(true, ConfigureHelper.getObjectValue(ConfigureHelper.NETWORKAVAILABLE));
        assertEquals(DefaultConfigureHelper.parameters.TSLENGTH, ConfigureHelper.getIntValue(ConfigureHelper.TSLENGTH));
    }

    @Test
    public void qualityFollowsTheBroadcastMode() {
        BaseApi.getInstance(RuntimeEnvironment.getApplication(), null);
        // Preferences hold the qualities as strings; the reads below are expected to parse them to
        // ints.
        ConfigureHelper.setPrefValue("local_video_quality", "3");
        ConfigureHelper.setPrefValue("broadcast_video_quality", "5");
        ConfigureHelper.setPrefValue("photo_quality", "2");

        // Mode 1 is expected to read the local quality, and mode 0 the broadcast quality.
        DefaultConfigureHelper.setBroadCastMode(1);
        assertEquals(3, ConfigureHelper.getIntValue(ConfigureHelper.VIDEOQUALITY));
        DefaultConfigureHelper.setBroadCastMode(0);
        assertEquals(5, ConfigureHelper.getIntValue(ConfigureHelper.VIDEOQUALITY));
        assertEquals(2, ConfigureHelper.getIntValue(ConfigureHelper.PICTUREQUALITY));

        ConfigureHelper.setPrefValue("broadcast_video_quality", "high");
        ConfigureHelper.setPrefValue("photo_quality", "high");
        // A value that is not a number is expected to fall back to 1 for video and 0 for pictures.
        assertEquals(1, ConfigureHelper.getIntValue(ConfigureHelper.VIDEOQUALITY));
        assertEquals(0, ConfigureHelper.getIntValue(ConfigureHelper.PICTUREQUALITY));
    }

    @Test
    public void readsCpuAndProcessTimes() {
        // Sets Robolectric's pid to this JVM's real pid, so the process times read belong to a
        // process that exists.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        int[] times = BaseApi.getSystemInf();
        assertTrue(times[0] > 0);
        assertTrue(times[1] > 0);
    }
}
