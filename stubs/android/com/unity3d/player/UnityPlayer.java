// Stand-in for Unity's UnityPlayer: the player view (a FrameLayout) that the host activity
// drives through its lifecycle and input calls, and UnitySendMessage, which prints each message
// for the game's scripts as "unity> object.method(text)" on standard output.
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    private static final String TAG = "Unity";

    private boolean paused = true;
    private boolean destroyed;

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("unity> " + gameObject + "." + methodName + "(" + message + ")");
    }

    /** Input goes to the game while the player runs. */
    public boolean injectEvent(InputEvent event) {
        if (destroyed) {
            return false;
        }
        Log.v(TAG, "input " + event);
        return true;
    }

    public void pause() {
        paused = true;
        Log.i(TAG, "player paused");
    }

    public void resume() {
        if (destroyed) {
            return;
        }
        paused = false;
        Log.i(TAG, "player resumed");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "window focus " + hasFocus + (paused ? " (paused)" : ""));
    }

    public void configurationChanged(Configuration config) {
        Log.i(TAG, "configuration " + config);
    }

    public void newIntent(Intent intent) {
        Log.i(TAG, "new intent " + intent);
    }

    public void lowMemory() {
        Log.w(TAG, "low memory");
    }

    public void destroy() {
        destroyed = true;
        paused = true;
        removeAllViews();
        Log.i(TAG, "player destroyed");
    }
}
