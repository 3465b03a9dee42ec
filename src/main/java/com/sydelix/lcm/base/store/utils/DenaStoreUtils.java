/*
 * Static helpers for the store login screens. They keep a per-install UUID in a private
 * SharedPreferences file, read device size, orientation, locale and time zone, and check phone
 * numbers, email addresses, passwords and six-digit codes. Other helpers switch EditText
 * backgrounds and store the SSO token and login method through DenaStorePreferencesUtil.
 * getOrGenerateUUID reads through getUUID and calls saveUUID only when nothing is stored, so later
 * calls return the same value. Several static caches (the MD5 digest, the ActivityManager and the
 * LCMResource) are filled on first use and then shared by every caller.
 */
package com.sydelix.lcm.base.store.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.sydelix.lcm.base.async.AsyncJob;
import com.sydelix.lcm.base.utils.Base64Algo;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DenaStoreUtils {
    /**
     * Log tag that isPwdValid and getVersionName pass to LCMLog.
     */
    private static final String TAG = DenaStoreUtils.class.getSimpleName();

    /**
     * 中国特定区域码
     */
    public static final int AREA_CODE_CN = 86;
    /**
     * Dialing codes used as switch keys by the validatePhoneNumber overloads: 886 selects the TW
     * pattern, 853 the MC pattern and 852 the HK pattern.
     */
    public static final int AREA_CODE_TW = 886;
    public static final int AREA_CODE_MC = 853;
    public static final int AREA_CODE_HK = 852;
    /**
     * Holds the four supported codes in the order CN, TW, MC, HK.
     */
    public static final int[] AREA_CODE_ARR = {AREA_CODE_CN,AREA_CODE_TW,AREA_CODE_MC,AREA_CODE_HK};


    /**
     * Preferences file used by saveUUID and getUUID; it is separate from the
     * DenaStorePreferencesUtil store that holds the SSO values.
     */
    private static final String AUTH_PREFS_NAME = "dena_store_auth_prefs"; //保存到 SharedPreferences
    private static final String PREFS_KEY_UUID = "uuid"; //uuid

    private static Toast toast;

    /**
     * Filled lazily by changeBackgroundRes from the first Activity it receives and reused after
     * that, so later calls do not use their own activity for resource lookup.
     */
    private static LCMResource R;

    /**
     * 保存uuid到SharedPreferences
     *
     * @param uuid
     */
    public static void saveUUID(String uuid, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(AUTH_PREFS_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously on the calling thread, unlike apply(), and the new UUID is
        // in the file when this method returns.
        sharedPreferences.edit().putString(PREFS_KEY_UUID, uuid).commit();
    }

    public static String getUUID(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(AUTH_PREFS_NAME, Context.MODE_PRIVATE);
        // Returns "" when nothing has been saved, which getOrGenerateUUID treats as the signal to
        // create a UUID.
        return sharedPreferences.getString(PREFS_KEY_UUID, "");
    }

    /**
     * 从SharedPreferences中获取uuid，没有的话生成一个
     *
     * @return 返回uuid
     */
    public static String getOrGenerateUUID(Context context) {
        String uuid = getUUID(context);
        // An empty or missing value produces a random version-4 UUID, a 36-character string with
        // hyphens. It is saved at once so every later call returns the same string.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            saveUUID(uuid, context);
        }
        return uuid;
    }

    /**
     * 获取包名
     */
    public static String getPackageName(Context context) {
        // A null context yields "" instead of throwing.
        if (context != null) {
            return context.getPackageName();
        } else {
            return "";
        }
    }

    /**
     * 获取设备宽度
     */
    public static int getDeviceWidth(Context context) {
        // Reads the default display's width in pixels through the window manager. The context must
        // not be null, because getWindowManager dereferences it.
        WindowManager wm = getWindowManager(context);
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * 获取设备高度
     */
    public static int getDeviceHeight(Context context) {
        WindowManager wm = getWindowManager(context);
        return wm.getDefaultDisplay().getHeight();
    }

    /**
     * 获取屏幕方向
     */
    public static int getDeviceOrientation(Context context) {
        // Returns a Configuration constant: ORIENTATION_PORTRAIT (1), ORIENTATION_LANDSCAPE (2) or
        // ORIENTATION_UNDEFINED (0).
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * 获取时区名字
     */
    public static String getTimeZoneName() {
        TimeZone tz = TimeZone.getDefault();
        // Returns the zone ID of the default zone, such as "Asia/Shanghai", not a display name.
        return tz.getID();
    }

    /**
     * 获取时区偏移量(毫秒)
     */
    public static long getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        // The offset includes any daylight saving in effect at this moment; for UTC+8 it is 8 *
        // 3600 * 1000 = 28800000 ms.
        return tz.getOffset(System.currentTimeMillis());
    }

    /**
     * 获取locale
     */
    public static String getLocale(Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = conf.locale;
        // Locale.toString joins language and country with an underscore, giving a value such as
        // "zh_CN".
        return locale.toString();
    }

    /**
     * 判断字符串是否是空
     *
     * @param str 输入
     * @return true为空
     */
    public static boolean isEmpty(String str) {
        // Same result as TextUtils.isEmpty; a whitespace-only string counts as non-empty.
        return str == null || "".equals(str);
    }

    public static String encodeUrl(String param)
            throws UnsupportedEncodingException {
        // Encodes using the name of the platform default charset, so the bytes behind each %XX
        // escape follow the device setting. As in form encoding, a space becomes '+'.
        return (URLEncoder.encode(param, Charset.defaultCharset().displayName()));
    }

    public static String toUpperCase(String str) {
        // Null and "" are returned unchanged. The default locale affects the casing: in a Turkish
        // locale, 'i' becomes a dotted capital I.
        return isEmpty(str) ? str : str.toUpperCase(Locale.getDefault());
    }

    /**
     * 获取设置信息管理器
     */
    private static TelephonyManager getTelephonyManager(Context context) {
        // Returns null for a null context, whereas the other manager getters dereference their
        // argument directly.
        TelephonyManager tm = null;
        if (context != null) {
            tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
        }

        return tm;
    }

    /**
     * 获取窗口管理器
     */
    private static WindowManager getWindowManager(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        return wm;
    }

    /**
     * 网络信息管理器
     */
    private static ConnectivityManager getConnectivityManager(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager;
    }

    private static ActivityManager mActivityManager = null;

    private static ActivityManager getActivityManager(Context context) {
        // Caches the first ActivityManager obtained; later calls return it whatever context they
        // pass.
        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
        }
        return mActivityManager;
    }

    /**
     * One MD5 instance reused across calls. encode2Base64 is synchronized because a MessageDigest
     * holds state between update and digest.
     */
    private static MessageDigest digest = null;
    private static final String ENCODING = "utf-8";

    /**
     * MD5摘要后编码成base64
     */
    public synchronized static String encode2Base64(String src) {
        if (digest == null) {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        try {
            // The input is hashed as UTF-8 bytes. digest() then returns the 16-byte hash and
            // resets the instance for the next call.
            digest.update(src.getBytes(ENCODING));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The raw digest bytes, not a hex string, are what Base64Algo encodes.
        return Base64Algo.encode(digest.digest());
    }

    /**
     * 验证手机号码是否符合规则(请注意：本方法验证的是中国和中国台湾号码)
     */
    public static boolean validatePhoneNumber(String phoneNumber) {
        // Needs no area code. Input passes if it is exactly 11 digits (CN rule) or exactly 10
        // digits (TW rule), so "12345678901" passes through the CN check and "1234567890" through
        // the TW check.
        return isPhoneNumberInCN(phoneNumber) || isPhoneNumberInTW(phoneNumber);
    }

    /**
     * 验证手机号码是否符合规则(根据areaCode 验证本地手机号格式)
     */
    public static boolean validatePhoneNumber(int areaCode, String phoneNumber) {
        boolean isValid = false;
        // Unknown area codes match no case and return false. For example, areaCode 852 with
        // "12345678" uses the 8-digit HK rule and returns true.
        switch (areaCode) {
            case AREA_CODE_HK:
                isValid = isPhoneNumberInHK(phoneNumber);
                break;
            case AREA_CODE_CN:
                isValid = isPhoneNumberInCN(phoneNumber);
                break;
            case AREA_CODE_TW:
                isValid = isPhoneNumberInTW(phoneNumber);
                break;
            case AREA_CODE_MC:
                isValid = isPhoneNumberInMC(phoneNumber);
                break;
        }
        return isValid;
    }

    /**
     * 验证亚太手机号码是否符合规则(根据areaCode 验证本地手机号格式)
     */
    public static boolean validatePhoneNumberAp(int areaCode, String phoneNumber) {
        boolean isValid = false;
        // Same as validatePhoneNumber(int, String) except that 86 has no case, so a CN number
        // always returns false here.
        switch (areaCode) {
            case AREA_CODE_HK:
                isValid = isPhoneNumberInHK(phoneNumber);
                break;
            case AREA_CODE_TW:
                isValid = isPhoneNumberInTW(phoneNumber);
                break;
            case AREA_CODE_MC:
                isValid = isPhoneNumberInMC(phoneNumber);
                break;
        }
        return isValid;
    }

    //===========手机号验证==================================================================================
    public static final String REGEX_MOBILE = "\\d{11}";
    // 验证台湾
    public static final String REGEX_MOBILE_TW = "\\d{10}";
    // 验证澳门
    public static final String REGEX_MOBILE_MC = "\\d{8}";
    // 验证香港
    public static final String REGEX_MOBILE_HK = "\\d{8}";

    public static boolean isPhoneNumberInCN(String phoneNumber) {
        // String.matches must match the whole input, so only exactly 11 characters 0-9 pass; a
        // leading "+86", spaces or hyphens make it fail.
        return !TextUtils.isEmpty(phoneNumber) && phoneNumber.matches(REGEX_MOBILE);
    }

    //验证香港
    public static boolean isPhoneNumberInHK(String phoneNumber) {
        // HK and MC share the same rule because both patterns are exactly 8 digits.
        return !TextUtils.isEmpty(phoneNumber)
                && phoneNumber.matches(REGEX_MOBILE_HK);
    }

    //验证澳门
    public static boolean isPhoneNumberInMC(String phoneNumber) {
        return !TextUtils.isEmpty(phoneNumber)
                && phoneNumber.matches(REGEX_MOBILE_MC);
    }

    //验证台湾
    public static boolean isPhoneNumberInTW(String phoneNumber) {
        // TW numbers must be exactly 10 digits with no prefix.
        return !TextUtils.isEmpty(phoneNumber)
                && phoneNumber.matches(REGEX_MOBILE_TW);
    }

    //===========邮箱验证==================================================================================
    //验证邮箱的正则表达式
    public static final String REGEX_EMAIL = "^[A-Za-z0-9]+([._A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

    /**
     * 验证Email是否正确
     */
    public static boolean isEmail(String email) {
        return TextUtils.isEmpty(email) ? false : email.matches(REGEX_EMAIL);
    }

    //===========密码格式验证==================================================================================
    //验证设置密码（不能用中文）
    public static final String REGEX_PASSWORD0 = "[^\\u4e00-\\u9fa5]+";
    //验证设置密码（6-16位可用字母,数字,符号 需要注意的是符号用 \\ 转义）
    public static final String REGEX_PASSWORD1 = "(?=^[\\w`~!@#\\$%\\^&\\*\\(\\)\\-_\\+=\\[\\]\\{\\};:'\",<\\.>/\\?]+$).{6,16}";
    //验证设置密码（6-16位必须包含数字+字母 只能单独用字母，数字，符号不沾边，所以包含符号就是包含有多种的情况）
    public static final String REGEX_PASSWORD2 = "(?!^\\d+$)(?!^[a-zA-Z]+$)(?!^[`~!@#\\$%\\^&\\*\\(\\)\\-_\\+=\\[\\]\\{\\};:'\",<\\.>/\\?]+$).{6,16}";

    //验证码（6位数字）
    public static final String REGEX_VERIFY_CODE = "\\d{6}";

    public static boolean isValidVerifyCode(String verifyCode) {
        // Exactly six digits: "012345" passes and "12345" fails.
        return TextUtils.isEmpty(verifyCode) ? false : verifyCode.matches(REGEX_VERIFY_CODE);
    }

    /**
     * 根据相应的状态，显示对应的背景
     *
     * @param status 0:普通 1:获得焦点 2:错误
     */
    public static void changeBackgroundRes(Activity activity, View view, int status) {
        // A null view is ignored. Any status other than 1 or 2 gets the normal background, the
        // same as 0.
        if (view != null) {
            // Drawables are looked up by name at run time through the cached LCMResource.
            if (R == null) R = LCMResource.getInstance(activity);
            switch (status) {
                case 0:
                    view.setBackgroundResource(R.getDrawableForId("dena_store_cn_common_et_bg_normal"));
                    break;
                case 1:
                    view.setBackgroundResource(R.getDrawableForId("dena_store_cn_common_et_bg_focus"));
                    break;
                case 2:
                    view.setBackgroundResource(R.getDrawableForId("dena_store_cn_common_et_bg_error"));
                    break;
                default:
                    view.setBackgroundResource(R.getDrawableForId("dena_store_cn_common_et_bg_normal"));
                    break;
            }
        }
    }

    /**
     * check if input is empty in an edittext
     */
    public static boolean isEditTextEmpty(EditText et) {
        // A null EditText counts as empty, and trim() makes whitespace-only input count as empty
        // too.
        return et != null ? TextUtils.isEmpty(et.getText().toString().trim()) : true;
    }

    /**
     * 验证输入的密码
     */
    public static boolean isPwdValid(boolean isMigration, String pwd) {
        LCMLog.d(TAG, "Start to check password validate!");
        boolean result = false;
        // In migration mode, any non-empty password of six or more characters passes, with no
        // rules on its content.
        if(isMigration){
            if(!TextUtils.isEmpty(pwd) && pwd.length() >= 6){
                result = true;
            }else{
                result = false;
            }
        } else {
            // Otherwise three patterns must all match, checked in order, and the first one that
            // fails ends the checks with false. REGEX_PASSWORD0 rejects any ideograph from U+4E00
            // to U+9FA5. REGEX_PASSWORD1 allows only word characters and the listed ASCII symbols,
            // with a length of 6 to 16. REGEX_PASSWORD2 rejects input made only of digits, only of
            // letters or only of those symbols. For example, "abc123" passes, "abcdef" fails the
            // third check and "abc12" fails the second because it has five characters.
            if (!TextUtils.isEmpty(pwd)) {
                //验证不含中文
                LCMLog.d(TAG, "Check chinese!");
                Pattern p = Pattern.compile(REGEX_PASSWORD0);
                Matcher m = p.matcher(pwd);
                if (m.matches()) {
                    LCMLog.d(TAG, "Result: true. ");
                    //验证特殊字符串
                    LCMLog.d(TAG, "Check illegal characters!");
                    Pattern p1 = Pattern.compile(REGEX_PASSWORD1);
                    Matcher m1 = p1.matcher(pwd);
                    if (m1.matches()) {
                        LCMLog.d(TAG, "Result: true. ");
                        //验证密码格式
                        LCMLog.d(TAG, "Check format!");
                        Pattern p2 = Pattern.compile(REGEX_PASSWORD2);
                        Matcher m2 = p2.matcher(pwd);
                        if (m2.matches()) {
                            LCMLog.d(TAG, "Result: true.");
                            result = true;
                        } else {
                            LCMLog.d(TAG, "Result: false. Wrong format!");
                        }
                    }
                }
            }
        }
        return result;
    }

    public static String getSsoToken(Context context){
        // SSO values go through DenaStorePreferencesUtil on the application context, not the
        // AUTH_PREFS_NAME file; the keys come from StoreConst.
        return DenaStorePreferencesUtil.getInstanse(context.getApplicationContext()).getCommonString(StoreConst.SSO_TOKEN_DENA_STORE);
    }

    public static void saveSsoToken(Context context, String ssoToken){
         DenaStorePreferencesUtil.getInstanse(context.getApplicationContext()).setCommonString(StoreConst.SSO_TOKEN_DENA_STORE, ssoToken);
    }

    public static String getSsoLoginMethod(Context context) {
        return DenaStorePreferencesUtil.getInstanse(context.getApplicationContext()).getCommonString(StoreConst.SSO_LOGINMETHOD_DENA_STORE);
    }

    public static void saveSsoLoginMethod(Context context, String loginMethod) {
         DenaStorePreferencesUtil.getInstanse(context.getApplicationContext()).setCommonString(StoreConst.SSO_LOGINMETHOD_DENA_STORE, loginMethod);
    }

    public static AsyncJob<String> getSSO(Activity activity, boolean isMigration){
        String sso = getSsoToken(activity);
        // Returns an AsyncJob that wraps the stored token, or wraps null when the token is empty
        // or missing.
        return !TextUtils.isEmpty(sso) ? AsyncJob.wrapper(sso) : AsyncJob.wrapper(null);
    }

    /**
     * 批量设置控件是否可用
     */
    public static void componentsEnable(boolean isEnable, View... views) {
        // A null or empty varargs array does nothing, and null entries are skipped.
        if (views != null && views.length > 0)
            for (View v : views) {
                if (v != null) v.setEnabled(isEnable);
            }
    }

    public static boolean isCompatibleMode(Context context) {

        boolean isCompatibleMode = false;
        Map<String, String> appInfoMap = LCMAppInfoUtils.loadAppInfo(context);
        // True only when the app-info map has key "mode" with the value "compatible" in any letter
        // case; a null map or a missing key gives false.
        if (appInfoMap != null && appInfoMap.containsKey(MODE_COMPATIBLE_KEY))
            isCompatibleMode = MODE_COMPATIBLE.equalsIgnoreCase(appInfoMap.get(MODE_COMPATIBLE_KEY)) ? true : false;

        return isCompatibleMode;
    }

    public static String getVersionName(Context context) {
        // Looks up this app's own PackageInfo with flags 0. A null PackageManager or an unknown
        // package gives "" and an error log instead of an exception.
        PackageManager pm = context.getApplicationContext().getPackageManager();
        String packName = getPackageName(context);
        try {
            if (pm != null) {
                return pm.getPackageInfo(packName, 0).versionName;
            } else {
                LCMLog.e(TAG, "PackageManager is null.");
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            LCMLog.e(TAG, "Getting versionName failed since packageName '" + packName + "' can not be found.");
            return "";
        }
    }

    private static final String FIRST_READ_OLD_VALUE = "old";
    private static final String MODE_RAAD_SSO_KEY = "read_mode";
    /**
     * Key and value that isCompatibleMode compares against the app-info map.
     */
    private static final String MODE_COMPATIBLE_KEY = "mode";
    private static final String MODE_COMPATIBLE = "compatible";
}
