/*
 * Static front that an Android game calls to drive the SDK: it keeps the activity, event handler
 * and login state in static fields that every other method reads. init fetches the store info,
 * builds the store provider and sends the launch session, then reports onInitComplete. The game's
 * continue call leads on through the pre-login announcement, update and agreement checks to login,
 * which swaps the store credential for a session holding the access token and user. While a user
 * is logged in, a main-looper handler sends a session update every five minutes; onPause stops it
 * and onResume restarts it. The lifecycle methods pass each activity event on to the store, the ad
 * and push providers and the open dialogs.
 */
package com.sydelix.lcm.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obtarel.permission.PermissionUtils;
import com.sydelix.lcm.advertisementprovider.AdvertisementProvider;
import com.sydelix.lcm.base.BaseConst;
import com.sydelix.lcm.base.callback.OnConsume;
import com.sydelix.lcm.base.callback.OnGetCredential;
import com.sydelix.lcm.base.callback.OnGetCurrencyCode;
import com.sydelix.lcm.base.callback.OnGetFriends;
import com.sydelix.lcm.base.callback.OnLogoutListener;
import com.sydelix.lcm.base.callback.OnQuitListener;
import com.sydelix.lcm.base.callback.OnRealNameListener;
import com.sydelix.lcm.base.callback.OnShare;
import com.sydelix.lcm.base.callback.OnStoreRecovery;
import com.sydelix.lcm.base.interfaces.AchievementInterface;
import com.sydelix.lcm.base.interfaces.ShareInterface;
import com.sydelix.lcm.base.utils.CsUtils;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LogService;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.base.utils.TrackManager;
import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.pushmessageprovider.PushMessageProvider;
import com.sydelix.lcm.sdk.activation.LCMActivation;
import com.sydelix.lcm.sdk.agreement.LCMAgreementChecker;
import com.sydelix.lcm.sdk.agreement.LCMAgreementWebDialog;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncementTask;
import com.sydelix.lcm.sdk.authorize.LCMAuthorizationTask;
import com.sydelix.lcm.sdk.authorize.LCMSessionTask;
import com.sydelix.lcm.sdk.bank.LCMBankTask;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.push.UploadTokenTask;
import com.sydelix.lcm.sdk.rating.RatingReminder;
import com.sydelix.lcm.sdk.rating.RatingReminderTask;
import com.sydelix.lcm.sdk.rating.RatingReminderWebDialog;
import com.sydelix.lcm.sdk.realname.RealNameAuth;
import com.sydelix.lcm.sdk.realname.RealNameAuthWebDialog;
import com.sydelix.lcm.sdk.tools.LCMTools;
import com.sydelix.lcm.sdk.update.LCMUpdateDialog;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.store.StoreProvider;
import com.sydelix.lcm.store.StoreProviderException;
import com.sydelix.lcm.socialprovider.SocialProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's static front. It runs the init chain (store info, store, session, activation,
 * announcement, update, agreement, login), keeps the login, and passes the game's calls and the
 * activity lifecycle to the parts of the SDK.
 */
public class LCMSDK {

    private static final String TAG = LCMSDK.class.getSimpleName();

    /**
     * 5 * 60 * 1000 = 300000 ms between the updates that sSessionUpdater posts;
     * startSessionUpdates and the updater itself both use this delay.
     */
    private static final long SESSION_UPDATE_INTERVAL_MS = 5 * 60 * 1000L;
    /**
     * Preference key of a string set; each entry is purchase JSON with transactionId and
     * purchaseResult. repayNotifyErrorPurchases resends each entry and removes it only after its
     * repay succeeds.
     */
    private static final String SP_NOTIFY_ERROR_PURCHASES = "lcm_notify_error_purchases";

    /**
     * Ad providers set up at init; purchases are tracked on each of them.
     */
    public static List<String> advTypeList = new ArrayList<>();

    /**
     * Set by init and read by the calls that take no activity (login, setExtra, quit and others).
     * onDestroy clears it only for this same activity, after which those calls find no store.
     */
    private static Activity sActivity;
    /**
     * Receives the init, login, user-change, logout, quit and announcement results; each notify
     * checks it for null, so results that arrive before init are dropped without a call.
     */
    private static EventHandler sEventHandler;
    /**
     * Added as authCode to the capability of every later session once it is non-empty.
     */
    private static String sAuthCode;
    /**
     * The update block of the launch session response, or null when the server sent none;
     * checkUpdate reads it later in the chain.
     */
    private static JSONObject sUpdateInfo;
    /**
     * While true, onResume returns at once, so nothing is resumed and session updates stay
     * stopped.
     */
    private static boolean sBlockResume;
    private static boolean sDebugMode;
    /**
     * Created once in initPush; onDestroy destroys it and sets it to null, so a later launch
     * session can build a new one.
     */
    private static PushMessageProvider sPushProvider;
    /**
     * Latest token from onDeviceTokenRefresh, kept so that afterLogin can upload a token that
     * arrived before login.
     */
    private static String sDeviceToken;
    /**
     * The rating view shown after login; hideRatingReminder dismisses and drops it before a new
     * one is made, at logout and at destroy.
     */
    private static RatingReminder sRatingReminder;
    /**
     * Bound to the main looper, so the session updater runs on the UI thread whatever thread
     * starts it.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself: each run sends an update and posts itself again. The chain runs until
     * removeCallbacks in onPause, onLoggedOut, onDestroy or startSessionUpdates.
     */
    private static final Runnable sSessionUpdater = new Runnable() {
        @Override
        public void run() {
            updateSession(LCMSessionTask.ACTION_UPDATE);
            sHandler.postDelayed(this, SESSION_UPDATE_INTERVAL_MS);
        }
    };

    /**
     * What the SDK tells the game. The game implements it and passes it to init.
     */
    public interface EventHandler {
        /**
         * Init finished. With no error the game calls initializer.continueProcessing() (through
         * LCMUnityProxy.initContinueProcess) to go on to announcement, update, agreement and login.
         */
        void onInitComplete(LCMInitializer initializer);

        /**
         * Gets the user and a null error on success, or a null user and the error. A re-login that
         * changes the user id gets onUserChanged instead of this.
         */
        void onLoginComplete(User user, LCMError error);

        /**
         * The store logged in another account while a user was logged in.
         */
        void onUserChanged(User newUser, User oldUser);

        /**
         * Sent after onLoggedOut has stopped the updates and cleared the token and user.
         */
        void onLogout();

        /**
         * Sent after the store's quit completes, or at once when there is no store or no activity.
         */
        void onQuit();

        /**
         * The announcement from checkAnnouncement was closed (null), or there was none or it
         * failed (the error says which).
         */
        void onAnnouncementComplete(LCMError error);
    }

    /**
     * Store functions reached through additionalFunction; the codes are the store's.
     */
    public enum LCMAdditionalFunction {
        /**
         * The codes skip 2; getCode is the value that store.additionalFunction receives.
         */
        ACCOUNT(0),
        CUSTOMER_SERVICE(1),
        PRIVACY_AGREEMENT(3),
        USER_AGREEMENT(4);

