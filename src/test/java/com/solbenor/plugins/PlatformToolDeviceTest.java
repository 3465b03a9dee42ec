/*
 * Calls PlatformTool's device methods on a started GameActivity after setting up Robolectric
 * shadows for telephony, Wi-Fi, the display, connectivity and the configuration. It then checks
 * each return value, the clipboard, the latest toast or the message the unity rule records.
 * Answers sent to Unity are checked by clearing the recorded messages right before the call and
 * reading the first one after it.
 */
package com.solbenor.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.solbenor.plugins.ui.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Locale;

/**
 * PlatformTool's device calls as the game makes them on the running GameActivity: language,
 * meta-data and app info, country, network, screen, clipboard, toast, package info.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformToolDeviceTest extends GameTestCase {

    private final PlatformTool tool = PlatformTool.getInstance();

    @Test
    public void gameReadsTheDeviceAndSettings() {
        GameActivity game = startGame();
        // No language has been saved in this test, and GetLang reports -1 for that case; after
        // SetLang(2) it reads back as 2.
        assertEquals(-1, tool.GetLang());
        tool.SetLang(2);
        assertEquals(2, tool.GetLang());
        assertEquals("China", tool.GetMetaData("packRegion", game));
        assertEquals("ap", tool.GetAppInfoByKey("region"));

        // The country answer joins the SIM country, upper-cased, and the locale's country with a
        // bar: "jp" plus the default locale's US gives "JP|US".
        shadowOf(game.getSystemService(TelephonyManager.class)).setSimCountryIso("jp");
        unity.clear();
        tool.SetAndroidCountry();
        assertEquals("PlatformTool.getCountryLocals_callback(JP|US)", unity.sent().get(0));

        ShadowWifiManager.setSignalLevelInPercent(1f);
        assertEquals(3, tool.getWifiSingleLevel());
        tool.setScreenBrightness(0.5f);
        assertEquals(0.5f, tool.getScreenBrightness(), 0f);
        ShadowDisplay display = shadowOf(game.getWindowManager().getDefaultDisplay());
        display.setRealWidth(1080);
        display.setRealHeight(2340);
        // The x field carries the real height and y the real width: a 1080 by 2340 display reports
        // x 2340, y 1080.
        assertEquals("{\"x\":2340,\"y\":1080}", tool.getScreenRealSize());
        // With no display cutout, all five bar-separated fields are 0.
        assertEquals("0|0|0|0|0", tool.GetPhoneCutoutRect());

        tool.copyTextToClipboard("邀请码 ABC123");
        assertEquals("邀请码 ABC123", game.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        tool.showToast("已复制", true);
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        assertEquals("official", tool.GetPkgInfo().channel);
    }

    @Test
    public void missingKeysAndOutOfRangeValues() {
        GameActivity game = startGame();
        assertNull(tool.GetMetaData("noSuchKey", game));
        assertEquals("", tool.GetAppInfoByKey("noSuchKey"));
        tool.setScreenBrightness(0.3f);
        // 1.5 lies outside the 0 to 1 range and leaves the earlier 0.3 in place rather than being
        // clamped to 1.
        tool.setScreenBrightness(1.5f);
        assertEquals(0.3f, tool.getScreenBrightness(), 0f);

        // no SIM, and the country of the device's language
        Configuration config = game.getResources().getConfiguration();
        config.setLocale(Locale.FRANCE);
        game.getResources().updateConfiguration(config, null);
        unity.clear();
        tool.SetAndroidCountry();
        // With no SIM country the first field is empty, and the second comes from the French
        // locale: "|FR".
        assertEquals("PlatformTool.getCountryLocals_callback(|FR)", unity.sent().get(0));
    }

    /**
     * Builds a connected NetworkInfo of the given type and subtype; the subtype name matters only
     * when the subtype is not in getMobileNetType's table.
     */
    private static NetworkInfo network(int type, int subtype, String subtypeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        info.setSubtype(subtype, subtypeName);
        return info;
    }

    @Test
    public void networkTypeByGeneration() {
        GameActivity game = startGame();
        ConnectivityManager cm = game.getSystemService(ConnectivityManager.class);
        // Each row is {network type, mobile subtype, expected code}: Wi-Fi gives 0, EDGE 2, HSPA
        // 3, LTE 4 and NR 1.
        int[][] cases = {
                {ConnectivityManager.TYPE_WIFI, 0, 0},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 2},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, 3},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 4},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, 1},
        };
        for (int[] c : cases) {
            // Every row passes the name "NR", so these results come from the type and subtype
            // number alone; only the TD-SCDMA case below relies on the name.
            shadowOf(cm).setActiveNetworkInfo(network(c[0], c[1], "NR"));
            assertEquals(c[2], tool.getMobileNetType());
        }
        // a generation the table lacks is told by its name
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_TD_SCDMA, "TD-SCDMA"));
        assertEquals(3, tool.getMobileNetType());
        // No active network reports 0, the same code as Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, tool.getMobileNetType());
    }

    @Test
    public void toastAskedOnUnitysThreadShows() throws Exception {
        startGame();
        // This thread plays the part of Unity's calling thread, off the main looper.
        Thread unity = new Thread(() -> tool.showToast("已保存", false));
        unity.start();
        unity.join();
        // The toast is shown from the main looper, so joining the thread alone is not enough
        // before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }
}
