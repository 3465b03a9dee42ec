/*
 * Hosts the Unity player as the content view and passes lifecycle, input, memory, configuration
 * and activity-result events on to it and, in most callbacks, to LCMSDK. On creation it stores
 * itself in a static field that the static helpers read. It then shows a loading overlay chosen by
 * region and language on top of the player, and binds the screen recording service. The overlay
 * stays until RemoveLoadingLogo runs a chain of PermissionUtils2 checks, where each step starts
 * only from the previous step's completion callback. Other public methods start and stop
 * recording, bridge billing and bundle queries, and send results back to Unity through
 * UnitySendMessage.
 */
package com.solbenor.plugins.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.unity.LCMUnityProxy;
import com.galdavan.ScreenRecordService;
import com.galdavan.config.ScreenConfig;
import com.galdavan.ScreenRecordManager;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;
import com.solbenor.plugins.GooglePgsHelper;
import com.solbenor.plugins.PermissionUtils2;
import com.solbenor.plugins.PlatformTool;
import com.solbenor.unity_android_plugin.R;

import java.util.List;

public class GameActivity extends Activity implements IUnityPlayerLifecycleEvents {
    /**
     * Bundle type codes; getSkuType maps these to the billing SKU type strings.
     */
    public static final int BUNDLE_TYPE_INAPP = 0;
    public static final int BUNDLE_TYPE_SUBS = 1;
    static String pendingText = "";
    /**
     * Only set when the fallback loading layout is inflated, so setLoadingTxt changes nothing for
     * the Global, Taiwan or Korean overlays.
     */
    TextView loadingText;
    static String deviceId = "";
    static String androidId = "";
    static String pendingDetail = "";
    protected UnityPlayer unityPlayer;
    View loadingView;
    static boolean screenRecordEnabled = false;
    static boolean billingReady = false;
    static int loadingStep = 0;
    static int loadingRetryCount = 0;
    /**
     * The most recently created GameActivity; getAndroidId, getDeviceIdStr and setLoadingTxt read
     * it, so they depend on onCreate having already run.
     */
    private static Activity currentActivity;
    private ServiceConnection recordServiceConnection;
    /**
     * Request code passed to ScreenRecordManager.startRecord and matched again in
     * handleScreenRecordResult.
     */
    private int screenRecordRequestCode = 1;

    /**
     * Called for every activity result and ignores codes other than screenRecordRequestCode.
     * Success hands the projection result to ScreenRecordManager; any other result code tells
     * Unity that recording stopped, with argument "1".
     */
    private void handleScreenRecordResult(int screenRecordRequestCode, int resultCode, Intent data) {
        if (screenRecordRequestCode == this.screenRecordRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    ScreenRecordManager.setProjectionResult(resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.i("Unity", "放弃录屏！！");
                UnityPlayer.UnitySendMessage("GameActivity", "OnScreenRecordStop", "1");
            }
        }
    }

    public static Activity activity() {
        return currentActivity;
    }

    /**
     * Picks the overlay layout from the packRegion meta-data, then adds it as a child of
     * unityPlayer, so the player must already exist. For Global, the language index chooses the
     * layout; for example 3 gives the Thai layout, while 1, 4, 5, -1 or any unlisted value give
     * the default global layout.
     */
    private void showLoadingView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        String pack_region = PlatformTool.getInstance().GetMetaData("packRegion", this);
        int layoutId;
        if (pack_region.equals("Global")) {
            int lang = PlatformTool.getInstance().GetLang();
            if (lang != -1) {
                switch (lang) {
                    case 0:
                        layoutId = R.layout.start_loading_global_chinese;
                        break;
                    case 1:
                    case 4:
                    case 5:
                    default:
                        layoutId = R.layout.start_loading_global_default;
                        break;
                    case 2:
                        layoutId = R.layout.start_loading_global_english;
                        break;
                    case 3:
                        layoutId = R.layout.start_loading_global_thai;
                        break;
                    case 6:
                        layoutId = R.layout.start_loading_global_french;
                        break;
                    case 7:
                        layoutId = R.layout.start_loading_global_spanish;
                        break;
                    case 8:
                        layoutId = R.layout.start_loading_global_portugal;
                        break;
                    case 9:
                        layoutId = R.layout.start_loading_global_indonesian;
                        break;
                }
            } else {
                layoutId = R.layout.start_loading_global_default;
            }

            loadingView = inflater.inflate(layoutId, null);
        } else if (pack_region.equals("Taiwan")) {
            layoutId = R.layout.start_loading_tw;
            loadingView = inflater.inflate(layoutId, null);
        } else if (pack_region.equals("Korean")) {
            layoutId = R.layout.start_loading_korea;
            loadingView = inflater.inflate(layoutId, null);
        } else {
            loadingView = inflater.inflate(R.layout.start_loading, null);
            this.loadingText = (TextView) this.loadingView.findViewById(R.id.tv_start_loading);
        }

