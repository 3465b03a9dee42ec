package com.solbenor.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.obtarel.permission.PermissionUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.solbenor.unity_android_plugin.R;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏壳的权限处理：启动时的权限链（说明 → 通用 → 地区 → 商店 → 商店附加），以及游戏调用的权限申请与设置页。
 * 游戏自己的申请结果逐个权限回给 Unity：OnRequestPermissionResult("权限名|1 或 0")；
 * 从设置页返回时回 OnReturnFromSetting("permission" / "notification" / "install")。
 */
public class PermissionUtils2 {

    private static final String TAG = "PermissionUtils2";

    /** 游戏调用的申请 */
    private static final int REQUEST_CODE_GAME = 7201;
    private static final int REQUEST_CODE_PERMISSION_SETTING = 7202;
    private static final int REQUEST_CODE_NOTIFICATION_SETTING = 7203;
    private static final int REQUEST_CODE_INSTALL_SETTING = 7204;

    private static final String PREFS = "PermissionUtils2";
    private static final String KEY_NOTICE_SHOWN = "notice_shown";

    /** 所有包：本地通知 */
    private static final String[] COMMON_PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS};
    /** 国内、韩国包：设备识别 */
    private static final String[] REGION_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};
    /** 商店 LCM_A_TW：截图分享、选择图片（API 33 起为读取图片权限） */
    private static final String[] STORE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
    /** 商店 LCM_A_TW：保存图片 */
    private static final String[] STORE_EXTRA_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static final int[] TEXTS = {
            R.string.shell_perm_notice_title,   // 0
            R.string.shell_perm_notice_message, // 1
            R.string.shell_perm_notice_ok,      // 2
            R.string.shell_perm_dialog_ok,      // 3
            R.string.shell_perm_dialog_cancel,  // 4
            R.string.shell_perm_dialog_title,   // 5
            R.string.shell_perm_dialog_message, // 6
            R.string.shell_obb_title,           // 7
            R.string.shell_obb_message,         // 8
            R.string.shell_obb_button,          // 9
    };

    private static Activity activity;

    public interface StepCallback {
        void onComplete();
    }

    public static void init(Activity act) {
        activity = act;
    }

    public static String getText(int n) {
        if (n < 0 || n >= TEXTS.length) {
            return "";
        }
        Context context = activity != null ? activity : GameApplication.getAppContext();
        return context.getString(TEXTS[n]);
    }

    // ---------------- 启动权限链 ----------------

    /**
     * 首次启动先显示一次权限说明，确认后继续。
     */
    public static void checkBeforeStart(final Activity act, final StepCallback callback) {
        final SharedPreferences sp = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp.getBoolean(KEY_NOTICE_SHOWN, false)) {
            callback.onComplete();
            return;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(act)
                        .setTitle(getText(0))
                        .setMessage(getText(1))
                        .setCancelable(false)
                        .setPositiveButton(getText(2), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sp.edit().putBoolean(KEY_NOTICE_SHOWN, true).apply();
                                callback.onComplete();
                            }
                        })
                        .show();
            }
        });
    }

    public static void checkCommonPermissions(StepCallback callback) {
        runStep("common", COMMON_PERMISSIONS, callback);
    }

    public static void checkRegionPermissions(StepCallback callback) {
        runStep("region", REGION_PERMISSIONS, callback);
    }

    public static void checkStorePermissions(StepCallback callback) {
        runStep("store", STORE_PERMISSIONS, callback);
    }

    public static void checkStoreExtraPermissions(StepCallback callback) {
        runStep("store extra", STORE_EXTRA_PERMISSIONS, callback);
    }

    /**
     * 申请一步中尚未授予的权限（经 SDK 的 PermissionUtils，结果由 LCMSDK.onRequestPermissionsResult 转入）；
     * 拒绝不阻止游戏，全部处理完即继续下一步。
     */
    private static void runStep(final String step, String[] permissions, final StepCallback callback) {
        String[] wanted = applicable(permissions);
        LCMLog.i(TAG, "权限链 " + step + ": " + TextUtils.join(",", wanted));
        PermissionUtils.registerPermissions(activity, wanted, new PermissionUtils.OnRegisterPermissionListener() {
            @Override
            public void onRegisterPermissionsComplete(String... deniedPermissions) {
                if (deniedPermissions.length > 0) {
                    LCMLog.i(TAG, "权限链 " + step + " 被拒绝: " + TextUtils.join(",", deniedPermissions));
                }
                callback.onComplete();
            }
        });
    }

    // ---------------- 游戏调用的申请 ----------------

    public static void requestPermissions(Activity act, String permission) {
        request(act, new String[]{permission});
    }

    /**
     * 存储读写权限。
     */
    public static void requestWRPermissions(Activity act) {
        request(act, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    public static void reqLocationPermission(String strTitle, String strInfo) {
        explainThenRequest(LOCATION_PERMISSIONS, strTitle, strInfo);
    }

    public static void reqRecordPermission(String strTitle, String strInfo) {
        explainThenRequest(new String[]{Manifest.permission.RECORD_AUDIO}, strTitle, strInfo);
    }

    public static void reqSpecifiedPermission(String permission, String strTitle, String strInfo) {
        explainThenRequest(new String[]{permission}, strTitle, strInfo);
    }

    /**
     * 位置与麦克风一起申请，不先说明。
     */
    public static void reqLocationRecordPermission() {
        request(activity, new String[]{LOCATION_PERMISSIONS[0], LOCATION_PERMISSIONS[1], Manifest.permission.RECORD_AUDIO});
    }

    /**
     * 先弹说明（标题、内容为空时用默认文字），确定后申请，取消则按拒绝回给游戏；已全部授予时直接回复。
     */
    private static void explainThenRequest(final String[] permissions, final String title, final String info) {
        final Activity act = activity;
        if (missing(act, permissions).length == 0) {
            request(act, permissions);
            return;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(act)
                        .setTitle(TextUtils.isEmpty(title) ? getText(5) : title)
                        .setMessage(TextUtils.isEmpty(info) ? getText(6) : info)
                        .setCancelable(false)
                        .setPositiveButton(getText(3), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request(act, permissions);
                            }
                        })
                        .setNegativeButton(getText(4), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String[] missing = missing(act, permissions);
                                sendGranted(permissions, missing);
                                for (String p : missing) {
                                    sendResult(p, false);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * 已授予或本系统版本上无需申请的权限直接回复授予，其余交给系统申请。
     */
    private static void request(final Activity act, String[] permissions) {
        final String[] missing = missing(act, permissions);
        sendGranted(permissions, missing);
        if (missing.length > 0) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(act, missing, REQUEST_CODE_GAME);
                }
            });
        }
    }

    private static void sendGranted(String[] permissions, String[] missing) {
        for (String p : permissions) {
            String a = actual(p);
            if (a == null) {
                sendResult(p, true);
            } else if (!contains(missing, a)) {
                sendResult(a, true);
            }
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_GAME) {
            return;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            sendResult(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private static void sendResult(String permission, boolean granted) {
        UnityPlayer.UnitySendMessage("PlatformTool", "OnRequestPermissionResult", permission + "|" + (granted ? 1 : 0));
    }

    // ---------------- 查询 ----------------

    public static boolean permissionIsDenied(Activity act, String permission) {
        return missing(act, new String[]{permission}).length > 0;
    }

    /**
     * 曾被拒绝但仍可再次申请（系统建议先说明原因）时为 true。
     */
    public static boolean needShowConfirmWin(Activity act, String permission) {
        return permissionIsDenied(act, permission) && ActivityCompat.shouldShowRequestPermissionRationale(act, actual(permission));
    }

    public static boolean isOpenSpecifiedPermission(String permission) {
        return !permissionIsDenied(activity, permission);
    }

    public static boolean shouldShowRationale(String permission) {
        String a = actual(permission);
        return a != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, a);
    }

    /**
     * 游戏的提示框。confirmTxt/cancelTxt 为按钮文字，confirmBtn/cancelBtn 为点击后发给 Unity PlatformTool
     * 的方法名（为空则不发）；两个按钮都不要时可点外部关闭。
     */
    public static void showDialog(final String title, final String content,
                                  final boolean needConfirm, final String confirmTxt, final String confirmBtn,
                                  final boolean needCancel, final String cancelTxt, final String cancelBtn) {
        final Activity act = activity;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(act)
                        .setTitle(title)
                        .setMessage(content)
                        .setCancelable(!needConfirm && !needCancel);
                if (needConfirm) {
                    builder.setPositiveButton(TextUtils.isEmpty(confirmTxt) ? getText(3) : confirmTxt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!TextUtils.isEmpty(confirmBtn)) {
                                UnityPlayer.UnitySendMessage("PlatformTool", confirmBtn, "");
                            }
                        }
                    });
                }
                if (needCancel) {
                    builder.setNegativeButton(TextUtils.isEmpty(cancelTxt) ? getText(4) : cancelTxt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!TextUtils.isEmpty(cancelBtn)) {
                                UnityPlayer.UnitySendMessage("PlatformTool", cancelBtn, "");
                            }
                        }
                    });
                }
                builder.show();
            }
        });
    }

    // ---------------- 设置页 ----------------

    public static void openPermissionSetting(Activity act) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", act.getPackageName(), null));
        act.startActivityForResult(intent, REQUEST_CODE_PERMISSION_SETTING);
    }

    public static void openNotificationSetting(Activity act) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", act.getPackageName(), null));
        }
        act.startActivityForResult(intent, REQUEST_CODE_NOTIFICATION_SETTING);
    }

    /**
     * “安装未知应用”授权页（API 26 起）；更早的系统无此页，用应用详情页代替。
     */
    public static void openInstallAppSetting(Activity act) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.fromParts("package", act.getPackageName(), null));
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", act.getPackageName(), null));
        }
        act.startActivityForResult(intent, REQUEST_CODE_INSTALL_SETTING);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        String page;
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_SETTING:
                page = "permission";
                break;
            case REQUEST_CODE_NOTIFICATION_SETTING:
                page = "notification";
                break;
            case REQUEST_CODE_INSTALL_SETTING:
                page = "install";
                break;
            default:
                return;
        }
        UnityPlayer.UnitySendMessage("PlatformTool", "OnReturnFromSetting", page);
    }

    // ---------------- 工具 ----------------

    /**
     * 本系统版本上实际要申请的权限，无需申请时为 null：通知权限始于 API 33；API 29 起不再申请写存储；
     * API 33 起读存储由读取图片权限取代。
     */
    private static String actual(String permission) {
        if (Manifest.permission.POST_NOTIFICATIONS.equals(permission) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return null;
        }
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return null;
        }
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        }
        return permission;
    }

    private static String[] applicable(String[] permissions) {
        List<String> list = new ArrayList<>();
        for (String p : permissions) {
            String a = actual(p);
            if (a != null && !list.contains(a)) {
                list.add(a);
            }
        }
        return list.toArray(new String[0]);
    }

    private static String[] missing(Activity act, String[] permissions) {
        List<String> list = new ArrayList<>();
        for (String p : applicable(permissions)) {
            if (ContextCompat.checkSelfPermission(act, p) != PackageManager.PERMISSION_GRANTED) {
                list.add(p);
            }
        }
        return list.toArray(new String[0]);
    }

    private static boolean contains(String[] array, String value) {
        for (String s : array) {
            if (s.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
