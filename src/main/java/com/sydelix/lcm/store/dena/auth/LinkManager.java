/*
 * Holds one account-linking provider, loaded by reflection from the class named in LinkType, and
 * uses it to fetch a linking token, post that token to the link API and forward achievement calls.
 * A single shared instance is built from the first Activity passed to getInstance; the constructor
 * loads the provider, initialises it and asks whether it can link. A successful getLinkingToken
 * caches the token for getCredential and link, and mLinked tracks whether that token has been
 * linked. Every provider call is skipped when loading failed.
 */
package com.sydelix.lcm.store.dena.auth;

import android.app.Activity;

import com.sydelix.lcm.base.interfaces.AchievementInterface;
import com.sydelix.lcm.base.store.interfaces.LinkProvider;
import com.sydelix.lcm.base.store.utils.AuthApi;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LinkManager implements AchievementInterface {

    /**
     * Each constant pairs the login-method name written into the credential JSON with the provider
     * class name loaded by getProvider; supported starts false, and linkable() stays false until
     * it is set.
     */
    public enum LinkType {
        PGS("pgs", "com.sydelix.lcm.store.dena.auth.link.pgs.PGSLinkProvider");

        final String typeName;
        final String className;
        boolean supported;

        LinkType(final String typeName, String className) {
            this.typeName = typeName;
            this.className = className;
            this.supported = false;
        }
    }

    public static final LinkType LINK_TYPE = LinkType.PGS;

    private final LinkProvider mProvider;
    private final String mLinkType;
    /**
     * Fixed at construction: false when no provider loaded, otherwise whatever the provider's
     * linkable(activity) reported then.
     */
    private final boolean mLinkable;
    private String mToken;
    private boolean mLinked;
    private static LinkManager mManager;

    private LinkManager(Activity activity) {
        mProvider = getProvider(activity, LINK_TYPE);
        mLinkType = LINK_TYPE.typeName;
        if (mProvider == null) {
            mLinkable = false;
        } else {
            mProvider.init(activity);
            mLinkable = mProvider.linkable(activity);
        }
    }

    /**
     * The activity is used only on the call that creates the instance; later calls return that
     * same instance whatever activity they pass.
     */
    public static LinkManager getInstance(Activity activity) {
        if (mManager == null) {
            mManager = new LinkManager(activity);
        }
        return mManager;
    }

    public boolean linkable() {
        return LINK_TYPE.supported && mLinkable;
    }

    public boolean hasLinkingToken() {
        return linkable() && mToken != null && !mToken.isEmpty();
    }

    public boolean hasLinked() {
        return mLinked;
    }

    public void setHasLinked(boolean hasLinked) {
        mLinked = hasLinked;
    }

    /**
     * On success the token is cached and mLinked is cleared, so a fresh token counts as unlinked
     * until link() succeeds; failures are passed through unchanged.
     */
    public void getLinkingToken(final LinkProvider.GetLinkingTokenCallback callback) {
        if (mProvider != null) {
            mProvider.getLinkingToken(new LinkProvider.GetLinkingTokenCallback() {
                @Override
                public void onSuccess(String token) {
                    mToken = token;
                    mLinked = false;
                    callback.onSuccess(token);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    callback.onFailure(errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Gives the shape {"loginMethod": "pgs", "credential": {"authCode": token}}, using the token
     * from the last successful getLinkingToken; returns null if building the JSON throws.
     */
    public String getCredential() {
        try {
            JSONObject credential = new JSONObject();
            credential.put("authCode", mToken);
            JSONObject authObject = new JSONObject();
            authObject.put("loginMethod", mLinkType);
            authObject.put("credential", credential);
            return authObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the cached token plus the app's package name; only a successful response sets mLinked
     * to true.
     */
    public void link(final Activity activity, final LinkProvider.LinkCallback callback) {
        String api = AuthApi.getLinkApi();
        Map<String, Object> bizParams = new HashMap<String, Object>();
        bizParams.put("authCode", mToken);
        bizParams.put("bundleId", activity.getPackageName());
        HttpHelper.obtain().post(api, bizParams, new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject object) {
                LCMLog.d("link success!");
                mLinked = true;
                callback.onSuccess();
            }

            @Override
            public void onFailure(HttpError error) {
                // A 403 that has a network response is reported with code 3, matching the "already
                // linked" log; any other failure, including one with no response, is reported with
                // code 4.
                if (error.hasNetworkResponse() && error.networkCode() == 403) {
                    LCMLog.e("link failed: already linked.");
                    callback.onFailure(3, error.getMessage());
                } else {
                    LCMLog.e("link failed: " + error.getMessage());
                    callback.onFailure(4, error.getMessage());
                }
            }
        });
    }

    /**
     * Each achievement call is forwarded to the provider and does nothing when no provider loaded.
     */
    @Override
    public void showAchievements(final Activity activity, final int requestCode) {
        if (mProvider != null) {
            mProvider.showAchievements(activity, requestCode);
        }
    }

    @Override
    public void unlockAchievement(final Activity activity, final String achievementId) {
        if (mProvider != null) {
            mProvider.unlockAchievement(activity, achievementId);
        }
    }

    @Override
    public void achievementIncrement(final Activity activity, final String achievementId, final int increment) {
        if (mProvider != null) {
            mProvider.achievementIncrement(activity, achievementId, increment);
        }
    }

    /**
     * Needs a public no-argument constructor; any exception (missing class, no such constructor,
     * wrong type) is logged and yields null, which leaves the manager not linkable.
     */
    private LinkProvider getProvider(Activity activity, LinkType type) {
        LinkProvider provider = null;
        try {
            Class<?> clz = activity.getClassLoader().loadClass(type.className);
            Constructor<?> constructor = clz.getConstructor();
            Object instance = constructor.newInstance();
            provider = (LinkProvider) instance;
        } catch (Exception e) {
            LCMLog.e("Get link provider failed: " + e.getMessage());
        }
        return provider;
    }
}