        // Adding the overlay to the player view places it above the game surface until
        // removeLoadingView takes it off.
        this.unityPlayer.addView(this.loadingView);
    }

    /**
     * Clearing the reference makes repeated calls harmless: after the first removal, later calls
     * do nothing.
     */
    private void removeLoadingView() {
        if (this.loadingView != null && this.unityPlayer != null) {
            this.unityPlayer.removeView(this.loadingView);
            this.loadingView = null;
        }
    }

    /**
     * If the client is not ready, it starts a real connection. If it is already ready, it calls
     * the listener at once with a built OK result, so callers handle both cases in one callback. A
     * null client does nothing, and a null listener on a ready client also does nothing.
     */
    public static void connectToBillingService(BillingClient pamBillingClient, BillingClientStateListener pamBillingClientStateListener) {
        if (pamBillingClient != null) {
            if (!pamBillingClient.isReady()) {
                pamBillingClient.startConnection(pamBillingClientStateListener);
            } else {
                if (pamBillingClientStateListener != null) {
                    BillingResult billingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).setDebugMessage("").build();
                    pamBillingClientStateListener.onBillingSetupFinished(billingResult);
                }
            }

        }
    }

    private void startScreenRecordService() {
        // Configures ScreenConfig with the current activity before the service is bound.
        ScreenConfig.init(currentActivity);
        this.recordServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                ScreenRecordService.LocalBinder binder = (ScreenRecordService.LocalBinder) service;
                // ScreenRecordManager has no service until this callback runs, because binding is
                // asynchronous.
                ScreenRecordManager.setService(binder.getService());
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(this, ScreenRecordService.class);
        // Flag 1 is Context.BIND_AUTO_CREATE, so binding also creates the service if it is not
        // running.
        this.bindService(intent, this.recordServiceConnection, 1);
    }

    /**
     * Reads "android_id" through Settings.System on the first call and caches it, so later calls
     * return the stored value without touching currentActivity.
     */
    public static String getAndroidId() {
        if (androidId == null || androidId.equals("")) {
            androidId = Settings.System.getString(currentActivity.getContentResolver(), "android_id");
        }

        return androidId;
    }

    /**
     * Passes the bundle list and error to the caller's callback first. It then asks LCMSDK for the
     * payment currency code and recovers purchases for the same list. Nothing runs, not even the
     * caller's callback, when context or callback is null.
     */
    public static void getAsList(final Activity context, final VCBundle.VCBundleCallback callback) {
        VCBundle.getAsList(context, new VCBundle.VCBundleCallback() {
            public void onComplete(List<VCBundle> vcList, LCMError error) {
                if (context != null && callback != null) {
                    Log.i("GameActivity", "getAsList callBack....");
                    callback.onComplete(vcList, error);
                    LCMSDK.queryPaymentCurrencyCode(context, new LCMSDK.OnQueryCurrencyCode() {
                        public void onFailure(String message) {
                            Log.e("GameActivity", message);
                        }

                        public void onSuccess(String s) {
                            Log.i("GameActivity", "currencyCode:" + s);
                            // Only a non-empty currency code is forwarded to Unity; failures are
                            // just logged.
                            if (s != null && !s.isEmpty()) {
                                UnityPlayer.UnitySendMessage("PlatformTool", "getCycode_callback", s);
                            }
                        }
                    });

                    // Errors thrown while recovering are caught so they cannot escape the bundle
                    // callback after the caller has already been notified.
                    try {
                        LCMSDK.recover(context, vcList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Same caching as getAndroidId but through Settings.Secure and the application context, kept
     * in its own field.
     */
    public static String getDeviceIdStr() {
        if (deviceId == null || deviceId.equals("")) {
            deviceId = Settings.Secure.getString(currentActivity.getApplicationContext().getContentResolver(), "android_id");
        }

        return deviceId;
    }

    public static String getSkuType(int type) {
        // Only BUNDLE_TYPE_SUBS gives "subs"; 0 or any other value, such as 7, gives "inapp".
        return BUNDLE_TYPE_SUBS == type ? "subs" : "inapp";
    }

    public void RemoveLoadingLogo(String ss) {
        // The first permission step; the loading overlay is removed only after the whole chain in
        // RemoveLoadingLogoAndCheckPermission has completed.
        PermissionUtils2.checkBeforeStart(currentActivity, new PermissionUtils2.StepCallback() {
            public void onComplete() {
                GameActivity.this.RemoveLoadingLogoAndCheckPermission();
            }
        });
    }

    public void RemoveLoadingLogoAndCheckPermission() {
        // Runs on the UI thread because the chain ends by removing a view.
        runOnUiThread(new Runnable() {
            public void run() {
                PermissionUtils2.checkCommonPermissions(new PermissionUtils2.StepCallback() {
                    public void onComplete() {
                        // Global and Taiwan packs skip the region and store checks and remove the
                        // overlay right after the common permissions.
                        if (GameActivity.this.isMuteAudioByArea()) {
                            Log.i("Unity", "storeType : " + LCMUnityProxy.getStoreType());
                            Log.d("GameActivity", "Remove loading view");
                            GameActivity.this.removeLoadingView();
                            UnityPlayer.UnitySendMessage("PlatformTool", "ReplaySplashAni", "");
                        } else {
                            PermissionUtils2.checkRegionPermissions(new PermissionUtils2.StepCallback() {
                                public void onComplete() {
                                    String storeType = LCMUnityProxy.getStoreType();
                                    Log.i("Unity", "storeType : " + storeType);
                                    // Only the "LCM_A_TW" store type adds the two store permission
                                    // steps before the overlay is removed; every other store type
                                    // removes it immediately.
                                    if (storeType.equals("LCM_A_TW")) {
                                        PermissionUtils2.checkStorePermissions(new PermissionUtils2.StepCallback() {
                                            public void onComplete() {
                                                PermissionUtils2.checkStoreExtraPermissions(new PermissionUtils2.StepCallback() {
                                                    public void onComplete() {
                                                        Log.d("GameActivity", "Remove loading view");
                                                        GameActivity.this.removeLoadingView();
                                                        UnityPlayer.UnitySendMessage("PlatformTool", "ReplaySplashAni", "");
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        Log.d("GameActivity", "Remove loading view");
                                        GameActivity.this.removeLoadingView();
                                        UnityPlayer.UnitySendMessage("PlatformTool", "ReplaySplashAni", "");
                                    }

                                }
                            });
                        }

                    }
                });

            }
        });
    }

    public void StartRecord() {
        System.out.println("调用成功~~~~~  StartRecord");
        // The user's answer to the capture request comes back through onActivityResult with
        // screenRecordRequestCode.
        ScreenRecordManager.startRecord(this, this.screenRecordRequestCode);
    }

    public void StopRecord() {
        System.out.println("调用成功~~~~~  StopRecord");
        ScreenRecordManager.stopRecord(this);
    }

    /**
     * Returns its argument unchanged; onCreate passes the "unity" extra through it, so a subclass
     * can rewrite that extra before the player starts.
     */
    protected String getIntentArgument(String arg) {
        return arg;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events go straight to the player. Other key events take the normal
        // path, which reaches onKeyDown and onKeyUp, and those also inject into the player.
        return event.getAction() == KeyEvent.ACTION_MULTIPLE ? this.unityPlayer.injectEvent(event) : super.dispatchKeyEvent(event);
    }

    public boolean isMuteAudioByArea() {
        String pack_region = PlatformTool.getInstance().GetMetaData("packRegion", this);
        // True only for the Global and Taiwan packs, which decides the shorter permission path in
        // RemoveLoadingLogoAndCheckPermission.
        return pack_region.equals("Global") || pack_region.equals("Taiwan");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PermissionUtils2 sees every result before the dispatch below.
        PermissionUtils2.onActivityResult(requestCode, resultCode, data);
        Log.i("GameActivity", "xxxxxxxxxxxxxxx  onActivityResult  requestCode = " + requestCode + "   xxx  resultCode = " + resultCode);
        // Exactly one of these three branches handles each result. A PGS result code other than
        // 10001 therefore falls through to LCMSDK.
        if (requestCode == GooglePgsHelper.RC_SIGN_IN) {
            Log.i("GameActivity", "--------------------------------------onActivityResult  requestCode == 9900");
            GooglePgsHelper.handleSignInResult(this, data);
            Log.i("GameActivity", "--------------------------------------onActivityResult  GooglePGSSignInSuccess");
        } else if (requestCode == GooglePgsHelper.RC_ACHIEVEMENT_UI && resultCode == 10001) {
            Log.i("GameActivity", "--------------------------------------onActivityResult  GooglePGSSignOut");
            GooglePgsHelper.signOut(this);
        } else {
            LCMSDK.onActivityResult(this, requestCode, resultCode, data);
        }

        // Called for every result, whichever branch ran; the handler checks the request code
        // itself.
        this.handleScreenRecordResult(requestCode, resultCode, data);
    }

    public void onConfigurationChanged(Configuration config) {
        Log.d("VivoUtility", "GameActivity-->onConfigurationChanged");
        super.onConfigurationChanged(config);
        LCMSDK.onConfigurationChanged(this, config);
        this.unityPlayer.configurationChanged(config);
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so that static helpers and the permission code can reach this
        // activity during setup.
        currentActivity = this;
        PermissionUtils2.init(this);
        PlatformTool.getInstance().CheckDownloadObb();
        super.onCreate(savedInstanceState);
        String unityArg = this.getIntentArgument(this.getIntent().getStringExtra("unity"));
        // Writes the possibly rewritten argument back so the player reads it from the intent.
        this.getIntent().putExtra("unity", unityArg);
        // The player is created and set as the content view before showLoadingView, which adds the
        // overlay to it.
        this.unityPlayer = new UnityPlayer(this, this);
        this.setContentView(this.unityPlayer);
        this.unityPlayer.requestFocus();
        Runnable run = new Runnable() {
            public void run() {
                Log.d("GameActivity", "onCreate From Android");
                PlatformTool.getInstance().SetWindowLayoutParams(GameActivity.currentActivity);
                GameActivity.this.showLoadingView();
                PlatformTool.getInstance().SetAndroidCountry();
                GameActivity.this.startScreenRecordService();
            }
        };
        // Called directly, so these steps run on the current thread before onCreate returns.
        run.run();
    }

    protected void onDestroy() {
        Log.d("GameActivity", "onDestroy Form Android");
        LCMSDK.onDestroy(this);
        this.unityPlayer.destroy();
        super.onDestroy();
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return this.unityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return this.unityPlayer.injectEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return this.unityPlayer.injectEvent(event);
    }

    public void onLowMemory() {
        super.onLowMemory();
        this.unityPlayer.lowMemory();
    }

    protected void onNewIntent(Intent intent) {
        this.setIntent(intent);
        LCMSDK.onNewIntent(this, intent);
        this.unityPlayer.newIntent(intent);
    }

    protected void onPause() {
        super.onPause();
        this.unityPlayer.pause();
        Log.i("Unity", "onPause .....");
        LCMSDK.onPause(this);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // LCMSDK is notified before the framework and PermissionUtils2 last; the permission
        // chain's callbacks resume from here.
        LCMSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils2.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onRestart() {
        LCMSDK.onRestart(this);
        super.onRestart();
    }

    protected void onResume() {
        super.onResume();
        this.unityPlayer.resume();
        LCMSDK.onResume(this);
        Log.i("Unity", "OnResume .....");
        // Called on every resume, so data from a URL that launched or reopened the activity is
        // processed each time it returns to the front.
        PlatformTool.getInstance().SetFromURLData();
    }

    protected void onStart() {
        super.onStart();
        // Sends focus changes to the player on start and stop as well as through the usual window
        // focus callback.
        this.onWindowFocusChanged(true);
    }

    protected void onStop() {
        this.onWindowFocusChanged(false);
        LCMSDK.onStop(this);
        super.onStop();
    }

    public boolean onTouchEvent(MotionEvent touchEvent) {
        return this.unityPlayer.injectEvent(touchEvent);
    }

    public void onTrimMemory(int i) {
        super.onTrimMemory(i);
        // 15 is ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL; other trim levels are passed
        // only to the superclass.
        if (i == 15) {
            this.unityPlayer.lowMemory();
        }
    }

    public void onUnityPlayerQuitted() {
        // Ends the whole process when the Unity player quits.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void onUnityPlayerUnloaded() {
        // Unloading the player sends the task to the background but keeps the activity alive.
        this.moveTaskToBack(true);
    }

    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        this.unityPlayer.windowFocusChanged(focus);
    }

    /**
     * Returns quietly before onCreate has set currentActivity. The text update runs on the UI
     * thread and is dropped unless the fallback layout supplied loadingText.
     */
    public void setLoadingTxt(final String text) {
        Activity ac = activity();
        if (ac == null) {
            return;
        }

        activity().runOnUiThread(new Runnable() {
            public void run() {
                if (GameActivity.this.loadingText != null) {
                    GameActivity.this.loadingText.setText(text);
                }
            }
        });
    }
}
