/*
 * Reads the bundled app configuration through LCMAppInfoUtils and checks its store type, region,
 * product id and sandbox flag. It then initialises LCMBaseApi on the application context and
 * compares the SDK base address that LCMBaseApi derives. No server is started, and only the
 * address string is compared.
 */
package com.sydelix.lcm.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's configuration from res/raw/appinfo, and the SDK base address built from it. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    @Test
    public void appInfoGivesTheBuildsSettingsAndTheBackendAddress() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("GOOGLE", LCMAppInfoUtils.getStoreType(app));
        assertEquals("ap", LCMAppInfoUtils.getRegion(app));
        assertEquals("63002013", LCMAppInfoUtils.getProductId(app));
        assertFalse(LCMAppInfoUtils.getSandbox(app));

        // as LCMUnityProxy does at start
        LCMBaseApi.getInstance().init(app);
        assertEquals("http://127.0.0.1:18080", LCMBaseApi.getInstance().getSdkBaseApi());
    }
}
