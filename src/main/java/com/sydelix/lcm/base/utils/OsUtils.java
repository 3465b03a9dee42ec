/*
 * Reads device, app and OS facts one call at a time; the class keeps no state, so its methods can
 * be called in any order. Most look up a system service from the given Context and fall back to an
 * empty string or zero when the service or value is missing, while getIp, getNetworkTypeStr and
 * getTotalRomSize also catch runtime failures and log a warning. A few delegate: the OAID to
 * MiitHelper, the time zone to DenaStoreUtils and dp conversion to DeviceUtils.
 */
package com.sydelix.lcm.base.utils;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.sydelix.lcm.application.MiitHelper;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Device and OS facts for requests and logs. Every method answers "" (or 0) when the fact cannot
 * be read, and none throws a checked exception.
 */
public class OsUtils {

    private static final String TAG = OsUtils.class.getSimpleName();

    public static String getAndroidIdStr(Context context) {
        // Settings.Secure.getString gives null when the setting is unset, which is mapped to "".
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    public static String getLanguage() {
        return getLocale().getLanguage();
    }

    public static String getCountry() {
        return getLocale().getCountry();
    }

    /**
     * The app's external files directory, or its internal files directory when there is no
     * external storage. No trailing separator.
     */
    public static String getAppRootDir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, which triggers the
        // internal fallback.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static Drawable getAppIcon(Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service and a null operator name both end as "".
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    /**
     * The first non-loopback IPv4 address of this device's interfaces; "" when there is none.
     */
    public static String getIp(Context context) {
        try {
            // Interfaces and their addresses are scanned in enumeration order, so with several
            // IPv4 addresses the first one met wins; IPv6 addresses are skipped.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Catching Exception covers the SocketException the enumeration can throw as well as
            // runtime errors.
            LCMLog.w(TAG, "getIp failed", e);
        }
        return "";
    }

    /**
     * "WIFI", "MOBILE", another connection type name, "NONE" without a connection, "" when it
     * cannot be read.
     */
    public static String getNetworkTypeStr(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // No service, no active network, or a network that is not yet connected all report
            // "NONE", not "".
            if (info == null || !info.isConnected()) {
                return "NONE";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "MOBILE";
            }
            String name = info.getTypeName();
            // Locale.US keeps the upper-casing independent of the device language; a type name
            // "Ethernet" gives "ETHERNET".
            return name == null ? "" : name.toUpperCase(Locale.US);
        } catch (Exception e) {
            LCMLog.w(TAG, "getNetworkTypeStr failed", e);
            return "";
        }
    }

    /**
     * The OAID that the MIIT helper hands back at once; "" when it has none.
     */
    public static String getOaid(Context context) {
        // A one-element array lets the anonymous callback store the result, since captured locals
        // must be effectively final. Only a value set before getDeviceIds returns is seen; a later
        // callback changes nothing.
        final String[] oaid = {""};
        new MiitHelper(new MiitHelper.AppIdsUpdater() {
            @Override
            public void OnIdsValid(String id) {
                if (id != null) {
                    oaid[0] = id;
                }
            }
        }).getDeviceIds(context);
        return oaid[0];
    }

    public static String getTimeZoneName() {
        return DenaStoreUtils.getTimeZoneName();
    }

    /**
     * Total RAM in bytes.
     */
    public static long getTotalRamSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            // Without an activity service the size is reported as 0.
            return 0;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    /**
     * Total size of the data partition in bytes.
     */
    public static long getTotalRomSize(Context context) {
        try {
            // StatFs failures are caught so callers get 0 instead of an exception.
            return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
        } catch (Exception e) {
            LCMLog.w(TAG, "getTotalRomSize failed", e);
            return 0;
        }
    }

    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            // When WebView cannot supply its default user agent, the JVM's http.agent property is
            // used, and "" when that is unset too.
            String agent = System.getProperty("http.agent");
            return agent == null ? "" : agent;
        }
    }

    /**
     * Text of the primary clip's first item; null when the clipboard is empty.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // coerceToText also turns a URI or intent item into text, so clips that are not plain text
        // still give a string.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }

    public static void clearClipboard(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return;
        }
        // clearPrimaryClip exists from API 28; earlier versions overwrite the clip with an empty
        // plain-text one, so hasPrimaryClip still reports a clip there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cm.clearPrimaryClip();
        } else {
            cm.setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }

    public static int dp2px(Context context, int dp) {
        return DeviceUtils.dip2px(context, dp);
    }

    public static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