        private final int code;

        LCMAdditionalFunction(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Keys of the app-info map (LCMAppInfoUtils.loadAppInfo).
     */
    public static final class AppInfoKeyEnum {
        /**
         * init fills this key from LCMAppInfoUtils.getStoreType when the server's answer leaves it
         * empty or out.
         */
        public static final String STORETYPE = "storeType";
        public static final String AFFCODE = "affcode";
        public static final String APPVERSION = "appVersion";
        public static final String PRODUCTID = "productId";
    }

    /**
     * queryPaymentCurrencyCode calls one of these per request; onFailure also covers a missing
     * store and an empty bundle list.
     */
    public interface OnQueryCurrencyCode {
        void onSuccess(String currencyCode);

        void onFailure(String message);
    }

    /**
     * On success the error is null; on failure userIds is null and the error has type
     * AUTH_GET_ALL_USER_IDS_ERROR.
     */
    public interface OnGetAllUserIdsComplete {
        void onComplete(List<IdBean> userIds, LCMError error);
    }

    /**
     * On success the SDK has already stored accessToken and newUser before this is called; on
     * failure the user and token arguments are all null.
     */
    public interface OnResetUserComplete {
        void onComplete(User newUser, User oldUser, String accessToken, LCMError error);
    }

    /**
     * Same contract as OnResetUserComplete: state is stored before success is reported, and
     * failure passes null user and token values.
     */
    public interface OnSwitchUserComplete {
        void onComplete(User newUser, User oldUser, String accessToken, LCMError error);
    }

    // ---------------------------------------------------------------- init chain

    public static void init(final Activity activity, EventHandler handler) {
        // The activity and handler are stored before any request, so the callbacks and finishInit
        // can reach them; debug mode comes from the debugLog meta-data flag and defaults to false.
        LCMLog.i(TAG, "init");
        sActivity = activity;
        sEventHandler = handler;
        sDebugMode = LCMAppInfoUtils.getMetaDataBoolean(activity, "debugLog", false);

        // Global settings are written into SDKApplication before the first request is sent.
        LCMBaseApi.getInstance().init(activity);
        SDKApplication.setRegion(LCMAppInfoUtils.getRegion(activity));
        SDKApplication.setSandbox(LCMAppInfoUtils.getSandbox(activity));
        SDKApplication.setProductId(LCMAppInfoUtils.getProductId(activity));
        String signature = null;
        try {
            signature = LCMAppInfoUtils.getSignatureSHA1(activity);
        } catch (RuntimeException e) {
            // no signing certificate readable
            LCMLog.e(TAG, "signature error", e);
        }
        // the store-type request encodes it, so never null
        SDKApplication.setSignatureSHA1(signature == null ? "" : signature);

        LCMTools.checkClipboard(activity);
        LCMTools.checkLocalConfig(activity);

        // First step of the chain: fetch the store info. Success goes on to obtainStore and
        // createSession; any failure ends init through finishInit with INIT_ERROR.
        LCMAuthorizationTask.getInstance(activity).getStoreType(new LCMAuthorizationTask.GetStoreTypeListener() {
            @Override
            public void onSuccess(String result) {
                // Every top-level key is flattened to a string with optString, so numbers and
                // nested objects become text; e.g. {"storeType":"x","csType":2} gives storeType=x
                // and csType="2".
                Map<String, String> storeInfo = new HashMap<>();
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        storeInfo.put(key, json.optString(key));
                    }
                } catch (JSONException e) {
                    // A non-JSON answer ends init here, before any store or session is created.
                    finishInit(null, new LCMError(LCMError.ErrorType.INIT_ERROR.getErrorCode(),
                            "store type response is not JSON", LCMError.ErrorType.INIT_ERROR));
                    return;
                }
                // An empty or missing storeType falls back to the local value, so the store
                // provider gets a type to choose from.
                if (TextUtils.isEmpty(storeInfo.get(AppInfoKeyEnum.STORETYPE))) {
                    storeInfo.put(AppInfoKeyEnum.STORETYPE, LCMAppInfoUtils.getStoreType(activity));
                }
                SDKApplication.setStoreInfoMap(storeInfo);
                // csType reads 0 when absent, and csUrl stays null rather than an empty string
                // when absent.
                SDKApplication.setCsType(json.optInt("csType"));
                SDKApplication.setCsUrl(json.optString("csUrl", null));
                // A store failure does not stop init: the session is still created, and login
                // later calls obtainStore again and reports the error.
                try {
                    obtainStore(activity);
                } catch (StoreProviderException e) {
                    // Login reports it; init goes on without a store.
                    LCMLog.e(TAG, "store not created at init: " + e.getMessage());
                }
                createSession();
            }

            @Override
            public void onError(HttpError error) {
                // A network failure is wrapped as INIT_ERROR and no session is tried.
                finishInit(null, new LCMError(error, LCMError.ErrorType.INIT_ERROR));
            }
        });
    }

    public static void setAuthCode(String authCode) {
        sAuthCode = authCode;
    }

