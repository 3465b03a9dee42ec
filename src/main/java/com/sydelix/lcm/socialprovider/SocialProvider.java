package com.sydelix.lcm.socialprovider;

import android.app.Activity;
import android.content.Intent;

import com.sydelix.lcm.base.utils.LCMLog;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Fetches the player's account on a social platform (for linking and loading). The platform's
 * plug-in is loaded by name: type "xyz" is com.sydelix.lcm.socialprovider.xyz.XyzSocialProvider,
 * with a public (Activity) constructor,
 * getSocialAccount(Activity, String socialAppId, SocialProvider.OnGetSocialAccount) and, where its
 * sign-in answers through an activity result, onActivityResult(int, int, Intent).
 */
public class SocialProvider {

    private static final String TAG = SocialProvider.class.getSimpleName();
    private static final String CLASS_NAME_PREFIX = "com.sydelix.lcm.socialprovider.";

    private final String socialType;
    private final Object instance;
    private final Method getSocialAccountMethod;

    private SocialProvider(String socialType, Object instance, Method getSocialAccountMethod) {
        this.socialType = socialType;
        this.instance = instance;
        this.getSocialAccountMethod = getSocialAccountMethod;
    }

    /**
     * Returns null when the type is empty or no plug-in for it is in the app.
     */
    public static SocialProvider getInstance(Activity activity, String socialType) {
        if (socialType == null || socialType.isEmpty()) {
            return null;
        }
        String pkg = socialType.toLowerCase(Locale.US);
        String className = CLASS_NAME_PREFIX + pkg + "." + pkg.substring(0, 1).toUpperCase(Locale.US)
                + pkg.substring(1) + "SocialProvider";
        try {
            Class<?> clazz = activity.getClassLoader().loadClass(className);
            Constructor<?> constructor = clazz.getConstructor(Activity.class);
            Method method = clazz.getMethod("getSocialAccount", Activity.class, String.class, OnGetSocialAccount.class);
            return new SocialProvider(socialType, constructor.newInstance(activity), method);
        } catch (Exception e) {
            LCMLog.e(TAG, "SocialProvider not found: " + className + " " + e);
            return null;
        }
    }

    public void getSocialAccount(Activity activity, String socialAppId, OnGetSocialAccount callback) {
        try {
            getSocialAccountMethod.invoke(instance, activity, socialAppId, callback);
        } catch (Exception e) {
            LCMLog.e(TAG, "getSocialAccount failed. type: " + socialType, e);
            callback.onError(-1, "getSocialAccount failed: " + e);
        }
    }

    /**
     * Hands an activity result to the plug-in, when it takes results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            instance.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class)
                    .invoke(instance, requestCode, resultCode, data);
        } catch (NoSuchMethodException e) {
            // the plug-in's sign-in answers without activity results
        } catch (Exception e) {
            LCMLog.e(TAG, "onActivityResult failed. type: " + socialType, e);
        }
    }

    /**
     * onSuccess gets the platform's account JSON, whose "userId" is the social account id.
     */
    public interface OnGetSocialAccount {
        void onSuccess(JSONObject socialJson);

        void onError(int errorCode, String errorMessage);
    }
}
