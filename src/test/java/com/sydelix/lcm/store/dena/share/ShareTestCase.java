package com.sydelix.lcm.store.dena.share;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.galdavan.ScreenRecordService;
import com.solbenor.plugins.UnityMessages;
import com.solbenor.plugins.ui.GameActivity;
import com.sydelix.lcm.base.callback.OnShare;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.sdk.LoginTestCase;
import com.sydelix.lcm.store.StoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import example.MediaStoreProvider;

/**
 * The game running (GameActivity) with the SDK started as the game starts it, in a fresh app
 * process: the store and its share ways, which keep the first activity they saw, start anew. The
 * device has Android's media store and the player allowed storage; which other apps are installed
 * is up to each test. Pictures decode as on a device (native graphics: a missing file decodes to
 * nothing).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ShareTestCase extends LoginTestCase {

    @Rule
    public UnityMessages unity = new UnityMessages();

    protected Application app;
    protected ActivityController<GameActivity> game;
    private String region;

    /** The game's share callback. */
    public static class Shared implements OnShare {
        public boolean ok;
        public int code;
        public String message;

        @Override
        public void onSuccess(JSONObject targetInfo) {
            ok = true;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            code = errorCode;
            message = errorMessage;
        }
    }

    @Before
    public void freshProcess() throws Exception {
        for (Field field : new Field[]{StoreProvider.class.getDeclaredField("mInstance"),
                ShareManager.class.getDeclaredField("instance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // the file provider's directories, which it keeps for the process
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Session.getInstance().setStoreAccessToken(null);
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        region = LCMAppInfoUtils.loadAppInfo(app).get("region");
    }

    @After
    public void endProcess() {
        if (game != null) {
            game.pause().stop().destroy();
        }
        Map<String, String> info = LCMAppInfoUtils.loadAppInfo(app);
        if (region == null) {
            info.remove("region");
        } else {
            info.put("region", region);
        }
    }

    /** A build of that app-info region: the game comes up and starts the SDK. */
    protected void startGame(String appRegion) {
        LCMAppInfoUtils.loadAppInfo(app).put("region", appRegion);
        // Android binds the game's own recording service
        ScreenRecordService service = Robolectric.setupService(ScreenRecordService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordService.class),
                service.onBind(new Intent(app, ScreenRecordService.class)));
        game = Robolectric.buildActivity(GameActivity.class).setup();
        activity = game.get();
        init();
    }

    /** Another app on the device. */
    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Whether the game's scripts got a UnitySendMessage starting so ("object.method(text)"). */
    protected boolean unityGot(String message) {
        return unity.sent().stream().anyMatch(sent -> sent.startsWith(message));
    }

    /** A 120x80 picture file of the game's. */
    protected File picture(String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        File file = new File(activity.getExternalFilesDir(null), name);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }
}
