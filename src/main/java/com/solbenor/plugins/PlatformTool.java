/*
 * Gives the game layer access to Android device and platform features through one shared instance
 * from getInstance(): screen, network, locale, permissions, sign-in, sharing, deep-link data, OBB
 * checks, screenshots, battery and screen recording. Each call looks up the current activity
 * through GameActivity.activity() instead of holding one. Results come back either as return
 * values or later through UnityPlayer.UnitySendMessage calls to the Unity object "PlatformTool".
 * Some state persists between calls: cached app info, package info, the launch URI, the OBB flag,
 * the screenshot observer and the battery receiver. Order matters: CheckDownloadObb sets the flag
 * that needDownloadObb reads, and SetFromURLData fills the data that HaveUrlParams and GetUrlParam
 * read.
 */
package com.solbenor.plugins;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.sydelix.lcm.base.callback.OnGetFriends;
import com.sydelix.lcm.base.callback.OnShare;
import com.sydelix.lcm.base.interfaces.ShareInterface;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.store.dena.auth.login.facebook.FacebookUser;
import com.sydelix.lcm.store.dena.auth.login.facebook.FacebookUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.galdavan.config.ScreenConfig;
import com.unity3d.player.UnityPlayer;
import com.solbenor.plugins.cutout.CutoutInfo;
import com.solbenor.plugins.cutout.CutoutUtils;
import com.solbenor.plugins.ui.GameActivity;
import com.solbenor.tool.FileUtils;
import com.solbenor.tool.JsonUtils;
import com.solbenor.tool.PkgInfo;
import com.solbenor.unity_android_plugin.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PlatformTool
{
    /**
     * Created on the first StartScreenShotListen and then reused, so later start and stop calls
     * act on the same observer.
     */
    ScreenShotObserver screenShotListener = null;

    //google in-app review
    ReviewManager reviewManager;
    /**
     * The single instance is created lazily by getInstance and lives for the whole process.
     */
    @SuppressLint("StaticFieldLeak")
    private static PlatformTool instance;

    /**
     * Non-null only while a receiver is registered through regBatteryReceiver. It is registered on
     * the application context, and unregistering must use that same context.
     */
    private BatteryReciver batteryReceiver;

    /**
     * Written only by CheckDownloadObb (reset to false at its start) and read by needDownloadObb.
     */
    boolean obbExists = false;

    /**
     * Looked up on every call, so each method acts on whatever activity GameActivity currently
     * reports.
     */
    private Activity getActivity() {
        return GameActivity.activity();
    }

    private Uri queryLatestPhotoUri(ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
        Uri photoUri = null;
        if (cursor != null) {
            // Only the first row is read, because the descending sort puts the newest image there.
            if (cursor.moveToNext()) {
                //此处Id为 _ID 查询的实际值
                long photoId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                photoUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoId);
                //photoUri 即为最新一张图片的URI地址
                Log.i("PlatformTool", "latest photo uri: " + photoUri.toString());
            }
            // Closed only when the query returned a cursor; no close is needed on the null path.
            cursor.close();
        }
        return photoUri;
    }

    /**
     * Uses the application context's resolver, so it does not depend on the activity's lifetime
     * once obtained.
     */
    private ContentResolver getAppContentResolver() {
        Activity context = getActivity();
        return context.getApplicationContext().getContentResolver();
    }

    /**
     * Used by FBshare as the fallback image when the given screenshot file cannot be turned into a
     * MediaStore entry.
     */
    private Uri getLatestPhotoUri() {
        ContentResolver contentResolver = getAppContentResolver();
        return queryLatestPhotoUri(contentResolver);
    }

    /**
     * True when either of the two system-feature checks below reports a PC environment.
     */
    public boolean isAndroidOnPCPlatform(){
        return isAndroidOnPC() || isArcOnPc();
    }

    public boolean isAndroidOnPC(){
        // 检查是否支持Android on PC
        return getActivity().getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }

    public boolean isArcOnPc(){
        // 检查是否运行在ARC上
        return getActivity().getPackageManager().hasSystemFeature("org.chromium.arc");
    }

    /**
     * Returns the same object on every call after the first, so all of the state below is shared
     * by every caller.
     */
    public static PlatformTool getInstance()
    {
        if(instance == null)
        {
            instance = new PlatformTool();
        }
        return instance;
    }

    /**
     * Values above 1 are ignored. Values from 0 to 1 set the window brightness, and negative
     * values fall back to the system preference under WindowManager rules. The attributes are read
     * on the calling thread, but applying them is posted to the UI thread, because window changes
     * must happen there.
     */
    public void setScreenBrightness(float brightness){
        if(brightness > 1){
            return;
        }

        final Window window = getActivity().getWindow();
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = brightness;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                window.setAttributes(layoutParams);
            }
        });
    }

    /**
     * Reads the window override, which is negative while no override has been set.
     */
    public float getScreenBrightness(){
        return getActivity().getWindow().getAttributes().screenBrightness;
    }

    /**
     * Returns true when the device reports no default light sensor, and false otherwise.
     */
    public boolean NotHasLightSensorManager() {
        SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (sensor == null) {
            return true;
        }
        return false;
    }

    /**
     * Maps the active connection to a code: 0 for unknown, no connection, or any non-mobile type
     * such as Wi-Fi; 2, 3 or 4 for 2G, 3G or LTE subtypes; 1 for any other mobile subtype. For
     * example, LTE returns 4, and an unknown subtype named "WCDMA" returns 3.
     */
    public int getMobileNetType(){
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) {
            /** 0，未知 */
            return 0;
        } else {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null) {
                /** 0，未知 */
                return 0;
            }

            // The subtype is only checked for mobile connections; every other connection type goes
            // to the final return 0.
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        /** 2，2G */
                        return 2;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        /** 3，3G */
                        return 3;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        /** 4，4G */
                        return 4;
                    // Subtypes not listed above are sorted by name: the three 3G names give 3, and
                    // any other name gives 1.
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        /** 按子类型名称判断是否3G，否则为1 */
                        String subTypeName = info.getSubtypeName();
                        if (subTypeName.equalsIgnoreCase("TD-SCDMA")
                                || subTypeName.equalsIgnoreCase("WCDMA")
                                || subTypeName.equalsIgnoreCase("CDMA2000")) {
                            return 3;
                        }
                        return 1;
                }
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns false only when the package name exactly matches one of the two fixed names, and
     * true for any other package. CheckDownloadObb and needDownloadObb use it to decide whether
     * OBB handling applies.
     */
    public boolean NotChineseRegion(Context context)
    {
        String pkgName = context.getPackageName();
        if( pkgName.equals("com.sydelix.g13002010.denacn.test") ||
            pkgName.equals("com.sydelix.g13002010.denacn"))
        {
            return false;
        }

        return true;
    }

    /**
     * Reads the legacy int versionCode first. On API 28 and above it replaces that with
     * getLongVersionCode, which also includes the major version bits. Returns 0 when the package
     * lookup fails.
     */
    public long getAppVersionCode(Context context) {
        long version_code = 0;
        try {
            version_code = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.P){
                PackageInfo info = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version_code = info.getLongVersionCode();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return version_code;
    }

    /**
     * Collects the package name of every installed package returned for the given flag value into
     * an array in list order. Returns null when any exception occurs during the lookup.
     */
    public  String []  GetSimulatorInfos()
    {
        String [] infos = null;
        Context context = GameActivity.activity();
        try
        {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packageInfos = pm.getInstalledPackages(16384);
            int count = packageInfos.size();
            infos = new String[count];
            for (int index = 0; index < count; ++index)
            {
                String pkgName = packageInfos.get(index).packageName;
                infos[index] = pkgName;
            }
        }
        catch (Exception e)
        {
        }
        return infos;
    }

    /**
     * When an account is already known, sends "true" to IsGoogleLoginCallBack at once. Otherwise
     * it only starts GooglePgsHelper.signIn and sends nothing from here.
     */
    public void onGooglePGSSignIn()
    {
        Log.i("Unity", "onGooglePGSSignIn ");
        Activity activity = GameActivity.activity();
        boolean isGooglePgsSignIn = isGooglePgsSignIn();
        if(!isGooglePgsSignIn)
        {
            GooglePgsHelper.signIn(activity);
        }
        else
        {
            Log.i("Unity", "  isGooglePgsSignIn() == true ");
            UnityPlayer.UnitySendMessage("PlatformTool", "IsGoogleLoginCallBack", "true");
        }
    }

    /**
     * Signed-in state is decided only by whether GooglePgsHelper holds an account.
     */
    public boolean isGooglePgsSignIn()
    {
        return GooglePgsHelper.getAccount() != null;
    }

    /**
     * When the last signed-in account already has the default games scopes, reports "true" right
     * away. Otherwise it tries a silent sign-in and reports "true" or "false" to
     * IsGoogleLoginCallBack when that finishes.
     */
    public void checkGooglePgsSignInSilently()
    {
        Activity activity = GameActivity.activity();
        GoogleSignInOptions signInOptions = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(activity), signInOptions.getScopeArray())) {
            // 已经登录
            UnityPlayer.UnitySendMessage("PlatformTool", "IsGoogleLoginCallBack", "true");
            Log.i("Unity", "checkGooglePgsSignInSilently-----hasPermissions----true " );
        } else {
            // 未登录，尝试静默登录
            GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions);
            // The listener is bound to the activity, so Play services drops it if the activity
            // stops before the task completes, and no callback is sent in that case.
            signInClient.silentSignIn().addOnCompleteListener(activity,
                    new com.google.android.gms.tasks.OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {
                                // 登录成功or已经登录过
                                GoogleSignInAccount signInAccount = task.getResult();
                                UnityPlayer.UnitySendMessage("PlatformTool", "IsGoogleLoginCallBack", "true");
                                Log.i("Unity", "checkGooglePgsSignInSilently----true ");

                            } else {
                                // 登录失败
                                UnityPlayer.UnitySendMessage("PlatformTool", "IsGoogleLoginCallBack", "false");
                                Log.i("Unity", "checkGooglePgsSignInSilently----false ");
                            }
                        }
                    });
        }
    }

    /**
     * Posted to the UI thread because the SDK call opens UI. The fixed number is passed through to
     * LCMSDK unchanged.
     */
    public void ShowAchievements()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int achievementId = 9003;
                LCMSDK.showAchievements(PlatformTool.this.getActivity(), achievementId);
            }
        });
    }

    public void AchievementIncrement(String id, int step) {
        Activity activity = PlatformTool.this.getActivity();
        LCMSDK.achievementIncrement(activity, id, step);
    }

    public void UnlockAchievement(String id) {
        Activity activity = PlatformTool.this.getActivity();

        LCMSDK.unlockAchievement(activity, id);
    }

    /**
     * The type value is passed through unchanged to LCMSDK.showAgreement on the UI thread.
     */
    public void showLCMAgreementByType(final int type)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LCMSDK.showAgreement(PlatformTool.this.getActivity(), type);
            }
        });
    }

    /**
     * Opens the system app-details screen for this package, using a "package:" URI built from the
     * package name.
     */
    public void OpenSettingPanel() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        getActivity().startActivity(intent);
    }

    /**
     * Loaded once on the first successful GetAppInfoByKey. If loading throws, it stays null and
     * loading is tried again on the next call.
     */
    private Map<String, String> appInfoMap = null;
    /**
     * Returns "" when the key is absent or loading fails. Returns the stored value, which may
     * itself be null, when the key exists.
     */
    public String GetAppInfoByKey(String key)
    {
        String value = "";
        try
        {
            if(null == appInfoMap)
            {
                appInfoMap = LCMAppInfoUtils.loadAppInfo(getActivity());
            }
            if (appInfoMap.containsKey(key))
            {
                value = appInfoMap.get(key);
            }
        } catch (Exception e)
        {

        }

        return value;
    }

    /**
     * Stored under "lang" in the private "CurLangSetting" preferences. apply() writes in the
     * background, but GetLang in the same process sees the new value at once.
     */
    public void SetLang(int type) {
        final Activity act = getActivity();
        SharedPreferences sp = act.getSharedPreferences("CurLangSetting", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("lang", type);
        editor.apply();
    }

    /**
     * Returns -1 when SetLang has never stored a value.
     */
    public int GetLang() {
        final Activity act = getActivity();
        SharedPreferences sp = act.getSharedPreferences("CurLangSetting", Context.MODE_PRIVATE);

        return sp.getInt("lang", -1);
    }

    public void CheckGooglePermissions()
    {
    }

    /**
     * The duration is chosen before the hop to the UI thread, where the toast must be created and
     * shown.
     */
    public void showToast(final String message, boolean isShort) {
        final int duration = isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), message, duration).show();
            }
        });
    }

    /**
     * The clipboard is only touched on API 11 and above. On older versions all three steps are
     * skipped and nothing is copied.
     */
    public void copyTextToClipboard(final String text) {
        getActivity().runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                ClipboardManager clip = (Build.VERSION.SDK_INT >= 11) ? (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE) : null;
                ClipData clipData = (Build.VERSION.SDK_INT >= 11) ? ClipData.newPlainText("data", text) : null;
                if (Build.VERSION.SDK_INT >= 11) {
                    clip.setPrimaryClip(clipData);
                }
            }
        });
    }

    /**
     * Reads a boolean from the manifest <meta-data> of this app. A missing key gives false, and
     * any failure, including an app with no meta-data bundle, is caught and also gives false.
     */
    public boolean IsObbSplitsMetaData(String key,Context context) {
        boolean result = false;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA);
            result = info.metaData.getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
        }
        return result;
    }

    /**
     * Only when the region check passes and the isObbSplits meta-data is true does this look for
     * <external storage>/Android/obb/<package>/main.<versionCode>.<package>.obb. For version 120
     * and package com.example.game, the file name is main.120.com.example.game.obb. When the
     * meta-data is false, the method returns before any dialog is shown.
     */
    public void CheckDownloadObb() {
        obbExists = false;

        if(NotChineseRegion(GameActivity.activity()) == true)
        {
            Activity curActivity = GameActivity.activity();
            boolean isObbSplits = IsObbSplitsMetaData("isObbSplits", curActivity);
            Log.i("Unity", "isObbSplits : " + isObbSplits);
            if (!isObbSplits)
            {
                return;
            }

            long lPkgVer = getAppVersionCode(curActivity);

            // The long version code is cast to int for the file name, so only its low 32 bits
            // appear there.
            String obbFileName = "main." + (int)lPkgVer + "." + curActivity.getPackageName() + ".obb";

            File externalStorage = Environment.getExternalStorageDirectory();
            String externalStorageStr = externalStorage.toString();

            String obbDirSuff = File.separator + "Android" + File.separator + "obb" + File.separator;
            String obbPathDir = externalStorageStr + obbDirSuff + curActivity.getPackageName();
            String obbFullPath = obbPathDir + File.separator + obbFileName;
            File file = new File(obbFullPath);

            boolean exists = file.exists();

            obbExists =  exists;
        }

        // True only when the region check passes and the file was not found. In that case the
        // store dialog is shown.
        if(needDownloadObb()){
            ShowObbNotExitDialog();
            try
            {
                // Runs the calling thread's message loop, so this call does not return while the
                // loop is running. Any exception from it, such as a thread without a prepared
                // Looper, is discarded.
                Looper.loop();
            }
            catch (Exception e){}
        }

    }

    /**
     * Depends on obbExists, so it gives a meaningful answer only after CheckDownloadObb has run. A
     * failed region check always gives false here.
     */
    public boolean needDownloadObb()
    {
        return !obbExists && NotChineseRegion(GameActivity.activity());
    }

    /**
     * The dialog cannot be cancelled and has only a positive button. Its texts come from
     * PermissionUtils2.getText with the given indexes.
     */
    public void ShowObbNotExitDialog()
    {
        final Activity curActivity = GameActivity.activity();
        AlertDialog dialog = new AlertDialog.Builder(curActivity)
                .setIcon(R.drawable.app_icon)
                .setTitle(PermissionUtils2.getText(7))
                .setMessage(PermissionUtils2.getText(8))
                .setCancelable(false)
                .setPositiveButton(PermissionUtils2.getText(9),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                String appPackageName = curActivity.getPackageName();
                                // Tries the market: scheme first, and falls back to the Play Store
                                // web page when no activity can handle that scheme.
                                try {
                                    curActivity.startActivity(new Intent(
                                            Intent.ACTION_VIEW, Uri
                                            .parse("market://details?id="
                                                    + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    curActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        }).create();

        dialog.show();
    }

    /**
     * True only after SetFromURLData stored a launch URI and ClearUrlParam has not cleared it
     * since.
     */
    public boolean HaveUrlParams(){
        Log.i("Unity", "HaveUrlParams : " + (urlData != null));
        return urlData != null;
    }

    /**
     * Holds the launch intent's data URI for GetUrlParam until ClearUrlParam resets it.
     */
    private Uri urlData = null;
    /**
     * Does nothing when the activity intent or its data is null. Otherwise it stores the URI and
     * notifies OnOpenAppFromBrower with an empty message.
     */
    public void SetFromURLData() {
        Activity activity = GameActivity.activity();
        Intent intent = activity.getIntent();
        if(intent != null)
        {
            Uri data = intent.getData();
            if(data == null)
            {
                return;
            }
            // The result is discarded. For an opaque (non-hierarchical) URI this call throws
            // before urlData is set, so only hierarchical URIs are stored.
            data.getQueryParameterNames();

            urlData = data;
            Log.i("Unity", "SetFromURLData ............data : " + urlData);

            UnityPlayer.UnitySendMessage("PlatformTool", "OnOpenAppFromBrower", "");
        }
    }

    public boolean ClearUrlParam(){
        urlData = null;
        return true;
    }

    /**
     * Returns "" when no URI is stored. When a URI is stored but lacks the key, getQueryParameter
     * returns null.
     */
    public String GetUrlParam(String key){
        Log.i("Unity", "GetUrlParam : " + key);
        if(urlData != null){
            return urlData.getQueryParameter(key);
        }

        return "";
    }

    private PkgInfo pkgInfo;
    /**
     * Parsed from PkgInfo.json once and cached. When parsing yields null, the raw text is logged
     * and an empty PkgInfo is cached instead, so this never returns null.
     */
    public PkgInfo GetPkgInfo()
    {
        if (pkgInfo == null)
        {
            //获取包信息.
            String jsonStr = FileUtils.readText(GameApplication.getAppContext(),"PkgInfo.json");
            pkgInfo = JsonUtils.fromJson(jsonStr, PkgInfo.class);
            if (pkgInfo == null)
            {
                Log.e("PlatformTool", " getPkginfo Error , Read Str:" + jsonStr);
                pkgInfo = new PkgInfo();
            }
        }
        return pkgInfo;
    }

    /**
     * Country from the current configuration locale, or "" when it is absent. The result is
     * uppercased with Locale.US so the mapping does not depend on the device language; for
     * example, "us" becomes "US".
     */
    @SuppressLint("NewApi")
    public String getPhoneCountry()
    {
        String reslut = "";
        final Locale locale = getLocale();
        if (null != locale)
        {
            reslut =  locale.getCountry();
        }
        if (TextUtils.isEmpty(reslut)){
            reslut = "";
        }
        return  reslut.toUpperCase(Locale.US);
    }

    /**
     * SIM country ISO code, uppercased the same way, or "" when the SIM reports none.
     */
    public String getSimCountry()
    {
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String reslut = tm.getSimCountryIso();
        if(TextUtils.isEmpty(reslut)){
            reslut = "";
        }
        return  reslut.toUpperCase(Locale.US);
    }

    /**
     * Sends "SIM|PHONE" to getCountryLocals_callback. With no SIM and a German locale, the message
     * is "|DE".
     */
    public void SetAndroidCountry(){
        UnityPlayer.UnitySendMessage("PlatformTool", "getCountryLocals_callback", getSimCountry() + "|" + getPhoneCountry());
    }

    /**
     * Reads the configuration's primary locale, and uses the JVM default locale only when reading
     * the configuration throws.
     */
    public Locale getLocale(){
        Locale locale = null;
        try{
            Configuration configuration =  getActivity().getResources().getConfiguration();
            locale =  configuration.locale;
        }catch (Exception e){
            locale = Locale.getDefault();
        }
        return  locale;
    }

    public int GetBuildSDKINT(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * This and the following request and settings methods only pass their arguments, plus the
     * current activity where needed, on to PermissionUtils2.
     */
    public void reqLocationPermission(String strTitle, String strInfo){
        PermissionUtils2.reqLocationPermission(strTitle, strInfo);
    }

    public void reqRecordPermission(String strTitle, String strInfo){
        PermissionUtils2.reqRecordPermission(strTitle, strInfo);
    }

    public void reqLocationRecordPermission(){
        PermissionUtils2.reqLocationRecordPermission();
    }

    public void reqSpecifiedPermission(String perssionName,String strTitle, String strInfo){
        PermissionUtils2.reqSpecifiedPermission(perssionName, strTitle, strInfo);
    }

    public void openPermissionSetting()
    {
        PermissionUtils2.openPermissionSetting(getActivity());
    }

    /**
     * Returns the manifest meta-data string for the key. A missing key gives null from
     * Bundle.getString, and any exception, including an absent meta-data bundle, gives "".
     */
    public String GetMetaData(String key, Context context) {
        String result = "";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            result = info.metaData.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e1) {
        }
        return result;
    }

    /**
     * shareType 0 treats value as a local image path: the file is decoded, inserted into
     * MediaStore, and its URI is shared. Any other shareType treats value as a web link. Only
     * errors are reported back, through onFBshareError; success is only logged.
     */
    public void FBshare(String title,String value,String description,int scene,int shareType)
    {
        Log.e("Unity", "------------------------ FBshare");
        ShareInterface.ShareObject object = new ShareInterface.ShareObject();
        object.type = "facebook";

        if(shareType == 0)//截屏分享
        {
            try
            {
                FileInputStream fis = new FileInputStream(value);
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(fis);
                } finally {
                    // Closed in finally so the stream is released even when decoding throws.
                    fis.close();
                }
                // insertImage returns null when the insert fails, and Uri.parse then throws. That
                // exception, like a missing file, lands in the catch below.
                Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getAppContentResolver(), bitmap, null, null));

                object.imageUri = uri;
            }
            catch(Exception e)
            {
                Log.e("Unity", "FBshare error : file not fond");
                // Fallback: shares the newest image in the gallery instead, which may be null when
                // the gallery is empty.
                object.imageUri = getLatestPhotoUri();
            }
        }
        else
        {
            //链接分享
            object.webUrl = value;
        }


        object.title = title;
        object.description = description;
        object.scene = scene;
        object.shareType = shareType;

        Activity activity = GameActivity.activity();
        Log.e("Unity", "------------------------ FBshare GameActivity.activity");
        LCMSDK.share(activity, object, new OnShare() {
            @Override
            public void onSuccess(JSONObject targetInfo) {
                Log.e("Unity", "------------------------ FBshare onSuccess");
            }
            @Override
            public void onError(int errorCode, String errorMessage) {
                UnityPlayer.UnitySendMessage("PlatformTool", "onFBshareError", errorMessage);
                Log.e("facebookshare :"+errorCode, "errormsg : "+errorMessage);
            }
        });
    }

    /**
     * Sends the user's string form to GetFacebookLoginDataCallBack, or "" when no user was
     * obtained.
     */
    public void getFacebookLoginData(){
        Log.i("PlatformTool", "getFacebookLoginData---- ");
        FacebookUtils.requestUserInfo(new FacebookUtils.IGetUserResponse() {
            @Override
            public void onCompleted(FacebookUser facebookUser) {
                String sendValue = "";
                if(facebookUser != null){
                    sendValue = facebookUser.toString();
                    Log.e("PlatformTool","getFacebookLoginData: " +sendValue);
                }else {
                    Log.e("PlatformTool","getFacebookLoginData: "+"没有获取到facebook信息");
                }
                UnityPlayer.UnitySendMessage("PlatformTool","GetFacebookLoginDataCallBack",sendValue);
            }
        });
    }

    /**
     * Sends the friend list in List.toString form, such as "[a, b]", or "" when the list is null
     * or empty.
     */
    public void getFacebookFriendsList()
    {
        Log.e("PlatformTool", "getFacebookFriendsList------------------ ");

        LCMSDK.getFriendsList(GameActivity.activity(), new OnGetFriends() {
            @Override
            public void onGetFriends(List<String> list) {
                String sendValue;
                if (list != null && list.size() > 0) {
                    Log.e("PlatformTool", "getFacebookFriendsList:   当前共同好友lid:" + list.toString());
                    sendValue  = list.toString();
                } else {
                    Log.e("PlatformTool", "getFacebookFriendsList:   当前还没有共同使用的好友:");
                    sendValue  = "";
                }
                UnityPlayer.UnitySendMessage("PlatformTool", "GetFacebookFriendsCallBack", sendValue);
            }
        });
    }

    public void requestPermissions(String strinfo)
    {
        PermissionUtils2.requestPermissions(getActivity(), strinfo);
    }

    public void requestWRPermissions()
    {
        PermissionUtils2.requestWRPermissions(getActivity());
    }

    public void openNotificationSetting()
    {
        PermissionUtils2.openNotificationSetting(getActivity());
    }

    /**
     * All eight values are passed to PermissionUtils2.showDialog unchanged.
     */
    public void showDialog(final String title,final String content,
                           final boolean needConfirm, final String confirmTxt,final String confirmBtn,
                            final  boolean needCancel,final String cancelTxt, final String cancelBtn){

        PermissionUtils2.showDialog(title, content,needConfirm,confirmTxt,confirmBtn,needCancel,cancelTxt,cancelBtn);

    }

    /**
     * When no account is known, starts sign-in instead of showing the list. Achievements only open
     * once an account exists.
     */
    public void onGooglePGSAchievementShow()
    {
        Activity activity = GameActivity.activity();

        if(GooglePgsHelper.getAccount() == null)
        {
            Log.i("Unity", "showGooglePgsAchievement :   m_googlePgsAccount == null ");
            GooglePgsHelper.signIn(activity);
        }
        else
        {
            Log.i("Unity", "showGooglePgsAchievement :   m_googlePgsAccount != null ");
            GooglePgsHelper.showAchievements(activity);
        }
        Log.e("Unity",  "-----------------onGooglePGSAchievementShow" );
    }


    /**
     * The achievement id is passed to GooglePgsHelper together with the current activity.
     */
    public void onUnlockGoogleAchievement(String achievementid) {

        Activity activity = GameActivity.activity();
        GooglePgsHelper.unlockAchievement(achievementid,activity);
        Log.e("Unity",  "-----------------onUnlockGoogleAchievement    " + achievementid);

    }

    public void openInstallAppSetting()
    {
        PermissionUtils2.openInstallAppSetting(getActivity());
    }

    public  boolean permissionIsDenied(String strinfo)
    {
        return  PermissionUtils2.permissionIsDenied(getActivity(), strinfo);
    }


    public  boolean needShowConfirmWin(String strinfo)
    {
        //需要显示权限再次申请弹窗
        return  PermissionUtils2.needShowConfirmWin(getActivity(), strinfo);
    }

    /**
     * Both overloads delegate to RestartHelper created with the same fixed tag. The int overload
     * also passes a delay in seconds.
     */
    public void AppRestart() {
        RestartHelper.create("sd").restart();
    }

    public void AppRestart(int delaySec) {
        RestartHelper.create("sd").restart(delaySec);
    }

    /**
     * True when RECORD_AUDIO is denied and the system says no rationale should be shown. That
     * combination arises both after "don't ask again" and before the permission has ever been
     * requested.
     */
    public boolean isVoicePermissionRefuse()
    {
        Activity activity = GameActivity.activity();
        Log.i("Unity", "isVoicePermissionRefuse");
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);

        return  permissionCheck == PackageManager.PERMISSION_DENIED &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO);
    }

    public void SetWindowLayoutParams(Activity activity){
        CutoutUtils.setWindowLayoutParams(activity);
    }

    /**
     * Formats the cutout info as "status|left|top|right|bottom", for example "1|0|0|0|80".
     */
    public String GetPhoneCutoutRect(){

        CutoutInfo cutoutInfo = CutoutUtils.getCutoutInfo();
        return (cutoutInfo.status + "|" +
                cutoutInfo.left + "|" +
                cutoutInfo.top + "|" +
                cutoutInfo.right + "|" +
                cutoutInfo.bottom);
    }

    /**
     * Runs on the UI thread. The observer is created only once, but every call starts listening
     * again and replaces the callback. Each screenshot path is decoded to get its size, and the
     * path, width and height are sent as strings to ScreenShotCallback through JsonUtils.
     */
    public void StartScreenShotListen()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == PlatformTool.this.screenShotListener) {
                    Activity mainActivity = PlatformTool.this.getActivity();
                    PlatformTool.this.screenShotListener = ScreenShotObserver.newInstance(mainActivity);
                }
                PlatformTool.this.screenShotListener.startListen();
                PlatformTool.this.screenShotListener.setListener(new ScreenShotObserver.ScreenShotCallback() {
                    @Override
                    public void onScreenShot(String pathName) {
                        Log.i("Unity", pathName);
                        Bitmap bm = BitmapFactory.decodeFile(pathName);
                        // A file that cannot be decoded is only logged, and no message reaches
                        // Unity for it.
                        if (bm == null) {
                            Log.e("Unity", "screenshot decode failed: " + pathName);
                            return;
                        }
                        int imageW = bm.getWidth();
                        int imageH = bm.getHeight();
                        List<String> messageList = new ArrayList<String> ();
                        messageList.add(pathName);
                        messageList.add(imageW + "");
                        messageList.add(imageH + "");
                        String infoJson = JsonUtils.toJson(messageList);
                        Log.i("Unity", "Android infoJson " + infoJson);
                        UnityPlayer.UnitySendMessage("PlatformTool", "ScreenShotCallback", infoJson);
                    }
                });
            }
        });
    }

    /**
     * Does nothing if listening was never started, and keeps the observer so a later start can
     * reuse it.
     */
    public void StopScreenShotListen()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(PlatformTool.this.screenShotListener != null)
                {
                    PlatformTool.this.screenShotListener.stopListen();
                }
            }
        });
    }

    /**
     * Gets the full display size, including system bars on API 17 and above, then swaps the values
     * so x is the longer side. A 1080x2340 portrait display becomes x=2340, y=1080 before JSON
     * conversion.
     */
    public String getScreenRealSize(){
        Activity activity = GameActivity.activity();
        Point outPoint = new Point();
        if (Build.VERSION.SDK_INT >= 17){
            // 新版本
            activity.getWindowManager().getDefaultDisplay().getRealSize(outPoint);
        } else{
            // 旧版本
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            outPoint.x = metrics.widthPixels;
            outPoint.y = metrics.heightPixels;
        }
        if( outPoint.x < outPoint.y){
            int x = outPoint.x ;
            outPoint.x = outPoint.y;
            outPoint.y = x;
        }

        return JsonUtils.toJson(outPoint);
    }

    /**
     * Any current receiver is always unregistered first, so repeated calls with true never leave
     * two receivers registered. A call with false only unregisters.
     */
    public void regBatteryReceiver(boolean isReg){
        if(batteryReceiver != null){
            getActivity().getApplicationContext().unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }

        if(isReg){
            batteryReceiver =  new BatteryReciver();
            IntentFilter intentFilter =  new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            getActivity().getApplicationContext().registerReceiver(batteryReceiver, intentFilter);
        }
    }

    /**
     * The three quality values are passed straight to ScreenConfig.
     */
    public void SetScreenrecordQuality(int maxHeight,int maxWidth,float bpp){
        ScreenConfig.setQuality(maxHeight,maxWidth,bpp);
    }

    /**
     * Sets the output path in ScreenConfig, then asks the current GameActivity to start recording.
     * The cast assumes the current activity is a GameActivity.
     */
    public  void StartScreenRecord(String filepath)
    {
        ScreenConfig.setOutputPath(filepath);
        ((GameActivity)GameActivity.activity()).StartRecord();
    }

    public  void StopScreenRecord()
    {
        ((GameActivity)GameActivity.activity()).StopRecord();
    }

    /**
     * Converts the current RSSI into one of 4 levels, 0 to 3. Returns 0 when the Wi-Fi service or
     * connection info is missing.
     */
    public int getWifiSingleLevel(){
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(null == wifiManager){
            return 0;
        }
        int level = 0;
        WifiInfo info = wifiManager.getConnectionInfo();
        if(null != info){
            level = wifiManager.calculateSignalLevel(info.getRssi(), 4);
        }
        return  level;
    }

    /**
     * Returns false for a null path, a missing file, or a failed chmod. Otherwise it starts the
     * package installer with a file URI in a new task and returns true, which means only that the
     * intent was sent.
     */
    public boolean installApkAtPath(String strFilePath)
    {
        if (strFilePath == null)
        {
            Log.e("SelfUpdate", "SelfUpdate.installApk strFilePath is null");
            return false;
        }
        File apkFile = new File(strFilePath);
        if (!apkFile.exists())
        {
            Log.e("SelfUpdate", "SelfUpdate.installApk file not exist");
            return false;
        }
        if (strFilePath.startsWith("/data/data"))
        {
            // 私有目录下的安装包需先修改权限，安装器才能读取
            try
            {
                String command = "chmod 755 " + strFilePath;
                // Runs chmod with separate arguments instead of through a shell. A nonzero exit
                // code counts as failure.
                if (Runtime.getRuntime().exec(new String[]{"chmod", "755", strFilePath}).waitFor() != 0)
                {
                    Log.e("chmod", command);
                    return false;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
        Context context = getActivity();
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
        return true;
    }

    public void removeLodingView(String json){
        ((GameActivity)GameActivity.activity()).RemoveLoadingLogo(json);
    }

    /**
     * Reflects whether the user allows notifications from this app at all, not the state of any
     * single channel.
     */
    public boolean isNotiPushOpen() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(getActivity());
        return manager.areNotificationsEnabled();
    }

    public boolean isOpenSpecifiedPermission(String permission)
    {
        return PermissionUtils2.isOpenSpecifiedPermission(permission);
    }

    public boolean isShouldShowRequestPermissionRationale(String permission)
    {
        return PermissionUtils2.shouldShowRationale(permission);
    }

    // google in-app review
    public void OpenAppStore(String packageName, String url) {

        try {

            reviewManager = ReviewManagerFactory.create(GameActivity.activity());
            Log.i("Unity", "requestReviewFlow ");
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            Log.i("Unity", "start addOnCompleteListener");
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = reviewManager.launchReviewFlow(GameActivity.activity(), reviewInfo);
                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                String info = task.isSuccessful() ? "Launch then in-app review succ!" : "Launch then in-app review fail!";
                                Log.i("Unity",info);
                            }
                        });
                    } else {
                        // task.getException() is only read in the failure branch, where Play sets
                        // it.
                        Log.i("Unity","addOnCompleteListener error : "+task.getException().getMessage());
                    }
                }
            });
        }catch (Exception e){
            Log.i("Unity", "GooglePlayScoreUtil error : "+e.getMessage());
        }
    }

}
