/*
 * Application subclass that sets up shared-preference access and app info at start-up and keeps
 * process-wide static state: registered social providers keyed by type, and the current user.
 * clear resets the session token, region, sandbox flag, store info, product id, providers and
 * user. setUser keeps the lid value in step with the user.
 */
package com.sydelix.lcm.sdk;

import android.content.Context;
import android.util.Log;

import com.obtarel.BaseApplication;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.sdk.tools.LCMToolsSpUtil;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.socialprovider.SocialProvider;

import java.util.HashMap;
import java.util.Map;

public class SDKApplication extends BaseApplication {

    private static final String TAG = SDKApplication.class.getSimpleName();
    private static LCMToolsSpUtil envSpUtils;
    private static Map<String, SocialProvider> socialProviderMap = new HashMap<>();
    private static User user;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "LCMApplication onCreate");
        envSpUtils = new LCMToolsSpUtil(getApplication());
        LCMAppInfoUtils.loadAppInfo(getApplication());
    }

    /**
     * 注销
     */
    public static void clear(Context context) {
        // Empties the map returned by loadAppInfo when it has entries; a null or empty map needs
        // no work.
        Map<String, String> appInfo = LCMAppInfoUtils.loadAppInfo(context);
        if (appInfo != null && !appInfo.isEmpty()) {
            appInfo.clear();
        }
        Session.getInstance().setLcmAccessToken(null);
        setRegion(null);
        setSandbox(false);
        setStoreInfoMap(null);
        setProductId(null);
        LCMLog.d(TAG, "Clear social provider!");
        socialProviderMap.clear();
        user = null;
    }

    public static Map<String, SocialProvider> getAllSocialProviders() {
        return socialProviderMap;
    }

    /**
     * The first provider registered for a type is kept, and later ones with the same key are
     * ignored until clear empties the map.
     */
    public static void putSocialProvider(String socialType, SocialProvider socialProvider) {
        if (!socialProviderMap.containsKey(socialType)) {
            socialProviderMap.put(socialType, socialProvider);
        }
    }

    public static User getUser_2() {
        return user;
    }

    public static void setUser(User user) {
        SDKApplication.user = user;
        if (user != null) {
            // The numeric id is turned into its decimal string, e.g. 42 becomes "42"; a null user
            // clears lid instead.
            SDKApplication.setLid("" + user.getUserId());
        } else {
            SDKApplication.setLid(null);
        }
    }
}