    /**
     * Creates the launch session. The server may ask for an activation code first; the activation
     * dialog then sets it and calls this again.
     */
    public static void createSession() {
        // Reads sActivity each time, so a second call from the activation dialog uses the current
        // activity; the credential is null here, while createLoginSession passes the store's.
        final Activity activity = sActivity;
        LCMSessionTask.getInstance().createSession(null, buildCapability(activity, null), new LCMSessionTask.OnSessionListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // With an activation block, init does not finish: there is no update info, no ads,
                // no push and no onInitComplete until a later call gets an answer without
                // activation.
                JSONObject activation = result.optJSONObject("activation");
                if (activation != null) {
                    LCMLog.i(TAG, "activation required");
                    new LCMActivation(activity, activation.toString()).showDefaultUI();
                    return;
                }
                // Update info is only stored here; it is shown when checkUpdate runs later in the
                // chain.
                sUpdateInfo = result.optJSONObject("update");
                initAdvertisements(activity, result.optJSONArray("advertisements"));
                initPush(activity);
                // The optional pre-login announcement goes to the initializer, null when the
                // server sent none.
                finishInit(result.optJSONObject("beforeLoginAnnouncement"), null);
            }

            @Override
            public void onError(HttpError error) {
                // A failed launch session also ends with onInitComplete, carrying no announcement.
                finishInit(null, new LCMError(error, LCMError.ErrorType.INIT_ERROR));
            }
        });
    }

    private static void finishInit(JSONObject beforeLoginAnnouncement, LCMError error) {
        // Every init outcome ends here. The LCMInitializer carries the error (null on success) and
        // the announcement, and the game uses it to decide whether to go on.
        LCMLog.i(TAG, "init complete. error: " + error);
        if (sEventHandler != null) {
            sEventHandler.onInitComplete(new LCMInitializer(sActivity, error, beforeLoginAnnouncement, null));
        }
    }

    /**
     * Shows the pre-login announcement if there is one; closing it continues with checkUpdate.
     */
    public static boolean checkBeforeLoginAnnouncement(JSONObject announcement) {
        // Null or {} returns false, so the caller goes straight to the next step; true means the
        // announcement now leads the chain.
        if (announcement == null || announcement.length() == 0) {
            return false;
        }
        // No callback is passed, so this path never sends onAnnouncementComplete to the game.
        toAnnouncement(sActivity, announcement, true).applyDefault(null);
        return true;
    }

    /**
     * Shows the update dialog when the server offered an update; skipping it continues with
     * checkAgreementAndLogin.
     */
    public static boolean checkUpdate() {
        JSONObject info = sUpdateInfo;
        // An update needs a non-empty targetAppVersion; e.g. {"downloadUrl":"u"} alone returns
        // false and the chain goes on.
        if (info == null || TextUtils.isEmpty(info.optString("targetAppVersion"))) {
            return false;
        }
        // canSkip counts as skippable when it is non-zero. Absent int fields read 0 and absent
        // strings read "" through optInt and optString.
        new LCMUpdater(sActivity,
                info.optString("targetAppVersion"),
                info.optString("downloadUrl"),
                info.optInt("canSkip") != 0,
                info.optInt("urlType"),
                info.optString("fileMd5"),
                info.optString("description"),
                info.optString("patchUrl"),
                info.optString("patchMd5")).showDefaultUI();
        return true;
    }

    public static void checkAgreementAndLogin() {
        // Login starts only after the agreements are checked; a failed check reports
        // onLoginComplete with LOGIN_ERROR and no user.
        new LCMAgreementChecker(sActivity).check(new LCMAgreementChecker.Listener() {
            @Override
            public void onChecked() {
                login();
            }

            @Override
            public void onError(String message) {
                notifyLogin(null, new LCMError(LCMError.ErrorType.LOGIN_ERROR.getErrorCode(),
                        "agreement check failed: " + message, LCMError.ErrorType.LOGIN_ERROR));
            }
        });
    }

    // ---------------------------------------------------------------- login

    public static void login() {
        // Reuses the store made at init or builds it now; if building fails, the login fails
        // before any store screen is shown.
        final Activity activity = sActivity;
        final StoreProvider store;
        try {
            store = obtainStore(activity);
        } catch (StoreProviderException e) {
            notifyLogin(null, new LCMError(LCMError.ErrorType.LOGIN_ERROR.getErrorCode(), e.getMessage(),
                    LCMError.ErrorType.LOGIN_ERROR));
            return;
        }
        // The store returns a credential and an extension string. Both go into the login session,
        // the extension as a parsed JSON object inside the capability.
        store.getStoreCredential(activity, new OnGetCredential() {
            @Override
            public void onGetToken(final String extension, final String credential) {
                // a store user who must still verify the real name does so on the store's screen
                // first; closing it when it cannot be skipped (6003) ends the login
                if (!store.isUserNeedRealNameRegister(activity)) {
                    createLoginSession(activity, credential, extension);
                    return;
                }
                store.doRealNameAuth(activity, new OnRealNameListener() {
                    @Override
                    public void onComplete(String result, int resultCode, String message) {
                        if (resultCode == 6003) {
                            notifyLogin(null, new LCMError(resultCode, message, LCMError.ErrorType.LOGIN_ERROR));
                        } else {
                            createLoginSession(activity, credential, extension);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                notifyLogin(null, new LCMError(errorCode, errorMessage, LCMError.ErrorType.LOGIN_ERROR));
            }
        });
    }

    private static void createLoginSession(final Activity activity, String credential, String extension) {
        // Same session request as the launch one, but with the store credential. An extension that
        // is not valid JSON is logged and left out, and the fields put before it stay.
        LCMSessionTask.getInstance().createSession(credential, buildCapability(activity, extension), new LCMSessionTask.OnSessionListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // A response without a user that can be parsed fails the login, before the session
                // or SDKApplication has changed.
                JSONObject userJson = result.optJSONObject("user");
                User user = userJson == null ? null : User.parseFromJson(userJson.toString());
                if (user == null) {
                    notifyLogin(null, new LCMError(LCMError.ErrorType.LOGIN_ERROR.getErrorCode(),
                            "session has no user", LCMError.ErrorType.LOGIN_ERROR));
                    return;
                }
                // The previous user is read before setUser so the two can be compared; e.g. old id
                // 7 and new id 9 send onUserChanged instead of onLoginComplete.
                User oldUser = SDKApplication.getUser_2();
                // Token and user are stored before afterLogin, because its device-token upload
                // checks isLoggedIn, which needs both.
                Session.getInstance().setLcmAccessToken(result.optString("accessToken"));
                SDKApplication.setUser(user);
                SDKApplication.setFirstToLinkOrLoad(result.optBoolean("firstToLinkOrLoad"));
                afterLogin(activity, user, result.optBoolean("isNewUser"));
                // A first login or the same id goes to onLoginComplete; only a changed id goes to
                // onUserChanged, and then onLoginComplete is not sent.
                if (oldUser != null && oldUser.getUserId() != user.getUserId()) {
                    if (sEventHandler != null) {
                        sEventHandler.onUserChanged(user, oldUser);
                    }
                } else {
                    notifyLogin(user, null);
                }
            }

            @Override
            public void onError(HttpError error) {
                notifyLogin(null, new LCMError(error, LCMError.ErrorType.LOGIN_ERROR));
            }
        });
    }

    private static void afterLogin(final Activity activity, User user, boolean isNewUser) {
        // The user id goes into a {"userid": id} payload that each ad provider receives with its
        // event.
        String userId = String.valueOf(user.getUserId());
        JSONObject adInfo = new JSONObject();
        try {
            adInfo.put("userid", userId);
        } catch (JSONException e) {
            LCMLog.e(TAG, "ad info error", e);
        }
        // Only the providers listed by initAdvertisements are tracked; isNewUser picks
        // trackRegister over trackLogin.
        for (String advType : advTypeList) {
            AdvertisementProvider provider = AdvertisementProvider.getInstance(activity, advType);
            if (provider != null) {
                provider.trackEvent(activity, isNewUser ? "trackRegister" : "trackLogin", adInfo);
            }
        }
        // Does nothing while no token has arrived; onDeviceTokenRefresh uploads it later in that
        // case.
        uploadDeviceToken(activity);
        // Starts the five-minute session updates; startSessionUpdates removes any pending run
        // first, so repeated logins do not stack chains.
        startSessionUpdates();
        // the store sends again the order tracks that failed to upload
        StoreProvider store = StoreProvider.getCreated();
        if (store != null) {
            store.storeTrack(activity, null);
        }

        // A failed check with a message shows a real-name or play-time notice; success, or a
        // failure without a message, shows nothing.
        RealNameAuth.checkRealNameAuth(SDKApplication.getProductId(), LCMAppInfoUtils.getStoreType(activity),
                LCMAppInfoUtils.getAppVersion(activity), userId, new RealNameAuth.RealNameAuthResult() {
                    @Override
                    public void onResult(boolean success, JSONObject message) {
                        if (!success && message != null) {
                            showRealNameNotice(activity, message);
                        }
                    }
                });

        // setCanShow records whether the reminder may show. A rating of 0 or less shows nothing,
        // and so does a finishing activity.
        RatingReminderTask.getInstance(activity).checkRatingInfo(new RatingReminderTask.Listener() {
            @Override
            public void onSuccess(JSONObject response) {
                int rating = response.optInt("rating");
                final String url = response.optString("url");
                RatingReminderTask.getInstance(activity).setCanShow(rating > 0);
                if (rating > 0 && !activity.isFinishing()) {
                    // Any previous reminder is dismissed first, so sRatingReminder holds only one
                    // view.
                    hideRatingReminder();
                    // Tapping the reminder opens the rating web dialog for the url from the
                    // response.
                    sRatingReminder = new RatingReminder(activity, rating, v -> new RatingReminderWebDialog(activity, url).show());
                    sRatingReminder.showView();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                LCMLog.w(TAG, "rating info failed: " + errorMessage);
            }
        });
    }

    /**
     * The login real-name check answered with a government code: the real-name page or an
     * anti-addiction notice.
     */
    private static void showRealNameNotice(Activity activity, JSONObject response) {
        // A code that matches no case is only logged.
        int code = response.optInt("code");
        JSONObject message;
        switch (code) {
            case RealNameAuth.GOV_CODE_NEED_REAL_NAME_AUTH_CANCELABLE:
                RealNameAuth.showRealNameAuthDialog(activity, true, false, code, null);
                break;
            // Six-argument overload, in the order of showRealNameAuthDialog below: not cancelable,
            // with a back view, not from payment.
            case RealNameAuth.GOV_CODE_NEED_REAL_NAME_AUTH:
                RealNameAuth.showRealNameAuthDialog(activity, false, true, false, code, null);
                break;
            // The only notice with two button labels and first argument 1; the others pass 0.
            case RealNameAuth.GOV_CODE_ALMOST_REACHING_TRIAL_TIME_LIMIT:
                message = RealNameAuth.getMessage(response);
                RealNameAuth.addBtnText(message, "去实名认证", "关闭提醒");
                RealNameAuth.showAntiAddictionDialog(activity, 1, message, true, false, code);
                break;
            // Fall-through: both codes get the same single-button notice, which passes false where
            // the near-limit notices pass true.
            case RealNameAuth.GOV_CODE_NOT_AVAILABLE_TIME_FOR_MINOR:
            case RealNameAuth.GOV_CODE_REACHING_PLAY_TIME_LIMIT:
                message = RealNameAuth.getMessage(response);
                RealNameAuth.addBtnText(message, "关闭游戏");
                RealNameAuth.showAntiAddictionDialog(activity, 0, message, false, false, code);
                break;
            case RealNameAuth.GOV_CODE_ALMOST_REACHING_PLAY_TIME_LIMIT:
                message = RealNameAuth.getMessage(response);
                RealNameAuth.addBtnText(message, "关闭提醒");
                RealNameAuth.showAntiAddictionDialog(activity, 0, message, true, false, code);
                break;
            default:
                LCMLog.w(TAG, "real-name check failed: " + response);
                break;
        }
    }

    private static void notifyLogin(User user, LCMError error) {
        // Each login outcome except a changed user goes through here; a null error means success.
        LCMLog.i(TAG, "login complete. error: " + error);
        if (sEventHandler != null) {
            sEventHandler.onLoginComplete(user, error);
        }
    }

    public static void logout() {
        // Without a store or an activity, onLoggedOut runs at once, so the game still gets
        // onLogout.
        StoreProvider store = StoreProvider.getCreated();
        if (store != null && sActivity != null) {
            // The store's logout listener clears the login and tells the game.
            store.logout(sActivity);
        } else {
            onLoggedOut();
        }
    }

    private static void onLoggedOut() {
        LCMLog.i(TAG, "logged out");
        // Session updates stop before the token is cleared, so no pending update runs for a
        // session that has ended.
        sHandler.removeCallbacks(sSessionUpdater);
        hideRatingReminder();
        // Clearing the token and user makes isLoggedIn false, which stops onPause and onResume
        // from sending session updates and stops device-token uploads.
        Session.getInstance().setLcmAccessToken(null);
        SDKApplication.setUser(null);
        if (sEventHandler != null) {
            sEventHandler.onLogout();
        }
    }

    public static void quit() {
        // The game gets onQuit either way; with a store it comes only after the store's quit
        // completes.
        StoreProvider store = StoreProvider.getCreated();
        if (store != null && sActivity != null) {
            store.quit(sActivity, new OnQuitListener() {
                @Override
                public void onQuitComplete(String result) {
                    if (sEventHandler != null) {
                        sEventHandler.onQuit();
                    }
                }
            });
        } else if (sEventHandler != null) {
            sEventHandler.onQuit();
        }
    }

    // ---------------------------------------------------------------- game calls

    public static void checkAnnouncement() {
        // Each result, whether empty, failed or a real announcement, goes through
        // showAnnouncement, whose close callback sends onAnnouncementComplete.
        final Activity activity = sActivity;
        LCMAnnouncementTask.getInstance(activity).checkAnnouncement(new LCMAnnouncementTask.CheckAnnouncementListener() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject json = data.optJSONObject("announcement");
                if (json == null || json.length() == 0) {
                    // An empty or missing announcement becomes ANNOUNCEMENT_NONE_ERROR, so the
                    // game gets a typed "none" result rather than silence.
                    showAnnouncement(new LCMAnnouncement(new LCMError(LCMError.ErrorType.ANNOUNCEMENT_NONE_ERROR), false));
                } else {
                    showAnnouncement(toAnnouncement(activity, json, false));
                }
            }

            @Override
            public void onError(LCMError lcmError) {
                showAnnouncement(new LCMAnnouncement(lcmError, false));
            }
        });
    }

    private static void showAnnouncement(LCMAnnouncement announcement) {
        // The error is read before applyDefault, so the close callback can hand it to the game.
        final LCMError error = announcement.getLCMError();
        announcement.applyDefault(new LCMAnnouncement.DefaultAnnouncementCallBack() {
            @Override
            public void callback() {
                if (sEventHandler != null) {
                    sEventHandler.onAnnouncementComplete(error);
                }
            }
        });
    }

    private static LCMAnnouncement toAnnouncement(Activity activity, JSONObject json, boolean beforeLogin) {
        // layoutJson may be an object, a string or JSON null; absence and JSONObject.NULL both
        // become null, otherwise its toString text is passed.
        Object layout = json.opt("layoutJson");
        // Missing numbers read 0 and missing strings read "" through the opt getters; beforeLogin
        // tells the pre-login use from the in-game one.
        return new LCMAnnouncement(activity,
                json.optInt("announcementId"),
                layout == null || layout == JSONObject.NULL ? null : layout.toString(),
                json.optLong("startTime"),
                json.optLong("endTime"),
                json.optInt("canSkip"),
                json.optString("targetStoreType"),
                json.optString("targetCountry"),
                json.optString("targetAffcode"),
                json.optString("targetLid"),
                json.optString("targetAppVersion"),
                json.optString("targetSdkVersion"),
                beforeLogin);
    }

    public static void showAccount(Activity activity) {
        additionalFunction(activity, LCMAdditionalFunction.ACCOUNT);
    }

    public static void showCS(Activity activity, int pageType) {
        // When CsUtils cannot show the page, this only logs; the game gets no error.
        if (!CsUtils.showCs(activity, pageType)) {
            LCMLog.w(TAG, "customer service not available");
        }
    }

    public static void showMenubar(Activity activity) {
        // Like the other store calls here, nothing happens when the activity is null or the store
        // cannot be built.
        StoreProvider store = storeFor(activity);
        if (store != null) {
            store.showMenuBar(activity);
        }
    }

    public static void showMenubar(Activity activity, int position) {
        StoreProvider store = storeFor(activity);
        if (store != null) {
            store.showMenuBar(activity, position);
        }
    }

    public static void hideMenubar(Activity activity) {
        StoreProvider store = storeFor(activity);
        if (store != null) {
            store.hideMenuBar(activity);
        }
    }

    public static void showAgreement(Activity activity, int type) {
        StoreProvider store = storeFor(activity);
        if (store != null) {
            store.showAgreement(activity, type);
        }
    }

    /**
     * Whether the store's user must still verify the real name on the store's real-name screen.
     */
    public static boolean isUserNeedRealNameRegister(Activity activity) {
        StoreProvider store = storeFor(activity);
        // False when there is no store.
        return store != null && store.isUserNeedRealNameRegister(activity);
    }

    /**
     * The store's real-name screen of the type its login gave. The listener gets 6001 with the
     * server's answer, or 6002 / 6003 when it was closed and may / may not be skipped.
     */
    public static void doRealNameAuth(Activity activity, OnRealNameListener listener) {
        StoreProvider store = storeFor(activity);
        if (store != null) {
            store.doRealNameAuth(activity, listener);
        }
    }

    public static void additionalFunction(final Activity activity, final LCMAdditionalFunction function) {
        // A null activity is ignored, since no UI thread can be reached through it.
        if (activity == null) {
            return;
        }
        // Unity calls from its own thread; the store's screens are made on the UI thread
        activity.runOnUiThread(() -> {
            // The store is looked up inside the runnable, so a store built on first use is also
            // built on the UI thread.
            StoreProvider store = storeFor(activity);
            if (store != null) {
                store.additionalFunction(activity, function.getCode());
            }
        });
    }

    public static void share(Activity activity, ShareInterface.ShareObject shareObject, OnShare listener) {
        // Without a store, the listener gets LCM_ERROR rather than no answer; a null listener gets
        // nothing.
        StoreProvider store = storeFor(activity);
        if (store != null) {
            store.share(activity, shareObject, listener);
        } else if (listener != null) {
            listener.onError(LCMError.ErrorType.LCM_ERROR.getErrorCode(), "store not available");
        }
    }

    /**
     * The screenshot share card: the store asks the server for the share info, then shows the card.
     */
    public static void screenshotShare(Activity activity, OnShare listener) {
        StoreProvider store = storeFor(activity);
        if (store != null) {
            store.screenshotShare(activity, listener);
        } else if (listener != null) {
            listener.onError(LCMError.ErrorType.LCM_ERROR.getErrorCode(), "store not available");
        }
    }

    /**
     * The store gives the friends' platform ids; the server maps them to the friends' user ids.
     */
    public static void getFriendsList(final Activity activity, final OnGetFriends callback) {
        StoreProvider store = storeFor(activity);
        // Without a store, onGetFriends(null) is called directly, so callback must not be null.
        if (store == null) {
            callback.onGetFriends(null);
            return;
        }
        store.getFriendsList(new OnGetFriends() {
            @Override
            public void onGetFriends(List<String> friendIds) {
                // The store's platform ids are passed on unchanged, and the authorization task
                // answers the game's callback.
                LCMAuthorizationTask.getInstance(activity).getFriendsList(friendIds, callback);
            }
        });
    }

    public static void showAchievements(Activity activity, int requestCode) {
        // Nothing happens when the link manager cannot be loaded; getAchievements has already
        // logged why.
        AchievementInterface achievements = getAchievements(activity);
        if (achievements != null) {
            achievements.showAchievements(activity, requestCode);
        }
    }

    public static void achievementIncrement(Activity activity, String achievementId, int steps) {
        AchievementInterface achievements = getAchievements(activity);
        if (achievements != null) {
            achievements.achievementIncrement(activity, achievementId, steps);
        }
    }

    public static void unlockAchievement(Activity activity, String achievementId) {
        AchievementInterface achievements = getAchievements(activity);
        if (achievements != null) {
            achievements.unlockAchievement(activity, achievementId);
        }
    }

    /**
     * Achievements go through the store's link manager (a Play Games link), loaded by name.
     */
    private static AchievementInterface getAchievements(Activity activity) {
        try {
            // getInstance(Activity) is static, hence the null receiver. A missing class or method,
            // or a result that is not an AchievementInterface, lands in the catch and gives null.
            Class<?> clazz = activity.getClassLoader().loadClass(BaseConst.CLASS_NAME_DENA_LINK_MANAGER);
            return (AchievementInterface) clazz.getMethod("getInstance", Activity.class).invoke(null, activity);
        } catch (Exception e) {
            LCMLog.e(TAG, "achievements not available: " + e);
            return null;
        }
    }

    /**
     * The currency code of the store's products (the bundles from VCBundle.getAsList).
     */
    public static void queryPaymentCurrencyCode(final Activity activity, final OnQueryCurrencyCode callback) {
        // The store is resolved first, so no bundle request is sent when there is no store.
        final StoreProvider store = storeFor(activity);
        if (store == null) {
            callback.onFailure("store not available");
            return;
        }
        VCBundle.getAsList(activity, new VCBundle.VCBundleCallback() {
            @Override
            public void onComplete(List<VCBundle> bundles, LCMError error) {
                // No bundles fails with the bundle error appended when there is one, e.g. "no
                // bundles: " followed by that error's message.
                if (bundles == null || bundles.isEmpty()) {
                    callback.onFailure("no bundles" + (error == null ? "" : ": " + error.getErrorMsg()));
                    return;
                }
                // The sku and type of every bundle go to the store in one list.
                store.getCurrencyCode(activity, toSkuList(bundles), new OnGetCurrencyCode() {
                    @Override
                    public void onSuccess(String currencyCode) {
                        callback.onSuccess(currencyCode);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        callback.onFailure(errorMessage);
                    }
                });
            }
        });
    }

    /**
     * Delivers purchases that were paid but not delivered: orders whose notify failed go to the
     * server's repay, and the store's undelivered purchases go to the server's recovery and are
     * then consumed in the store.
     */
    public static void recover(final Activity activity, List<VCBundle> bundles) {
        // Repay runs first and on its own: it needs neither the store nor the bundles, so a null
        // bundle list still resends the stored failed notifies.
        repayNotifyErrorPurchases(activity);
        final StoreProvider store = storeFor(activity);
        if (store == null || bundles == null) {
            return;
        }
        // The store lists its undelivered purchases for these skus; an empty or missing
        // recoveryList stops before the server is asked.
        store.storeRecovery(activity, toSkuList(bundles), new OnStoreRecovery() {
            @Override
            public void onFinish(JSONObject recoveryInfo) {
                JSONArray list = recoveryInfo == null ? null : recoveryInfo.optJSONArray("recoveryList");
                if (list == null || list.length() == 0) {
                    LCMLog.d(TAG, "nothing to recover");
                    return;
                }
                LCMBankTask.getInstance(activity).recovery(recoveryInfo, new LCMBankTask.OnRecovery() {
                    @Override
                    public void onComplete(JSONObject response) {
                        // Only orders that the server's answer marks as delivered are consumed.
                        consumeRecovered(activity, store, response.optJSONArray("recoveryList"));
                    }

                    @Override
                    public void onError(String error) {
                        LCMLog.e(TAG, "recovery failed: " + error);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LCMLog.e(TAG, "store recovery failed: " + errorCode + " " + errorMessage);
            }
        });
    }

    private static void consumeRecovered(Activity activity, StoreProvider store, JSONArray results) {
        if (results == null) {
            return;
        }
        // Each result is handled on its own, so one skipped or failing item does not stop the
        // rest.
        for (int i = 0; i < results.length(); i++) {
            JSONObject item = results.optJSONObject(i);
            JSONObject payInfo = item == null ? null : item.optJSONObject("payInfo");
            // status 0: the server delivered the order
            if (payInfo == null || item.optInt("status", -1) != 0) {
                continue;
            }
            try {
                // recovery=true is set on the payInfo object inside the server response before
                // consume receives it.
                payInfo.put("recovery", true);
            } catch (JSONException e) {
                continue;
            }
            final String transactionId = item.optString("transactionId");
            // One consume is started per delivered item without waiting for the others; each
            // result only goes to the log.
            store.consume(activity, payInfo, transactionId, new OnConsume() {
                @Override
                public void onSuccess(JSONObject result) {
                    LCMLog.d(TAG, "recovered order consumed: " + transactionId);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    LCMLog.e(TAG, "consume recovered order failed: " + errorCode + " " + errorMessage);
                }
            });
        }
    }

    private static void repayNotifyErrorPurchases(Activity activity) {
        final PreferencesUtils prefs = new PreferencesUtils(activity);
        // A missing or empty set means there is nothing to repay.
        Set<String> stored = prefs.getCommonStringSet(SP_NOTIFY_ERROR_PURCHASES);
        if (stored == null || stored.isEmpty()) {
            return;
        }
        // Iterates over a copy, so entries removed by completed repays do not disturb this loop.
        for (final String entry : new HashSet<>(stored)) {
            JSONObject body = new JSONObject();
            try {
                // An entry that is not JSON is skipped and stays stored, so each recover tries it
                // again.
                JSONObject purchase = new JSONObject(entry);
                body.put("transactionId", purchase.optString("transactionId"));
                // The body has the same shape as a recovery item: the transactionId, status 0, and
                // the stored purchaseResult as payInfo.
                body.put("status", 0);
                body.put("payInfo", purchase.optJSONObject("purchaseResult"));
            } catch (JSONException e) {
                LCMLog.e(TAG, "bad stored purchase: " + entry, e);
                continue;
            }
            LCMBankTask.getInstance(activity).repay(body, new LCMBankTask.OnNotifyListener() {
                @Override
                public void onComplete(int paidBalance, int freeBalance, String orderStatus, String memo,
                                       String transactionId, int consumeState, int ackState) {
                    // Reads the set again on completion, since other repays may have removed their
                    // own entries meanwhile; an empty set is stored as null.
                    Set<String> left = prefs.getCommonStringSet(SP_NOTIFY_ERROR_PURCHASES);
                    if (left != null) {
                        left = new HashSet<>(left);
                        left.remove(entry);
                        prefs.setCommonStringSet(SP_NOTIFY_ERROR_PURCHASES, left.isEmpty() ? null : left);
                    }
                    LCMLog.d(TAG, "repaid: " + transactionId);
                }

                @Override
                public void onError(LCMError error) {
                    // A failed repay leaves the entry stored for the next recover.
                    LCMLog.e(TAG, "repay failed: " + error);
                }
            });
        }
    }

    private static List<Map<String, Object>> toSkuList(List<VCBundle> bundles) {
        // One {sku, type} map per bundle, in bundle order; e.g. two bundles give two maps, and an
        // empty list gives an empty list.
        List<Map<String, Object>> list = new ArrayList<>();
        for (VCBundle bundle : bundles) {
            Map<String, Object> map = new HashMap<>();
            map.put("sku", bundle.getSku());
            map.put("type", bundle.getType());
            list.add(map);
        }
        return list;
    }

    public static void trackGameEvent(String type, String eventInfo) {
        LogService.logGameEvent(type, eventInfo);
    }

    public static void setExtra(String key, String value) {
        // Uses the init activity; without it, storeFor returns null and the value is dropped.
        StoreProvider store = storeFor(sActivity);
        if (store != null) {
            store.setExtra(sActivity, key, value);
        }
    }

    public static void setTrackData(String event, JSONObject extra) {
        // Dropped when there is no activity, that is before init or after the init activity is
        // destroyed.
        if (sActivity != null) {
            TrackManager.track(sActivity, event, null, null, extra);
        }
    }

    /**
     * Asks for the permissions mapped to true.
     */
    public static void registerPermissions(Activity activity, Map<String, Boolean> permissions,
                                           PermissionUtils.OnRegisterPermissionListener listener) {
        // Only keys mapped to Boolean.TRUE are requested; false and null values are skipped, so
        // {A:true, B:false} asks for A only, and a null map asks for none.
        List<String> wanted = new ArrayList<>();
        if (permissions != null) {
            for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                if (Boolean.TRUE.equals(entry.getValue())) {
                    wanted.add(entry.getKey());
                }
            }
        }
        PermissionUtils.registerPermissions(activity, wanted.toArray(new String[0]), listener);
    }

    public static void getAllUserIds(Activity activity, final OnGetAllUserIdsComplete callback) {
        LCMAuthorizationTask.getInstance(activity).getAllUserIds(new LCMAuthorizationTask.GetAllUserIdsListener() {
            @Override
            public void onSuccess(List<IdBean> idBeanList) {
                callback.onComplete(idBeanList, null);
            }

            @Override
            public void onError(HttpError error) {
                callback.onComplete(null, new LCMError(error, LCMError.ErrorType.AUTH_GET_ALL_USER_IDS_ERROR));
            }
        });
    }

    public static void resetUser(Activity activity, final OnResetUserComplete callback) {
        LCMAuthorizationTask.getInstance(activity).resetUser(new LCMAuthorizationTask.ResetUserListener() {
            @Override
            public void onSuccess(User oldUser, User newUser, String accessToken) {
                // Token and user are stored before the callback, so getAccessToken and
                // getCurrentUser already return the new ones; this path sends no onUserChanged.
                Session.getInstance().setLcmAccessToken(accessToken);
                SDKApplication.setUser(newUser);
                callback.onComplete(newUser, oldUser, accessToken, null);
            }

            @Override
            public void onError(HttpError error) {
                callback.onComplete(null, null, null, new LCMError(error, LCMError.ErrorType.AUTH_RESET_USER_ERROR));
            }
        });
    }

    public static void switchUser(Activity activity, String userId, final OnSwitchUserComplete callback) {
        LCMAuthorizationTask.getInstance(activity).switchUser(userId, new LCMAuthorizationTask.SwitchUserListener() {
            @Override
            public void onSuccess(User oldUser, User newUser, String accessToken) {
                // Same order as resetUser: state is stored first, then the callback runs.
                Session.getInstance().setLcmAccessToken(accessToken);
                SDKApplication.setUser(newUser);
                callback.onComplete(newUser, oldUser, accessToken, null);
            }

            @Override
            public void onError(HttpError error) {
                callback.onComplete(null, null, null, new LCMError(error, LCMError.ErrorType.AUTH_SWITCH_USER_ERROR));
            }
        });
    }

    public static String getAccessToken() {
        // Null after logout, since onLoggedOut clears it.
        return Session.getInstance().getLcmAccessToken();
    }

    public static User getCurrentUser() {
        // The same user that isLoggedIn checks; null after logout.
        return SDKApplication.getUser_2();
    }

    public static boolean isSandbox() {
        return SDKApplication.getSandbox();
    }

    public static String getSDKVersion() {
        return LCMAppInfoUtils.getSDKVersion(sActivity);
    }

    public static boolean isFirstToLinkOrLoad() {
        return SDKApplication.isFirstToLinkOrLoad();
    }

    /**
     * While a store purchase screen is up, onResume is not passed on.
     */
    public static void shouldBlockResume(boolean block) {
        sBlockResume = block;
    }

    public static boolean getDebugMode() {
        return sDebugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        // Also sets up LCMLog, which init does not do when it reads the debugLog flag.
        sDebugMode = debugMode;
        LCMLog.init(debugMode);
    }

    public static Activity getLCMActivity() {
        return sActivity;
    }

    public static void showRealNameAuthDialog(Context context, boolean cancelable, boolean hasBackView, boolean fromPay,
                                              int code, RealNameAuthWebDialog.OnDialogDismiss callback) {
        RealNameAuth.showRealNameAuthDialog(context, cancelable, hasBackView, fromPay, code, callback);
    }

    // ---------------------------------------------------------------- lifecycle

    public static void pause(Activity activity) {
        // Alias of onPause.
        onPause(activity);
    }

    public static void resume(Activity activity) {
        // Alias of onResume.
        onResume(activity);
    }

    public static void onPause(Activity activity) {
        // Passes the pause to the store, ads, real-name and agreement dialogs, then to the
        // session.
        StoreProvider store = StoreProvider.getCreated();
        if (store != null) {
            store.onPause(activity);
        }
        for (String advType : advTypeList) {
            AdvertisementProvider provider = AdvertisementProvider.getInstance(activity, advType);
            if (provider != null) {
                provider.onPause(activity);
            }
        }
        RealNameAuth.onPause();
        LCMAgreementWebDialog.pause();
        // When logged in, the periodic updater is stopped and one pause update is sent; onResume
        // restarts the chain.
        if (isLoggedIn()) {
            sHandler.removeCallbacks(sSessionUpdater);
            updateSession(LCMSessionTask.ACTION_PAUSE);
        }
    }

    public static void onResume(Activity activity) {
        // While blocked, nothing is passed on and the updates stopped by onPause stay stopped.
        if (sBlockResume) {
            LCMLog.d(TAG, "resume blocked");
            return;
        }
        StoreProvider store = StoreProvider.getCreated();
        if (store != null) {
            store.onResume(activity);
        }
        for (String advType : advTypeList) {
            AdvertisementProvider provider = AdvertisementProvider.getInstance(activity, advType);
            if (provider != null) {
                provider.onResume(activity);
            }
        }
        // Push is resumed here but onPause does not pause it.
        if (sPushProvider != null) {
            sPushProvider.onResume(activity);
        }
        RealNameAuth.onResume();
        LCMAgreementWebDialog.resume();
        // A resume update is sent at once, and the five-minute chain restarts from now.
        if (isLoggedIn()) {
            updateSession(LCMSessionTask.ACTION_RESUME);
            startSessionUpdates();
        }
    }

    public static void onRestart(Activity activity) {
        StoreProvider store = StoreProvider.getCreated();
        if (store != null) {
            store.onRestart(activity);
        }
    }

    public static void onStop(Activity activity) {
        StoreProvider store = StoreProvider.getCreated();
        if (store != null) {
            store.onStop(activity);
        }
    }

    public static void onDestroy(Activity activity) {
        StoreProvider store = StoreProvider.getCreated();
        if (store != null) {
            store.onDestroy(activity);
        }
        for (String advType : advTypeList) {
            AdvertisementProvider provider = AdvertisementProvider.getInstance(activity, advType);
            if (provider != null) {
                provider.onDestroy(activity);
            }
        }
        // The push provider is dropped, so a later launch session can create a new one.
        if (sPushProvider != null) {
            sPushProvider.onDestroy(activity);
            sPushProvider = null;
        }
        LCMAgreementWebDialog.destroy();
        LCMTools.stopChecking();
        // Session updates stop even while logged in; the token and user are kept.
        sHandler.removeCallbacks(sSessionUpdater);
        hideRatingReminder();
        // Only the activity given at init is forgotten; destroying any other activity keeps
        // sActivity.
        if (activity == sActivity) {
            sActivity = null;
        }
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        StoreProvider store = StoreProvider.getCreated();
        if (store != null) {
            store.onNewIntent(intent);
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        StoreProvider store = StoreProvider.getCreated();
        if (store != null) {
            store.onActivityResult(activity, requestCode, resultCode, data);
        }
        // Every social provider receives every result; nothing is routed by request code here.
        for (SocialProvider socialProvider : SDKApplication.getAllSocialProviders().values()) {
            socialProvider.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Uses the init activity; when it is null, the store part is skipped but PermissionUtils
        // still gets the result.
        onRequestPermissionsResult(sActivity, requestCode, permissions, grantResults);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // PermissionUtils gets the result before the store does.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StoreProvider store = StoreProvider.getCreated();
        if (store != null && activity != null) {
            store.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        StoreProvider store = StoreProvider.getCreated();
        if (store != null) {
            store.onConfigurationChanged(activity, newConfig);
        }
        LCMAgreementWebDialog.onConfigurationChanged(newConfig);
        LCMUpdateDialog.onConfigurationChanged(newConfig);
        // The rating reminder exists only after a login that showed it.
        if (sRatingReminder != null) {
            sRatingReminder.onConfigurationChanged(newConfig);
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The store, built (and started) on first use. Its logout listener ends the SDK login.
     */
    private static StoreProvider obtainStore(Activity activity) throws StoreProviderException {
        // Reuses StoreProvider.getCreated(); onCreate and the logout listener are set up only when
        // this method builds a new store.
        StoreProvider store = StoreProvider.getCreated();
        if (store != null) {
            return store;
        }
        // Built from the store info map that init saved from the server's answer.
        store = StoreProvider.getInstance(activity, SDKApplication.getStoreInfoMap(), LCMBaseApi.getInstance().getSdkBaseApi());
        store.onCreate(activity);
        store.setOnLogoutListener(activity, new OnLogoutListener() {
            @Override
            public void onLogout(String message) {
                LCMLog.i(TAG, "store logout: " + message);
                // A logout started by the store clears the SDK login the same way SDK logout does.
                onLoggedOut();
            }
        });
        return store;
    }

    private static StoreProvider storeFor(Activity activity) {
        // Turns a null activity or a build failure into null after logging, for callers that give
        // up quietly instead of reporting.
        if (activity == null) {
            return null;
        }
        try {
            return obtainStore(activity);
        } catch (StoreProviderException e) {
            LCMLog.e(TAG, e.getMessage());
            return null;
        }
    }

    private static JSONObject buildCapability(Context context, String extension) {
        // Fields shared by the launch and login sessions; authCode and extension are added only
        // when non-empty.
        JSONObject capability = new JSONObject();
        try {
            capability.put("bundleId", context.getPackageName());
            capability.put("appVersion", LCMAppInfoUtils.getAppVersion(context));
            capability.put("sdkVersion", LCMAppInfoUtils.getSDKVersion(context));
            capability.put("productId", LCMAppInfoUtils.getProductId(context));
            capability.put("storeType", LCMAppInfoUtils.getStoreType(context));
            capability.put("affcode", LCMAppInfoUtils.getAffCode(context));
            capability.put("deviceLanguage", OsUtils.getLanguage());
            capability.put("deviceCountry", OsUtils.getCountry());
            capability.put("androidId", OsUtils.getAndroidIdStr(context));
            if (!TextUtils.isEmpty(sAuthCode)) {
                capability.put("authCode", sAuthCode);
            }
            if (!TextUtils.isEmpty(extension)) {
                capability.put("extension", new JSONObject(extension));
            }
        } catch (JSONException e) {
            // A JSON error keeps the fields added so far and returns the partial object.
            LCMLog.e(TAG, "capability error", e);
        }
        return capability;
    }

    private static boolean isLoggedIn() {
        // Logged in means a non-empty token plus a user; onLoggedOut clears both.
        return !TextUtils.isEmpty(Session.getInstance().getLcmAccessToken()) && SDKApplication.getUser_2() != null;
    }

    private static void startSessionUpdates() {
        // Removing first keeps a single pending updater, whichever caller restarts it.
        sHandler.removeCallbacks(sSessionUpdater);
        sHandler.postDelayed(sSessionUpdater, SESSION_UPDATE_INTERVAL_MS);
    }

    private static void updateSession(String action) {
        // Results are only logged; the periodic chain reposts itself whether the update succeeds
        // or fails.
        LCMSessionTask.getInstance().updateSession(action, new LCMSessionTask.OnSessionListener() {
            @Override
            public void onSuccess(JSONObject result) {
                LCMLog.d(TAG, "session " + action + " ok");
            }

            @Override
            public void onError(HttpError error) {
                LCMLog.w(TAG, "session " + action + " failed: " + error.getMessage());
            }
        });
    }

    private static void initAdvertisements(Activity activity, JSONArray advertisements) {
        // Cleared on each launch session, so calling createSession again does not list a provider
        // twice.
        advTypeList.clear();
        if (advertisements == null) {
            return;
        }
        for (int i = 0; i < advertisements.length(); i++) {
            JSONObject adv = advertisements.optJSONObject(i);
            // Entries that are not objects or have no advType are skipped; optString with a null
            // fallback gives null when the key is absent.
            String advType = adv == null ? null : adv.optString("advType", null);
            if (TextUtils.isEmpty(advType)) {
                continue;
            }
            AdvertisementProvider provider = AdvertisementProvider.getInstance(activity, advType);
            // A type is listed only when a provider exists for it and has been given its config
            // through init.
            if (provider != null) {
                provider.init(activity, adv);
                advTypeList.add(advType);
            }
        }
    }

    /**
     * The push type comes from the manifest (meta-data lcm_push_type); the device token is sent
     * to the server while a user is logged in.
     */
    private static void initPush(final Activity activity) {
        // Created once until onDestroy; a second launch session keeps the provider that exists.
        if (sPushProvider != null) {
            return;
        }
        sPushProvider = PushMessageProvider.getInstance(activity, Utils.getPushType(activity));
        // With no provider for the push type, sPushProvider stays null, so a later launch session
        // tries again.
        if (sPushProvider == null) {
            LCMLog.w(TAG, "no push provider");
            return;
        }
        sPushProvider.onCreate(activity);
        sPushProvider.initPushNotification(activity, new PushMessageProvider.PushMessageListener() {
            @Override
            public void onMessageReceived(String from, String collapseKey, String data) {
                LCMLog.d(TAG, "push message from " + from + ": " + data);
            }

            @Override
            public void onDeletedMessages() {
                LCMLog.d(TAG, "push messages deleted");
            }

            @Override
            public void onMessageSent(String msgId) {
                LCMLog.d(TAG, "push message sent: " + msgId);
            }

            @Override
            public void onSendError(String msgId, String error) {
                LCMLog.w(TAG, "push send error: " + msgId + " " + error);
            }

            @Override
            public void onDeviceTokenRefresh(String deviceToken) {
                // The token is kept even before login; uploadDeviceToken skips it while logged
                // out, and afterLogin sends it.
                sDeviceToken = deviceToken;
                uploadDeviceToken(activity);
            }
        });
    }

    private static void uploadDeviceToken(Activity activity) {
        // Needs both a token and a login; e.g. a token that arrives at launch waits until
        // afterLogin.
        if (TextUtils.isEmpty(sDeviceToken) || !isLoggedIn()) {
            return;
        }
        // Sent with the signature stored by init, which is an empty string when it could not be
        // read.
        UploadTokenTask.getInstance(activity.getApplication()).uploadDeviceToken(sDeviceToken,
                SDKApplication.getSignatureSHA1(), new UploadTokenTask.OnUploadToken() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        LCMLog.d(TAG, "device token uploaded");
                    }

                    @Override
                    public void onError(String error) {
                        LCMLog.w(TAG, "device token upload failed: " + error);
                    }
                });
    }

    private static void hideRatingReminder() {
        if (sRatingReminder != null) {
            // Dismisses only a showing view, but the reference is dropped either way.
            if (sRatingReminder.isShowing()) {
                sRatingReminder.dismiss();
            }
            sRatingReminder = null;
        }
    }
}
