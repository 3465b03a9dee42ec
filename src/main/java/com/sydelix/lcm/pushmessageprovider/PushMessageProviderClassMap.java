package com.sydelix.lcm.pushmessageprovider;

import java.util.HashMap;

/**
 * Push type (meta-data lcm_push_type) → provider class, its callback interface and the names of
 * the callback's methods, as PushMessageProvider looks them up.
 */
public class PushMessageProviderClassMap extends HashMap<String, String> {

    private static final String FCM = "fcm";

    public PushMessageProviderClassMap() {
        put(FCM, "com.sydelix.lcm.pushmessageprovider.fcm.FcmProvider");
        put(FCM + "Callback_PushMessageListener", "com.sydelix.lcm.pushmessageprovider.fcm.FcmProvider$PushMessageListener");
        put(FCM + "PushMessageListenerDeviceTokenRefresh", "onDeviceTokenRefresh");
    }
}
