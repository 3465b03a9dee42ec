/*
 * Runs runtime permission requests one after another, so only one permission is being asked at any
 * time. Each register call becomes a PermissionRequest with its own queue of permissions, and
 * requests wait in a global queue that is worked front to back. For each permission, the code
 * either answers at once (denied before with requestOnce, already granted, or below Android 6), or
 * shows an explanation dialog first, or calls Activity.requestPermissions. The host activity must
 * pass its results to onRequestPermissionsResult, which continues the chain through the stored
 * callback. When a request's queue runs out, its listener receives the denied permissions and the
 * next request starts.
 */
package com.obtarel.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.sydelix.lcm.permission.ui.LCMPermissionInstructionDialog;
import com.sydelix.lcm.permission.ui.PermissionDefaultDialog;
import com.sydelix.lcm.permission.utils.PermissionResource;
import com.sydelix.lcm.permission.utils.PermissionUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PermissionUtils {

    /**
     * Every system prompt uses this one code, and onRequestPermissionsResult ignores results with
     * any other code.
     */
    public static final int DEFAULT_REQUEST_CODE = 12030;
    private static final ConcurrentLinkedQueue<PermissionRequest> mRequestsQueue = new ConcurrentLinkedQueue<>();
    /**
     * Callback and permission for the one system prompt now open. Each new prompt overwrites them,
     * and onRequestPermissionsResult reads them when the answer comes back.
     */
    private static Callback mCallback;
    private static String mRequestedPermission;
    /**
     * True from the moment a request starts until consumeRequest finds the queue empty; while it
     * is true, new register calls only add to the queue.
     */
    private static volatile boolean mRequestConsuming;
    /**
     * Every permission denied so far in this process. It is never cleared here, which lets
     * requestOnce requests skip asking again.
     */
    private static final Set<String> mDeniedPermissions = new HashSet<>();
    /**
     * Dialog supplied by the game. It is shared by all later requests and also supplies the
     * explanation text.
     */
    private static LCMPermissionInstructionDialog mPermissionInfoDialog;

    public static void registerWriteStoragePermission(Activity activity, OnRegisterPermissionListener listener) {
        PermissionUtils.registerPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, listener);
    }

    public static void registerReadStoragePermission(Activity activity, OnRegisterPermissionListener listener) {
        PermissionUtils.registerPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, listener);
    }

    public static void registerPermissions(Activity activity, String[] permissions, OnRegisterPermissionListener listener) {
        // Uses the manifest setting for the explanation dialog and asks again even for permissions
        // denied before.
        registerPermissions(activity, DEFAULT_REQUEST_CODE, permissions, permissionInfoEnabled(activity), false, listener);
    }

    public static void registerPermissions(Activity activity, String[] permissions, LCMPermissionInstructionDialog permissionDialog, OnRegisterPermissionListener listener) {
        // Replaces the shared dialog for every later request, not just this one.
        mPermissionInfoDialog = permissionDialog;
        registerPermissions(activity, DEFAULT_REQUEST_CODE, permissions, permissionInfoEnabled(activity), false, listener);
    }

    public static void registerPermissions(Activity activity, String[] permissions, boolean isEnablePermissionInfo, boolean requestOnce,
                                           OnRegisterPermissionListener listener) {
        registerPermissions(activity, DEFAULT_REQUEST_CODE, permissions, isEnablePermissionInfo, requestOnce, listener);
    }

    public static void registerPermissions(Activity activity, String[] permissions,
                                           boolean isRequestedOnce, OnRegisterPermissionListener listener) {
        // This overload always enables the explanation dialog, whatever the manifest says.
        registerPermissions(activity, DEFAULT_REQUEST_CODE, permissions, true, isRequestedOnce, listener);
    }

    private static void registerPermissions(Activity activity, int requestCode, String[] permissions,
                                            boolean enablePermissionInfo, boolean requestOnce, OnRegisterPermissionListener listener) {
        // An empty or null list finishes at once with no denied permissions and adds nothing to
        // the queue.
        if (permissions == null || permissions.length == 0) {
            if (listener != null) {
                listener.onRegisterPermissionsComplete();
            }
            return;
        }

        addRequest(activity, requestCode, permissions, enablePermissionInfo, requestOnce, listener);

        // If no request is in progress, this one starts now; otherwise it waits until the current
        // request calls consumeRequest again.
        if (!mRequestConsuming) {
            consumeRequest();
        }
    }

    private static synchronized void addRequest(Activity activity, int requestCode, String[] permissions, boolean enablePermissionInfo, boolean requestOnce,
                                                OnRegisterPermissionListener listener) {
        final PermissionRequest request = new PermissionRequest(activity, requestCode, enablePermissionInfo, requestOnce, listener);

        // SDK_INT > P means API 29 and above. A request holding only WRITE_EXTERNAL_STORAGE then
        // gets an empty queue and completes at once with nothing denied.
        final boolean isOverPie = Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
        for (String per : permissions) {
            if (isOverPie) {
                // Android 9 以上不再申请 WRITE_EXTERNAL_STORAGE 权限
                if (!Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(per)) {
                    request.permissionsQueue.offer(per);
                }
            } else {
                request.permissionsQueue.offer(per);
            }
        }
        mRequestsQueue.offer(request);
    }

    private static void consumeRequest() {
        mRequestConsuming = true;
        // peek rather than poll: the request stays at the head until all its permissions are
        // settled and is removed only in consumePermission.
        PermissionRequest request = mRequestsQueue.peek();
        if (request != null) {
            consumePermission(request);
        } else {
            mRequestConsuming = false;
        }
    }

    private static void consumePermission(PermissionRequest request) {
        // The permission stays in the queue until its outcome arrives. Each outcome polls it and
        // moves on, so every permission is asked at most once per request.
        String per = request.permissionsQueue.peek();
        if (per != null) {
            requestPermission(request.activity, per, request.requestCode, request.enablePermissionInfo, request.requestOnce, new Callback() {
                @Override
                public void onGranted() {
                    //权限已授权
                    request.permissionsQueue.poll();
                    consumePermission(request);
                }

                @Override
                public void onDenied(String permission) {
                    //权限未授权
                    request.deniedSet.add(permission);
                    // Recorded in this request's set, for its listener, and in the process-wide
                    // set, for later requestOnce calls.
                    PermissionUtils.mDeniedPermissions.add(permission);
                    request.permissionsQueue.poll();
                    consumePermission(request);
                }
            });
        } else {
            if (request.listener != null) {
                // The denied permissions come from a HashSet, so their order in the array is not
                // defined.
                request.listener.onRegisterPermissionsComplete(getPermissionsArray(request.deniedSet));
            }
            // Removes the finished request and starts the next one. When the queue is empty,
            // consumeRequest clears mRequestConsuming.
            mRequestsQueue.poll();
            consumeRequest();
        }
    }

    private static void requestPermission(Activity activity, String permission, int requestCode,
                                          boolean enablePermissionInfo, boolean requestOnce, Callback callback) {

        // 只申请一次时，之前被拒绝的权限直接视为拒绝
        if (requestOnce && mDeniedPermissions.contains(permission)) {
            callback.onDenied(permission);
            return;
        }

        // Below Android 6 this is always true, so the branches below are reached only on Android 6
        // and later.
        if (permissionGranted(activity, permission)) {
            callback.onGranted();
            return;
        }

        CharSequence permissionInfo = getPermissionInfoText(activity, permission);

        // A dialog appears only when it is enabled and there is text for it. Without a custom
        // dialog, only the two storage permissions have text.
        if (enablePermissionInfo && !TextUtils.isEmpty(permissionInfo)) {
            showPermissionInfoDialog(activity, permission, permissionInfo, requestCode, callback);
        } else {

            if (isOverMarshmallow()) {
                // Stored before the prompt, because the answer arrives later through
                // onRequestPermissionsResult.
                mCallback = callback;
                mRequestedPermission = permission;
                activity.requestPermissions(new String[]{permission}, requestCode);
            } else {
                callback.onGranted();
            }
        }
    }

    public static CharSequence getPermissionInfoText(Context context, String permission) {

        // 优先使用游戏自己提供的文本
        if (mPermissionInfoDialog != null) {
            // Text from the custom dialog wins whenever it is non-empty.
            CharSequence instruction = mPermissionInfoDialog.getPermissionInstruction(permission);
            if (!TextUtils.isEmpty(instruction)) {
                return instruction;
            }
        }

        //应用名称
        String appName = PermissionUtilities.getAppName(context);
        // The app name gets a trailing space before it is passed to the resource string. Example:
        // "Foo" becomes "Foo "; with no name, an empty string is passed.
        if (TextUtils.isEmpty(appName)) {
            appName = "";
        } else {
            appName += " ";
        }
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
            return PermissionResource.getInstance(context)
                    .getString("lcm_permission_info_read_external_storage", appName);

        } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return PermissionResource.getInstance(context)
                    .getString("lcm_permission_info_write_external_storage", appName);
        }

        // Any other permission has no built-in text, so no explanation dialog is shown for it.
        return null;
    }

    private static void showPermissionInfoDialog(final Activity activity, final String permission, final CharSequence permissionInfo,
                                                 final int requestCode, final Callback callback) {

        if (activity == null) {
            // With no activity there is nothing to show or ask from, so the permission counts as
            // denied.
            callback.onDenied(permission);
            return;
        }

        LCMPermissionInstructionDialog dialog = getPermissionInfoDialog(activity);
        // Not cancelable, so only the two buttons close the dialog, and each of them gives the
        // callback exactly one answer.
        dialog.setCancelable(false);
        dialog.setContentText(permissionInfo);
        dialog.setOnItemClickListener(new LCMPermissionInstructionDialog.OnItemClickListener() {
            @Override
            public void onCancelClicked(DialogInterface dialog) {
                dialog.dismiss();
                callback.onDenied(permission);
            }

            @Override
            public void onOkClicked(DialogInterface dialog) {
                dialog.dismiss();
                if (isOverMarshmallow()) {
                    mCallback = callback;
                    mRequestedPermission = permission;
                    activity.requestPermissions(new String[]{permission}, requestCode);
                } else {
                    callback.onGranted();
                }
            }
        });
        dialog.show();
    }

    private static boolean permissionGranted(Context context, String permission) {
        // Below Android 6 every permission counts as granted.
        return (!isOverMarshmallow()) || (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == DEFAULT_REQUEST_CODE) {
            List<String> deniedList = new ArrayList<>();
            // An empty result array is taken as a denial of the permission that was last asked
            // for.
            if (grantResults.length == 0 && mRequestedPermission != null) {
                deniedList.add(mRequestedPermission);
            }
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedList.add(permissions[i]);
                }
            }
            // Each prompt here asks for a single permission, so the first denied entry is that
            // permission.
            if (deniedList.size() > 0) {
                if (mCallback != null) {
                    mCallback.onDenied(deniedList.get(0));
                }
            } else {
                if (mCallback != null) {
                    mCallback.onGranted();
                }
            }
        }
    }

    public static void onActivityResult(Object object, int requestCode, int resultCode, Intent data) {

    }

    /**
     * For each permission, exactly one of these must be called, or the chain and every request
     * queued behind it stop.
     */
    private interface Callback {
        void onGranted();

        void onDenied(String permission);
    }

    public interface OnRegisterPermissionListener {
        /**
         * Called once per request; the array is empty when nothing was denied.
         */
        void onRegisterPermissionsComplete(String... deniedPermissions);

    }

    private static class PermissionRequest {

        Activity activity;
        int requestCode;
        boolean enablePermissionInfo;
        boolean requestOnce;
        Set<String> deniedSet;
        OnRegisterPermissionListener listener;
        ConcurrentLinkedQueue<String> permissionsQueue;

        PermissionRequest(Activity activity, int requestCode, boolean enablePermissionInfo, boolean requestOnce,
                          OnRegisterPermissionListener listener) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.enablePermissionInfo = enablePermissionInfo;
            this.requestOnce = requestOnce;
            deniedSet = new HashSet<>();
            this.listener = listener;
            permissionsQueue = new ConcurrentLinkedQueue<>();
        }
    }

    public static void setPermissionInfoDialog(LCMPermissionInstructionDialog dialog) {
        mPermissionInfoDialog = dialog;
    }

    /**
     * Reuses the shared dialog when it already belongs to this activity and rebuilds it for a
     * different activity. The rebuilt dialog is returned but not stored, so the shared one keeps
     * its old owner. Without a shared dialog, a default one is created.
     */
    public static LCMPermissionInstructionDialog getPermissionInfoDialog(Activity activity) {
        LCMPermissionInstructionDialog dialog;
        if (mPermissionInfoDialog == null) {
            dialog = PermissionDefaultDialog.createDefault(activity);
        } else {
            // 其它地方已经设置了dialog，检查Activity是否变化
            if (!activity.equals(mPermissionInfoDialog.getOwnerActivity())) {
                // Activity变化了，重新生成新dialog
                dialog = mPermissionInfoDialog.recreate(activity);
            } else {
                dialog = mPermissionInfoDialog;
            }
        }

        return dialog;
    }

    public static boolean checkPermission(Context context, String permission) {
        return permissionGranted(context, permission);
    }

    private static boolean permissionInfoEnabled(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The meta-data key defaults to true, and any lookup failure also returns true, so the
            // explanation dialog is on unless the manifest turns it off.
            return appInfo.metaData.getBoolean("enable_sdk_permission_info_dialog", true);
        } catch (Exception e) {
            return true;
        }
    }

    private static String[] getPermissionsArray(Set<String> permissions) {
        if (permissions.isEmpty()) {
            return new String[]{};
        } else {
            return permissions.toArray(new String[]{});
        }
    }

    /**
     * Runtime permissions exist from API 23 (Android 6) on.
     */
    private static boolean isOverMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
