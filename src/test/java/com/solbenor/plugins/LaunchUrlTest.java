/*
 * Robolectric tests of opening the game from a link. browserOpens asks the package manager which
 * activity handles a browsable VIEW intent, asserts that it is GameActivity and pins the intent to
 * it. The first test cold-starts the game with that intent; the second delivers it to a running
 * game as a new intent between pause and resume. PlatformTool.getInstance() is shared, so @Before
 * clears any link parameters an earlier test left.
 */
package com.solbenor.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.solbenor.plugins.ui.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * A link opened in a browser (VIEW, BROWSABLE, the game's scheme) brings up GameActivity, which
 * tells Unity OnOpenAppFromBrower; the game then reads the link's parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchUrlTest extends GameTestCase {

    private static final String LINK = "g63002013://open?room=42&from=web";
    private final PlatformTool tool = PlatformTool.getInstance();

    @Before
    public void noEarlierLink() {
        tool.ClearUrlParam();
    }

    /** The browser's intent for a link, as Android routes it to the app. */
    private static Intent browserOpens(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager makes the test fail if GameActivity's intent
        // filter stops matching the link.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(GameActivity.class.getName(), target.activityInfo.name);
        // Made explicit with the resolved component, so the intent starts exactly that activity.
        return view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    @Test
    public void linkStartsTheGameWithItsParameters() {
        startGame(browserOpens(LINK));

        assertEquals(List.of("PlatformTool.OnOpenAppFromBrower()"),
                unity.sent().stream().filter(m -> m.contains("OnOpenAppFromBrower")).toList());
        assertTrue(tool.HaveUrlParams());
        assertEquals("42", tool.GetUrlParam("room"));
        assertNull(tool.GetUrlParam("noSuchKey"));

        // ClearUrlParam returns true here, where a link had set parameters.
        assertTrue(tool.ClearUrlParam());
        assertFalse(tool.HaveUrlParams());
        assertEquals("", tool.GetUrlParam("room"));
    }

    @Test
    public void linkWhileRunningArrivesAsTheNewIntentAndOutlivesPlainResumes() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        assertFalse(tool.HaveUrlParams());
        assertFalse(unity.sent().toString().contains("OnOpenAppFromBrower"));

        // The link reaches the running activity as its new intent, and the room value 7 replaces
        // nothing held before.
        game.pause().newIntent(browserOpens("g63002013://open?room=7")).resume();
        assertTrue(unity.has("PlatformTool.OnOpenAppFromBrower()"));
        assertEquals("7", tool.GetUrlParam("room"));

        // A later plain intent with no data leaves the stored parameters as they were.
        game.pause().newIntent(new Intent()).resume();
        assertEquals("7", tool.GetUrlParam("room"));
    }
}
