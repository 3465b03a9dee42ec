/*
 * Checks the hidden tools screen end to end. With the trigger word on the clipboard,
 * LCMUnityProxy.init must start the LCMTools activity and clear the clipboard. Picking the second
 * environment in its list shows the changed notice and fires the game's logout event. A fresh
 * LCMTools then shows that row checked, and after SDKApplication.clear the app reports the stage
 * environment. restoreEnv writes null to the saved environment and sandbox settings and clears
 * SDKApplication after each test.
 */
package com.sydelix.lcm.sdk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMInitializer;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.LoginTestCase;
import com.sydelix.lcm.sdk.SDKApplication;
import com.sydelix.lcm.sdk.unity.LCMUnityProxy;
import com.sydelix.lcm.sdk.user.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The hidden debug-tools screen: opened when the game starts with the word "lcmsdktools" on the
 * clipboard; an environment picked there is saved for the next start and logs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class LCMToolsTest extends LoginTestCase {

    /**
     * Set by the handler's onLogout; the environment switch is expected to turn it true.
     */
    private boolean loggedOut;

    /**
     * Only onLogout does anything; the other callbacks are required by the interface and left
     * empty.
     */
    private final LCMSDK.EventHandler game = new LCMSDK.EventHandler() {
        @Override
        public void onInitComplete(LCMInitializer initializer) {
        }

        @Override
        public void onLoginComplete(User user, LCMError error) {
        }

        @Override
        public void onUserChanged(User newUser, User oldUser) {
        }

        @Override
        public void onLogout() {
            loggedOut = true;
        }

        @Override
        public void onQuit() {
        }

        @Override
        public void onAnnouncementComplete(LCMError error) {
        }
    };

    @After
    public void restoreEnv() {
        // Runs after each test, even a failed one, so the environment picked here does not carry
        // over to other tests.
        LCMToolsSpUtil sp = new LCMToolsSpUtil(activity);
        sp.setCommonString("CONFIG_ENV", null);
        sp.setCommonString("CONFIG_SANDBOX", null);
        SDKApplication.clear(activity);
    }

    private ListView envList(LCMTools tools) {
        return tools.findViewById(LCMResource.getInstance(tools).getId("lcm_tool_env_listview"));
    }

    private boolean checked(ListView list, int position) {
        // The adapter builds a fresh row view for the position, so its checked state comes from
        // the adapter, not from a row on screen.
        return ((CheckedTextView) list.getAdapter().getView(position, null, list)).isChecked();
    }

    @Test
    public void clipboardWordOpensToolsAndEnvSwitchIsSaved() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "lcmsdktools"));
        LCMUnityProxy.init(activity, game);

        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the assignment inside the
        // lambda keeps it on the poll that finds it.
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(LCMTools.class.getName(), started[0].getComponent().getClassName());
        // The trigger word must be gone afterwards, as either null or an empty string.
        assertTrue(OsUtils.getClipboardText(activity) == null || OsUtils.getClipboardText(activity).isEmpty());

        // The intent that init started is used to build the real activity, since Robolectric does
        // not launch it by itself.
        ActivityController<LCMTools> controller = Robolectric.buildActivity(LCMTools.class, started[0]).setup();
        LCMTools tools = controller.get();
        ListView list = envList(tools);
        assertFalse(checked(list, 1));
        // "prod stage"
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(View.VISIBLE, tools.findViewById(LCMResource.getInstance(tools).getId("lcm_tool_env_changed")).getVisibility());
        assertTrue(loggedOut);
        controller.pause().stop().destroy();

        // saved: the screen shows it and the next start uses it
        ActivityController<LCMTools> again = Robolectric.buildActivity(LCMTools.class, started[0]).setup();
        assertTrue(checked(envList(again.get()), 1));
        again.pause().stop().destroy();
        // With SDKApplication cleared, getEnv must come back as stage, the value a new start would
        // use.
        SDKApplication.clear(activity);
        assertEquals("stage", LCMAppInfoUtils.getEnv(activity));
    }
}
