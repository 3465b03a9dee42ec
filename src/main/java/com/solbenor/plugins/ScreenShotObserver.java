/*
 * Wraps the SDK's ScreenShotListenManager: the constructor builds the manager from the given
 * context, and the listener, start and stop calls are forwarded to it unchanged.
 */
package com.solbenor.plugins;

import android.app.Activity;
import android.content.Context;

import com.sydelix.lcm.store.dena.screenshot.ScreenShotListenManager;

/**
 * 监听媒体库中新增的截屏图片，回调其路径；规则与 SDK 的 ScreenShotListenManager 相同，由它完成。
 */
public class ScreenShotObserver {

    public interface ScreenShotCallback {
        void onScreenShot(String pathName);
    }

    private final ScreenShotListenManager manager;

    private ScreenShotObserver(Context context) {
        // The context is cast to Activity, so any other kind of Context throws ClassCastException
        // here.
        manager = ScreenShotListenManager.newInstance((Activity) context);
    }

    public static ScreenShotObserver newInstance(Context context) {
        return new ScreenShotObserver(context);
    }

    public void setListener(final ScreenShotCallback listener) {
        // A null callback clears the manager's listener; otherwise onScreenShot is adapted as a
        // method reference.
        manager.setListener(listener == null ? null : listener::onScreenShot);
    }

    public void startListen() {
        manager.startListen();
    }

    public void stopListen() {
        manager.stopListen();
    }
}
