/*
 * Loads the app's configuration into a string map once and answers lookups from it. It also reads
 * manifest meta-data, computes a signing-certificate digest and holds two process-wide flags.
 * loadAppInfo builds the cached map from the raw resource "appinfo", or, when that resource does
 * not resolve, from the "DStore" block of the asset lcx.json. It then layers overrides from the
 * tools preferences and an affcode from AffcodeReader on top. Every getter that takes a Context
 * goes through loadAppInfo, so the first call fixes the values for the rest of the process, and
 * URL entries pass through decrypt on each read.
 */
package com.sydelix.lcm.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.dgame.reader.ExtraInfo;
import com.sydelix.lcm.base.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LCMAppInfoUtils {
    public static final String ENV_DEV = "dev";
    public static final String ENV_LIVE = "live";
    public static final String ENV_STAGE = "stage";
    public static final String REGION_CN = "cn";
    private static final String ENCODING = "utf-8";
    private static final String TAG = "LCMAppInfoUtils";
    /**
     * Process-wide cache filled by loadAppInfo. Once filled it always holds at least env and
     * sandbox, so later calls return this same map instance, and an edit made by one caller is
     * seen by every other caller.
     */
    private static HashMap<String, String> appInfo;
    /**
     * APP是否在前台
     */
    private static volatile boolean mAppForeground = false;
    private static boolean isMigration = false;

    public static boolean isIsMigration() {
        return isMigration;
    }

    /**
     * volatile makes a write here immediately visible to isAppForeground on other threads.
     */
    public static void setAppForeground(boolean foreground) {
        mAppForeground = foreground;
    }

    public static boolean isAppForeground() {
        LCMLog.d(TAG, "isAppForeground: " + mAppForeground);
        return mAppForeground;
    }

    public static void setIsMigration(boolean isMigration) {
        LCMAppInfoUtils.isMigration = isMigration;
    }

    /**
     * Reads a meta-data entry of any type as text. A missing key, a failed package lookup or cast
     * leaves the result null.
     */
    public static String getMetaDataString(Context context, String key) {
        String result = null;
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all, so a missing block
            // and a missing key both give null. Non-string values are turned into text by
            // String.valueOf, so an integer 5 becomes "5".
            Object value = info.metaData == null ? null : info.metaData.get(key);
            result = value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            LCMLog.e(TAG, "Get meta-data error: " + e);
        } catch (ClassCastException e) {
            LCMLog.e(TAG, "Get meta-data error: " + e);
        }
        LCMLog.d(TAG, "Read meta-data from application. {\n" +
                "key: " + key + ", value: " + result + "}");
        return result;
    }

    /**
     * Bundle.getBoolean returns defaultValue both for a missing key and for a value of another
     * type. A failed package lookup also leaves defaultValue, because result starts there.
     */
    public static boolean getMetaDataBoolean(Context context, String key, boolean defaultValue) {
        boolean result = defaultValue;
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            result = info.metaData.getBoolean(key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            LCMLog.e(TAG, "Get meta-data error: " + e);
        } catch (ClassCastException e) {
            LCMLog.e(TAG, "Get meta-data error: " + e);
        }
        LCMLog.d(TAG, "Read meta-data from application. {\n" +
                "key: " + key + ", value: " + result + "}");
        return result;
    }

    /**
     * Same pattern as getMetaDataBoolean, but for ints. A value that the manifest stores as a
     * string is not an int, so it yields defaultValue.
     */
    public static int getMetaDataInteger(Context context, String key, int defaultValue) {
        int result = defaultValue;
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            result = info.metaData.getInt(key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            LCMLog.e(TAG, "Get meta-data error: " + e);
        } catch (ClassCastException e) {
            LCMLog.e(TAG, "Get meta-data error: " + e);
        }
        LCMLog.d(TAG, "Read meta-data from application. {\n" +
                "key: " + key + ", value: " + result + "}");
        return result;
    }

    /**
     * Only signatures[0] is hashed, so any additional signers are ignored. A failed package lookup
     * returns null.
     */
    public static String getSignatureSHA1(Context context) {
        String signSha1 = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            signSha1 = getSHA1FromSignature(info.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return signSha1;
    }

    /**
     * Computes an MD5 digest of the certificate bytes and formats it as 16 colon-separated
     * uppercase hex pairs.
     */
    private static String getSHA1FromSignature(byte[] signature) {
        MessageDigest digest = null;
        StringBuilder hexString = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            byte[] sha1 = digest.digest(signature);
            // %032x left-pads with zeros, so a digest that begins with a zero byte still gives 32
            // digits. BigInteger(1, ...) keeps the value non-negative.
            String signMd5 = String.format("%032x", new BigInteger(1, sha1)).toUpperCase(Locale.US);
            char[] chars = signMd5.toCharArray();
            hexString = new StringBuilder();
            for (int i = 0; i < chars.length; ++i) {
                hexString.append(chars[i]);
                // A colon follows each odd index, that is after every second digit. So "AB12CD..."
                // becomes "AB:12:CD:...", which is 32 digits plus 16 colons.
                if (i % 2 != 0) {
                    hexString.append(":");
                }
            }
            // Drops the colon added after the last pair, leaving 47 characters.
            signMd5 = hexString.substring(0, hexString.length() - 1);
            LCMLog.d(TAG, "Signature SHA1=" + signMd5);
            return signMd5;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Ignores context and returns the compiled-in Version.SDK_VERSION.
     */
    public static String getSDKVersion(Context context) {
        return Version.SDK_VERSION;
    }

    /**
     * Null when the loaded config has no appVersion key.
     */
    public static String getAppVersion(Context context) {
        Map<String, String> data = loadAppInfo(context);
        return data.get("appVersion");
    }

    /**
     * Returns the raw resource text when the name "appinfo" resolves to an id. The asset file is
     * read only when it does not resolve, either because the id is 0 or because the lookup throws.
     */
    private static String getAppInfoFromRaw(Context context) {
        int rawId = 0;
        try {
            rawId = LCMResource.getInstance(context).getRaw("appinfo");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rawId > 0) {
            InputStream inputStream = null;
            try {
                inputStream = context.getResources().openRawResource(rawId);
                // The buffer is sized from available() and filled by a single read before being
                // decoded as UTF-8.
                int length = inputStream.available();
                byte[] buffer = new byte[length];
                inputStream.read(buffer);
                return new String(buffer, ENCODING);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A raw resource that exists but fails to read gives an empty string, not the asset
            // fallback. jsonString2HashMap then turns that into an empty map.
            return "";
        }

        return getAppInfoFromAssets(context);
    }

    /**
     * Reads lcx.json in 1024-byte chunks and returns the reshaped DStore JSON. If the asset is
     * missing or unreadable it returns an empty string.
     */
    private static String getAppInfoFromAssets(Context context) {
        String str = "";
        InputStream inputStream = null;
        ByteArrayOutputStream outputstream = null;
        try {
            inputStream = context.getResources().getAssets().open("lcx.json");
            outputstream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputstream.write(buffer, 0, len);
            }
            outputstream.flush();
            String json = new String(outputstream.toByteArray(), ENCODING);
            str = getAppInfoFromJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputstream != null) {
                try {
                    outputstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return str;
    }

    /**
     * Returns the nested "DStore" object as JSON text after two changes: the top-level StoreType
     * is added under "storeType", and sandbox is turned into a string. For example,
     * {"StoreType":"X","DStore":{"region":"ap"}} gives DStore with region "ap", storeType "X" and
     * sandbox "false". Input with no DStore, or invalid JSON, gives an empty string.
     */
    private static String getAppInfoFromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            JSONObject dstore = object.optJSONObject("DStore");
            if (dstore != null) {
                String storeType = object.optString("StoreType");
                // The match ignores case, and the replacement value is stored in place of the
                // original. A missing StoreType reads as "" and passes through unchanged.
                if (storeType.toUpperCase().equals("ONESTORE")) {
                    storeType = "ONESTORE2";
                }
                dstore.put("storeType", storeType);
                String key = "sandbox";
                // A sandbox value that is missing or not a boolean becomes false. It is stored as
                // the text "true" or "false" because later lookups read every entry as a string.
                boolean sandbox = dstore.optBoolean(key, false);
                dstore.remove(key);
                dstore.put(key, sandbox == true ? "true" : "false");
                return dstore.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Flattens one JSON level into strings: nested objects or arrays become their JSON text. Empty
     * or invalid input yields an empty map.
     */
    private static HashMap<String, String> jsonString2HashMap(String jsonString) {
        HashMap<String, String> data = new HashMap<String, String>();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.optString(key);
                data.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns the cached map when it has entries; otherwise it rebuilds it. Sources apply in this
     * order: file values, then CONFIG_ENV and CONFIG_SANDBOX from the tools preferences, then
     * defaults for env (live) and sandbox (false) where those are still empty, and finally an
     * affcode from the package's extra info.
     */
    public static Map<String, String> loadAppInfo(Context context) {
        if (appInfo != null && appInfo.size() != 0) {
            return appInfo;
        }
        appInfo = jsonString2HashMap(getAppInfoFromRaw(context));
        // Preference values are read only while the cache is built, so changing them later does
        // not affect the map already cached.
        String env = ChangeEnvSpUtils.getInstance(context).getCommonString(ChangeEnvSpUtils.CONFIG_ENV);
        String sandbox = ChangeEnvSpUtils.getInstance(context).getCommonString(ChangeEnvSpUtils.CONFIG_SANDBOX);
        if (!TextUtils.isEmpty(env)) {
            appInfo.put("env", env);
        }
        if (!TextUtils.isEmpty(sandbox)) {
            appInfo.put("sandbox", sandbox);
        }
        if (TextUtils.isEmpty(appInfo.get("env"))) {
            appInfo.put("env", ENV_LIVE);
        }
        if (TextUtils.isEmpty(appInfo.get("sandbox"))) {
            appInfo.put("sandbox", "false");
        }
        Log.d(TAG, "原始appinfo.conf中的affcode为：" + appInfo.get("affcode"));
        // A null result means the package carries no extra info. A found affcode replaces the
        // file's value, which the log line above records first.
        ExtraInfo channelInfo = AffcodeReader.getExtraInfo(context.getApplicationContext());
        if (channelInfo != null) {
            Log.d(TAG, "--检测到杂包签名中相关信息--");
            Log.d(TAG, "channelInfo.getExtraInfo=" + channelInfo.getExtraInfo());
            if (channelInfo.getExtraInfo().containsKey("affcode")) {
                Log.d(TAG, "--获取V2签名中的affcode-->" + channelInfo.getExtraInfo().get("affcode"));
                appInfo.put("affcode", channelInfo.getExtraInfo().get("affcode"));

            }
        } else {
            Log.d(TAG, "--未检测到杂包签名中相关信息--");
        }

        return appInfo;
    }

    /**
     * Falls back to "LCM_A_CN" when the loaded config has no storeType entry, or an empty one.
     */
    public static String getStoreType(Context context) {
        Map<String, String> data = loadAppInfo(context);
        String storeType = data.get("storeType");
        if (!TextUtils.isEmpty(storeType)) {
            return storeType;
        }
        return "LCM_A_CN";
    }

    /**
     * Lowercases whatever the config holds, so "AP" becomes "ap". A missing or empty value gives
     * "cn".
     */
    public static String getRegion(Context context) {
        Map<String, String> data = loadAppInfo(context);
        String region = data.get("region");
        if (region == null || region.length() == 0) {
            return REGION_CN;
        }
        return region.toLowerCase();
    }

    /**
     * Sandbox is resolved first because a sandbox build always reports live.
     */
    public static String getEnv(Context context) {
        return getEnv(context, getSandbox(context));
    }

    /**
     * 获取环境，sandbox时固定为live
     */
    public static String getEnv(Context context, boolean sandbox) {
        if (sandbox) {
            return ENV_LIVE;
        }
        Map<String, String> info = loadAppInfo(context);
        String env = info.get("env");
        if (!TextUtils.isEmpty(env)) {
            // Only the three known environments pass, matched without regard to case and returned
            // in lowercase. So "Stage" gives "stage", while "qa" falls through to live.
            if (ENV_STAGE.equalsIgnoreCase(env) || ENV_DEV.equalsIgnoreCase(env) || ENV_LIVE.equalsIgnoreCase(env)) {
                return env.toLowerCase();
            }
        }
        return ENV_LIVE;
    }

    /**
     * Never returns null: a missing affcode gives an empty string.
     */
    public static String getAffCode(Context context) {
        Map<String, String> data = loadAppInfo(context);
        String affCode = data.get("affcode");
        return affCode == null ? "" : affCode;
    }

    /**
     * Empty or null text is returned unchanged. Otherwise the text is decrypted with the first two
     * entries returned by LCMScrtConf; a null key set or any exception gives null.
     */
    private static String decrypt(Context context, String text) {
        if (!TextUtils.isEmpty(text)) {
            try {
                String[] keys = LCMScrtConf.loadSerUrlKey(context.getApplicationContext());
                if (keys == null) {
                    return null;
                }
                return AESOperator.decrypt(text, keys[0], keys[1]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return text;
    }

    /**
     * All three URL getters share this shape. The result may be null because the key is absent or
     * because decryption failed.
     */
    public static String getProdUrl(Context context) {
        Map<String, String> info = loadAppInfo(context);
        String url = info.get("prodURL");
        return decrypt(context, url);
    }

    public static String getSandUrl(Context context) {
        Map<String, String> info = loadAppInfo(context);
        String url = info.get("sandURL");
        return decrypt(context, url);
    }

    public static String getTestUrl(Context context) {
        Map<String, String> info = loadAppInfo(context);
        String url = info.get("testURL");
        return decrypt(context, url);
    }

    /**
     * The "lcx_debug_tool" preferences are consulted only when DebugModeEnabled is true. Otherwise
     * the method returns null, meaning no override.
     */
    private static String getPrefSandbox(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("lcx_debug_tool", Context.MODE_PRIVATE);
        boolean isDebugStoreEnabled = prefs.getBoolean("DebugModeEnabled", false);
        String prefSandbox = null;

        if (isDebugStoreEnabled) {
            prefSandbox = prefs.getString("DebugStoreEnv", null);
        }

        return prefSandbox;
    }

    /**
     * A debug override wins: exactly "sandbox" means true, and any other stored value means false.
     * Without an override, only a config value equal to "true" (ignoring case) gives true, and
     * anything else or no value gives false. Unlike the config map, the override is re-read on
     * every call.
     */
    public static boolean getSandbox(Context context) {
        String prefSandbox = getPrefSandbox(context);

        if (prefSandbox != null) {
            return "sandbox".equals(prefSandbox);
        }

        Map<String, String> data = loadAppInfo(context);
        String sandbox = data.get("sandbox");
        if (!TextUtils.isEmpty(sandbox)) {
            if ("true".equalsIgnoreCase(sandbox)) {
                sandbox = "true";
            } else {
                sandbox = "false";
            }
        }
        return Boolean.parseBoolean(sandbox);
    }

    /**
     * Applies the same rule as the config half of getSandbox to the "stage" key, with no
     * preference override.
     */
    public static boolean getStage(Context context) {
        Map<String, String> data = loadAppInfo(context);
        String stage = data.get("stage");
        if (!TextUtils.isEmpty(stage)) {
            if ("true".equalsIgnoreCase(stage)) {
                stage = "true";
            } else {
                stage = "false";
            }
        }
        return Boolean.parseBoolean(stage);
    }

    /**
     * May be null, since no default is applied.
     */
    public static String getProductId(Context context) {
        Map<String, String> data = loadAppInfo(context);
        return data.get("productId");
    }

    /**
     * Keeps one process-wide instance bound to the first Context ever passed; later calls reuse it
     * whatever their argument.
     */
    public static class ChangeEnvSpUtils {
        public final static String CONFIG_APP_VERSION = "CONFIG_APP_VERSION";
        public final static String CONFIG_ENV = "CONFIG_ENV";
        public final static String CONFIG_SANDBOX = "CONFIG_SANDBOX";
        private static ChangeEnvSpUtils instance;
        private String PREFS_NAME;
        private Context context;

        public static ChangeEnvSpUtils getInstance(Context context) {
            if (instance == null) {
                instance = new ChangeEnvSpUtils(context);
            }
            return instance;
        }

        private ChangeEnvSpUtils(Context context) {
            this.context = context;
            // The file name includes the package name, so each app gets its own preferences file.
            this.PREFS_NAME = context.getPackageName() + "_lcm_sdk_tools.conf";
        }

        public String getCommonString(String stringName) {
            // Mode 0 is MODE_PRIVATE. The preferences are fetched on each call rather than held in
            // a field.
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            return settings.getString(stringName, null);
        }

        public String getCommonString(String stringName, String defaultText) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            return settings.getString(stringName, defaultText);
        }

        public void setCommonString(String stringName, String value) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(stringName, value);
            // commit() writes synchronously on the calling thread. loadAppInfo sees new values
            // only when it builds its cache.
            editor.commit();
        }
    }
}
