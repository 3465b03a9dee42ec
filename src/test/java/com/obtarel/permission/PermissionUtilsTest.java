/*
 * Robolectric tests of PermissionUtils on a plain Activity. ask registers READ_EXTERNAL_STORAGE
 * with a callback that appends each completion's array to completed, then checks that the
 * PermissionDefaultDialog is showing. click presses one of the dialog's buttons. systemAnswers
 * plays Android's reply by passing the request the activity recorded to
 * PermissionUtils.onRequestPermissionsResult. In these tests the callback's array is empty when
 * the permission is granted and holds READ when it is refused in the dialog, denied by Android or
 * interrupted.
 */
package com.obtarel.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sydelix.lcm.permission.ui.PermissionDefaultDialog;
import com.sydelix.lcm.permission.utils.PermissionResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Runtime permissions through PermissionUtils with its instruction dialog, PermissionDefaultDialog. */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    private Activity activity;
    private final List<String[]> completed = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so the dialog can show over
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Asks for READ_EXTERNAL_STORAGE; the instruction dialog comes first. */
    private PermissionDefaultDialog ask() {
        PermissionUtils.registerPermissions(activity, new String[]{READ}, completed::add);
        // The dialog is looked up only after the main looper has run pending work.
        shadowOf(Looper.getMainLooper()).idle();
        PermissionDefaultDialog dialog = (PermissionDefaultDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The instruction text must match exactly, so changing its resource wording breaks every
        // test through this helper.
        assertEquals("游戏 需要读取存储空间的权限，用于选择图片和读取游戏资源。", dialog.getContentText().toString());
        return dialog;
    }

    private void click(PermissionDefaultDialog dialog, String id) {
        // Buttons are found by resource name through PermissionResource; both buttons must close
        // the dialog, as checked below.
        dialog.contentView.findViewById(PermissionResource.getInstance(activity).getId(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /** Android's answer to the prompt, handed on as the app's activities do. */
    private void systemAnswers(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ}, request.requestedPermissions);
        if (grant) {
            // Granting on the shadow application comes first, so the later checkPermission sees
            // it; onRequestPermissionsResult only passes the answer on.
            shadowOf(activity.getApplication()).grantPermissions(READ);
        }
        // Reuses the recorded request code so PermissionUtils matches the answer to its pending
        // request.
        PermissionUtils.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void grantedAfterTheInstruction() {
        click(ask(), "permission_dialog_btn_ok");
        systemAnswers(true);
        assertEquals(1, completed.size());
        // Granted means one completion with an empty array.
        assertEquals(0, completed.get(0).length);
        assertTrue(PermissionUtils.checkPermission(activity, READ));
    }

    @Test
    public void refusedInTheInstructionWithoutAskingAndroid() {
        click(ask(), "permission_dialog_btn_cancel");
        // Cancel in the dialog completes with READ refused and never reaches Android's prompt.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(new String[]{READ}, completed.get(0));
    }

    @Test
    public void deniedByAndroid() {
        click(ask(), "permission_dialog_btn_ok");
        systemAnswers(false);
        assertArrayEquals(new String[]{READ}, completed.get(0));
    }

    @Test
    public void interruptedPromptCountsAsDenied() {
        // Empty permission and result arrays are treated as READ denied.
        click(ask(), "permission_dialog_btn_ok");
        // Android hands back empty arrays when its prompt is interrupted
        PermissionUtils.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        assertArrayEquals(new String[]{READ}, completed.get(0));
    }
}
