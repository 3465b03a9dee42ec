/*
 * Base for game tests. It sets robolectric.bindRealServices for the whole test class and restores
 * the earlier value afterwards, exposes sent Unity messages through the unity rule, and builds
 * GameActivity through its full setup.
 */
package com.solbenor.plugins;

import android.content.Intent;

import com.solbenor.plugins.ui.GameActivity;
import com.sydelix.lcm.BackendTestCase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.robolectric.Robolectric;

/**
 * The game's activity started as Android starts it (its own screen-record service bound for
 * real), with the Unity messages it sends.
 */
public abstract class GameTestCase extends BackendTestCase {

    @Rule
    public UnityMessages unity = new UnityMessages();

    private static String bindRealServices;

    @BeforeClass
    public static void androidBindsTheAppsServices() {
        // setProperty returns the earlier value, which is kept so that restoreServiceBinding can
        // put it back.
        bindRealServices = System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void restoreServiceBinding() {
        // null means the property was unset before, so it is cleared rather than set.
        if (bindRealServices == null) {
            System.clearProperty("robolectric.bindRealServices");
        } else {
            System.setProperty("robolectric.bindRealServices", bindRealServices);
        }
    }

    protected static GameActivity startGame() {
        // An empty Intent starts the game as a plain launch with no link.
        return startGame(new Intent());
    }

    protected static GameActivity startGame(Intent intent) {
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }
}
