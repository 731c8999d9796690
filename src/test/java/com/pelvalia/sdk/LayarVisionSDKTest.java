/*
 * Checks that LayarVisionSDK.initialize rejects a null key or a null secret with
 * IllegalStateException and leaves PlayerConfig uninitialized. With both given, the config must
 * report initialized, build a user agent from the app label and versionName followed by
 * LayarPlayer/7.2.3 and Android/, and send the package name and player version 7.2.3 as headers.
 * SdkReset.reset runs before each test so the PlayerConfig singleton starts uninitialized.
 */
package com.pelvalia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.pelvalia.player.PlayerConfig;
import com.pelvalia.util.SdkReset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: initialize checks the key and secret, then fills PlayerConfig and builds the AppEnvironment. */
@RunWith(RobolectricTestRunner.class)
public class LayarVisionSDKTest {

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
    }

    @Test
    public void initializeNeedsKeyAndSecretThenGivesUserAgentAndHeaders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            LayarVisionSDK.initialize(app, null, "secret");
            fail("no key");
        } catch (IllegalStateException expected) {
        }
        try {
            LayarVisionSDK.initialize(app, "key", null);
            fail("no secret");
        } catch (IllegalStateException expected) {
        }
        PlayerConfig config = PlayerConfig.getInstance();
        // Both rejected calls must have failed before changing the config, or this check would see
        // it initialized.
        assertFalse(config.isInitialized());

        LayarVisionSDK.initialize(app, "key", "secret");

        assertTrue(config.isInitialized());
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        String name = app.getPackageManager().getApplicationLabel(info.applicationInfo).toString();
        // The user agent is the assertion message, so a mismatch shows the actual string; only its
        // prefix is checked, because the Android part after the slash is left open.
        assertTrue(config.getUserAgent(), config.getUserAgent().startsWith(name + "/" + info.versionName + " LayarPlayer/7.2.3 Android/"));
        assertEquals(app.getPackageName(), config.getHeaders().get("X-Layar-Player-AppID"));
        assertEquals("7.2.3", config.getHeaders().get("X-Layar-Player-Version"));
    }
}
