/*
 * Maps each ad type key to the fully qualified name of its provider class. The three entries are
 * put in the constructor, so every new instance holds them.
 */
package com.sydelix.lcm.advertisementprovider;

import java.util.HashMap;

/**
 * Ad type (AdvertisementProvider.AdType) → provider class.
 */
public class AdvertisementProviderClassMap extends HashMap<String, String> {

    public AdvertisementProviderClassMap() {
        put(AdvertisementProvider.AdType.APPSFLYER, "com.sydelix.lcm.advertisementprovider.appsflyer.AppsFlyerAdProvider");
        put(AdvertisementProvider.AdType.FACEBOOK, "com.sydelix.lcm.advertisementprovider.facebook.FacebookAdProvider");
        put(AdvertisementProvider.AdType.FIREBASE, "com.sydelix.lcm.advertisementprovider.firebase.FirebaseAnalyticsProvider");
    }
}
