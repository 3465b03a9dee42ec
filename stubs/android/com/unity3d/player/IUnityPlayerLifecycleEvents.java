// Stand-in for Unity's IUnityPlayerLifecycleEvents: the host activity's hooks for the Unity
// player being unloaded or quitting.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
