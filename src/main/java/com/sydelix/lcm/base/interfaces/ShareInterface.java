package com.sydelix.lcm.base.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.sydelix.lcm.base.callback.OnShare;

/**
 * Store share side. Implementations are loaded by name and need a public (Activity, String)
 * constructor.
 */
public interface ShareInterface {
    void share(Activity activity, ShareObject shareObject, OnShare listener);

    void onCreate(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onDestroy(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    /**
     * What to share. type names the provider ("facebook", "wechat", "line", ...); shareType 0 is
     * an image, scene is the target inside the app (WeChat: 0 chat, 1 moments).
     */
    class ShareObject {
        public String type;
        public String title;
        public String description;
        public String webUrl;
        public String imagePath;
        public Uri imageUri;
        public Uri videoUri;
        public int scene;
        public int shareType;
    }
}
