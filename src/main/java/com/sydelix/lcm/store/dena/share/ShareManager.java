/*
 * Creates one share provider per type name on first use and caches it, loading each class by
 * reflection from a package path built out of the type. share records the calling activity,
 * resolves the provider through getShareProvider and forwards the request. initProvider needs that
 * activity, set by init or by an earlier share call, before it can create any provider. The
 * lifecycle and activity-result methods fan out to every provider created so far, so types never
 * requested receive none of them.
 */
package com.sydelix.lcm.store.dena.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.sydelix.lcm.base.callback.OnShare;
import com.sydelix.lcm.base.interfaces.ShareInterface;
import com.sydelix.lcm.base.store.interfaces.ShareProvider;
import com.sydelix.lcm.base.utils.LCMLog;

import java.util.HashMap;
import java.util.Map;

public class ShareManager {
    private static final String pkgPrefix = "com.sydelix.lcm.store.dena.share.";
    private static final String pkgSuffix = "ShareProvider";
    private static ShareManager instance;
    // share support
    private HashMap<String, ShareProvider> insMap = new HashMap<String, ShareProvider>();
    private Activity mActivity;

    private ShareManager() {
    }

    public static ShareManager getInstance() {
        if (instance == null) {
            synchronized (ShareManager.class) {
                if (instance == null) {
                    instance = new ShareManager();
                }
            }
        }
        return instance;
    }

    public void init(Activity activity) {
        mActivity = activity;
    }

    /**
     * 初始化shareProvider
     *
     * @throws RuntimeException
     */
    private ShareProvider initProvider(String type) throws RuntimeException {
        LCMLog.d("ShareProvider ## initProvider ");
        // Each new provider receives this activity in onCreate, so it must be set before the first
        // lookup of any type.
        if (mActivity == null) {
            throw new RuntimeException("mActivity: Context is null reference");
        }
        LCMLog.d("share ## type:" + type);
        try {
            // For type "Facebook" this gives "facebook.FacebookShareProvider", which resolves to
            // com.sydelix.lcm.store.dena.share.facebook.FacebookShareProvider.
            String propertyName = type.toLowerCase() + "." + camelCaseClassName(type.toLowerCase()) + pkgSuffix;
            String className = pkgPrefix + propertyName;
            LCMLog.d("ShareProvider class name: " + className);
            Class<? extends ShareProvider> providerClass = (Class<? extends ShareProvider>) Class.forName(className);
            // newInstance needs a public no-argument constructor. Any failure, such as a missing
            // class, is logged and returns null without caching anything, so the next lookup for
            // that type attempts the reflection again.
            ShareProvider newProvider = providerClass.newInstance();
            newProvider.onCreate(mActivity);
            insMap.put(type, newProvider);
            return newProvider;
        } catch (Exception e) {
            LCMLog.e("ShareManager ## init: Exception: " + e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取对应的shareProvider
     */
    public ShareProvider getShareProvider(String type) {
        LCMLog.d("ShareProvider: getShareProvider ## type: " + type);
        // Past this check type is non-empty, which camelCaseClassName relies on when it reads the
        // first character.
        if (insMap == null || TextUtils.isEmpty(type)) {
            return null;
        }
        ShareProvider shareProvider = insMap.get(type);
        if (shareProvider == null) {
            shareProvider = initProvider(type);
        }
        return shareProvider;
    }

    /**
     * 调用shareProvider的share方法
     */
    public void share(Activity activity, ShareInterface.ShareObject shareObject, OnShare onShare) {
        // Storing the activity first means any provider created during this call is bound to the
        // current activity.
        mActivity = activity;
        LCMLog.d("ShareProvider: share() ## type: " + shareObject.type);
        ShareProvider shareProvider = getShareProvider(shareObject.type);
        if (shareProvider != null) {
            shareProvider.share(activity, shareObject, onShare);
        }
    }

    /**
     * 转换shareProvider的类名
     */
    private String camelCaseClassName(String str) {
        char[] cs = str.toCharArray();
        // This upper-cases only the first character by subtracting the ASCII case offset, so
        // "facebook" becomes "Facebook" and the rest is left as is.
        if (cs[0] >= 'a') {
            cs[0] -= 32;
        }
        return String.valueOf(cs);
    }

    /**
     * Every cached provider gets the given activity, while the manager's own stored activity is
     * not updated here.
     */
    public void onCreate(Activity mActivity) {
        for (Map.Entry<String, ShareProvider> ent : insMap.entrySet()) {
            ShareProvider value = ent.getValue();
            value.onCreate(mActivity);
        }
    }

    public void onStart() {
        for (Map.Entry<String, ShareProvider> ent : insMap.entrySet()) {
            ShareProvider value = ent.getValue();
            value.onStart();
        }
    }

    public void onRestart() {
        for (Map.Entry<String, ShareProvider> ent : insMap.entrySet()) {
            ShareProvider value = ent.getValue();
            value.onRestart();
        }
    }

    public void onResume() {
        for (Map.Entry<String, ShareProvider> ent : insMap.entrySet()) {
            ShareProvider value = ent.getValue();
            value.onResume();
        }
    }

    public void onPause() {
        for (Map.Entry<String, ShareProvider> ent : insMap.entrySet()) {
            ShareProvider value = ent.getValue();
            value.onPause();
        }
    }

    public void onDestroy() {
        for (Map.Entry<String, ShareProvider> ent : insMap.entrySet()) {
            ShareProvider value = ent.getValue();
            value.onDestroy();
        }
    }

    /**
     * Results are not routed by request code; every cached provider receives each one.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<String, ShareProvider> ent : insMap.entrySet()) {
            ShareProvider value = ent.getValue();
            value.onActivityResult(requestCode, resultCode, data);
        }
    }

}
