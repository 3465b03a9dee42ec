/*
 * Sends the SDK's account and identity requests to the server through HttpHelper and hands each
 * answer to one of the listener interfaces declared at the end of the class. Each request method
 * asks AuthApiConst for its endpoint, builds a parameter map or query string, and issues an
 * asynchronous GET or POST. The callback logs the response and forwards it as raw text, as a
 * JSONObject, or parsed into IdBean, User or String values. One shared instance keeps the Context
 * from the first getInstance call, and getStoreType reads app info through it. An LCMException
 * while preparing a request is logged, and of all these methods only getFriendsList still answers
 * its callback.
 */
package com.sydelix.lcm.sdk.authorize;

import android.content.Context;
import android.text.TextUtils;

import com.sydelix.lcm.base.Version;
import com.sydelix.lcm.base.callback.OnGetFriends;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.SDKApplication;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCMAuthorizationTask {
    private static final String TAG = LCMAuthorizationTask.class.getSimpleName();
    /**
     * Created by the first getInstance call and returned unchanged afterwards, so a Context passed
     * on any later call is ignored.
     */
    private static LCMAuthorizationTask mInstance;

    /**
     * Read only by getStoreType, for the app info, the package name and the android id.
     */
    private Context mContext;

    private LCMAuthorizationTask(Context context) {
        this.mContext = context;
    }

    public static LCMAuthorizationTask getInstance(Context context) {
        if (mInstance==null) {
            mInstance = new LCMAuthorizationTask(context);
        }

        return mInstance;
    }

    /**
     * Builds the store-type query by hand. The values from the app info go through
     * Utils.encodeUrl; the device values are appended as is. storeType, deviceLanguage,
     * deviceCountry and androidid are left out when empty. LCMException is logged, and
     * UnsupportedEncodingException is only printed; in both cases the listener is not called.
     */
    public void getStoreType(final GetStoreTypeListener getStoreTypeListener) {
        try {
            String url = AuthApiConst.getGetStoreTypeApi();
            StringBuilder sb = new StringBuilder();
            String language = OsUtils.getLanguage();
            String country = OsUtils.getCountry();
            String storeType = LCMAppInfoUtils.loadAppInfo(mContext).get(LCMSDK.AppInfoKeyEnum.STORETYPE);
            // The query string on the AuthApiConst base URL starts here with '?', and every later
            // parameter is joined with '&'.
            sb.append("?bundleId="); sb.append(Utils.encodeUrl(Utils.getPackageName(mContext)));
            sb.append("&signatureSHA1="); sb.append(Utils.encodeUrl(SDKApplication.getSignatureSHA1()));

            String affcode = LCMAppInfoUtils.loadAppInfo(mContext).get(LCMSDK.AppInfoKeyEnum.AFFCODE);
            // A missing affcode becomes the empty string, so affcode= is always sent, unlike the
            // optional parameters further down.
            if (affcode == null) {
                affcode = "";
            }
            sb.append("&affcode="); sb.append(Utils.encodeUrl(affcode));

            // appVersion and productId have no null guard. String.valueOf gives the text "null"
            // for a missing value.
            sb.append("&appVersion=");
            sb.append(Utils.encodeUrl(String.valueOf(LCMAppInfoUtils.loadAppInfo(mContext).get(LCMSDK.AppInfoKeyEnum.APPVERSION))));

            sb.append("&sdkVersion=");
            // SDK_VERSION is appended without going through Utils.encodeUrl.
            sb.append(Version.SDK_VERSION);

            sb.append("&productId=");
            sb.append(Utils.encodeUrl(String.valueOf(LCMAppInfoUtils.loadAppInfo(mContext).get(LCMSDK.AppInfoKeyEnum.PRODUCTID))));

            // Example: with storeType empty, language en, country US and no android id, the query
            // ends with &productId=<encoded id>&deviceLanguage=en&deviceCountry=US.
            if (!TextUtils.isEmpty(storeType)) {
                sb.append("&storeType=");
                sb.append(Utils.encodeUrl(storeType));
            }

            if (!TextUtils.isEmpty(language)) {
                sb.append("&deviceLanguage=");
                sb.append(language);
            }

            if (!TextUtils.isEmpty(country)) {
                sb.append("&deviceCountry=");
                sb.append(country);
            }

            String androidId = OsUtils.getAndroidIdStr(mContext);
            if (!TextUtils.isEmpty(androidId)) {
                sb.append("&androidid=");
                sb.append(androidId);
            }

            // The full URL is handed on, and doGetStoreType writes all of it to the info log,
            // including the android id.
            url = url + sb.toString();
            doGetStoreType(url, getStoreTypeListener);
        } catch (LCMException e) {
            LCMLog.e(TAG, "getStoreType failed", e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Issues a GET with no extra parameters and forwards the response string unparsed. On failure
     * the error is wrapped in a new HttpError before it reaches the listener.
     */
    private void doGetStoreType(String url, final GetStoreTypeListener getStoreTypeListener) {
        LCMLog.i(TAG, "getStoreType request/url=" + url);
        HttpHelper.obtain().get(url, null, new IHttpCallBack() {
            @Override
            public void onSuccess(String response) {
                LCMLog.i(TAG, "getStoreType response:" + response);
                getStoreTypeListener.onSuccess(response);
            }

            @Override
            public void onFailure(HttpError error) {
                LCMLog.e(TAG, "getStoreType error"+error);
                getStoreTypeListener.onError(new HttpError(error));
            }
        });
    }

    /**
     * GET to the link-info endpoint with no parameters. The response text reaches the listener
     * unparsed, and failures are rewrapped in a new HttpError, as in doGetStoreType. An
     * LCMException is only logged, and the listener gets no call.
     */
    public void getLinkInfo(final GetLinkInfoListener getLinkInfoListener) {
        try {
            String url = AuthApiConst.getGetLinkInfoApi();
            LCMLog.i(TAG, "getLinkInfo request/url=" + url);
            HttpHelper.obtain().get(url, null, new IHttpCallBack() {
                @Override
                public void onSuccess(String response) {
                    LCMLog.i(TAG, "getLinkInfo response:" + response);
                    getLinkInfoListener.onSuccess(response);
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "getLinkInfo error"+error);
                    getLinkInfoListener.onError(new HttpError(error));
                }
            });
        } catch (LCMException e) {
            LCMLog.e(TAG, "getLinkInfo failed", e);
        }
    }

    /**
     * Posts social_type, social_account and social_info from socialInfo. The JSON reply and any
     * HttpError are passed on unchanged. socialInfo must not be null, because its getters run
     * before the request and a NullPointerException is not caught by the LCMException handler.
     */
    public void linkAccount(SocialInfo socialInfo, final LinkAccountListener linkAccountListener) {
        try {
            String url = AuthApiConst.getLinkAccountApi();
            Map<String, Object> map = new HashMap<>();
            map.put("social_type", socialInfo.getSocialType());
            map.put("social_account", socialInfo.getSocialAccount());
            map.put("social_info", socialInfo.getSocialInfo());
            LCMLog.i(TAG, "linkAccount url: " + url);
            HttpHelper.obtain().post(url, map, new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    LCMLog.i(TAG, "linkAccount response:" + response);
                    linkAccountListener.onSuccess(response);
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "linkAccount error", error);
                    linkAccountListener.onError(error);
                }
            });
        } catch (LCMException e) {
            LCMLog.e(TAG, "linkAccount failed", e);
        }
    }


    /**
     * Only social_type is sent. The JSON reply is logged and dropped, so the listener learns only
     * that the call succeeded.
     */
    public void unlinkAccount(SocialInfo socialInfo, final UnlinkAccountListener unlinkAccountListener) {
        try {
            String url = AuthApiConst.getUnlinkAccountApi();
            Map<String, Object> map = new HashMap<>();
            map.put("social_type", socialInfo.getSocialType());
            LCMLog.i(TAG, "unlinkAccount url: " + url);
            HttpHelper.obtain().post(url, map, new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    LCMLog.i(TAG, "unlinkAccount response:" + response);
                    unlinkAccountListener.onSuccess();
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "unlinkAccount error", error);
                    unlinkAccountListener.onError(error);
                }
            });
        } catch (LCMException e) {
            LCMLog.e(TAG, "unlinkAccount failed", e);
        }
    }

    /**
     * Posts the same three social fields as linkAccount, to the load-account endpoint, and
     * forwards the reply and the error unchanged.
     */
    public void loadAccount(SocialInfo socialInfo, final LoadAccountListener loadAccountListener) {
        try {
            String url = AuthApiConst.getLoadAccountApi();
            Map<String, Object> map = new HashMap<>();
            map.put("social_type", socialInfo.getSocialType());
            map.put("social_account", socialInfo.getSocialAccount());
            map.put("social_info", socialInfo.getSocialInfo());
            LCMLog.i(TAG, "loadAccount url: " + url);
            HttpHelper.obtain().post(url, map, new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    LCMLog.i(TAG, "loadAccount response:" + response);
                    loadAccountListener.onSuccess(response);
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "loadAccount error", error);
                    loadAccountListener.onError(error);
                }
            });
        } catch (LCMException e) {
            LCMLog.e(TAG, "loadAccount failed", e);
        }
    }

    /**
     * Posts the same three social fields as linkAccount, to the link-or-load endpoint, and
     * forwards the reply and the error unchanged.
     */
    public void linkOrLoadAccount(SocialInfo socialInfo, final LinkOrLoadAccountListener linkOrLoadAccountListener) {
        try {
            String url = AuthApiConst.getLinkOrLoadAccountApi();
            Map<String, Object> map = new HashMap<>();
            map.put("social_type", socialInfo.getSocialType());
            map.put("social_account", socialInfo.getSocialAccount());
            map.put("social_info", socialInfo.getSocialInfo());
            LCMLog.i(TAG, "linkOrLoadAccount url: " + url);
            HttpHelper.obtain().post(url, map, new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    LCMLog.i(TAG, "linkOrLoadAccount response:" + response);
                    linkOrLoadAccountListener.onSuccess(response);
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "linkOrLoadAccount error", error);
                    linkOrLoadAccountListener.onError(error);
                }
            });
        } catch (LCMException e) {
            LCMLog.e(TAG, "linkAccount failed", e);
        }
    }

    /**
     * Turns the lids array of the reply into IdBean objects, passing each element read with
     * getString to IdBean.parseFromJson. onSuccess is called with a non-null list even when the
     * reply cannot be fully read.
     */
    public void getAllUserIds(final GetAllUserIdsListener getAllUserIdsListener) {
        try {
            String url = AuthApiConst.getGetAllUserIdsApi();
            LCMLog.i(TAG, "getAllUserIds request/url=" + url);
            HttpHelper.obtain().get(url, null, new IHttpCallBack() {
                @Override
                public void onSuccess(String response) {
                    LCMLog.i(TAG, "getAllUserIds response:" + response);
                    List<IdBean> idBeanList = new ArrayList<>();
                    try {
                        // optJSONArray yields null when lids is absent or is not an array, and the
                        // list then stays empty.
                        JSONArray jsonArray = new JSONObject(response).optJSONArray("lids");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String jsonStr = jsonArray.getString(i);
                                idBeanList.add(IdBean.parseFromJson(jsonStr));
                            }
                        }
                    } catch (JSONException e) {
                        // A JSONException stops the loop, but the list keeps the entries parsed
                        // before it and still goes to onSuccess. A malformed reply therefore
                        // arrives as a shorter list rather than as an error.
                        LCMLog.e(TAG, "json error", e);
                    }
                    getAllUserIdsListener.onSuccess(idBeanList);
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "getAllUserIds error", error);
                    getAllUserIdsListener.onError(error);
                }
            });
        } catch (LCMException e) {
            LCMLog.e(TAG, "getAllUserIds failed", e);
        }
    }

    public void resetUser(final ResetUserListener resetUserListener) {
        try {
            String url = AuthApiConst.getResetUserApi();
            LCMLog.i(TAG, "resetUser request/url=" + url);
            // An empty map is posted, so the request carries no body parameters.
            HttpHelper.obtain().post(url, new HashMap(), new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    LCMLog.i(TAG, "resetUser response:" + response);
                    // optJSONObject returns null when a key is missing or is not an object, and
                    // the matching User is then null. optString gives the empty string when
                    // accessToken is absent.
                    JSONObject resetUserBefore = response.optJSONObject("userInfoBefore");
                    JSONObject resetUserAfter = response.optJSONObject("userInfoAfter");
                    String accessToken = response.optString("accessToken");
                    // Each object that is present is turned back into text for User.parseFromJson.
                    User user1 = resetUserBefore == null ? null : User.parseFromJson(resetUserBefore.toString());
                    User user2 = resetUserAfter == null ? null : User.parseFromJson(resetUserAfter.toString());
                    resetUserListener.onSuccess(user1, user2, accessToken);
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "resetUser error", error);
                    resetUserListener.onError(error);
                }
            });
        } catch (LCMException e) {
            LCMLog.e(TAG, "resetUser failed", e);
        }
    }

    public void switchUser(String userId, final SwitchUserListener switchUserListener) {
        try {
            String url = AuthApiConst.getSwitchUserApi();
            Map<String, Object> map = new HashMap<>();
            // The target user id is sent under the key targetLid.
            map.put("targetLid", userId);
            LCMLog.i(TAG, "switchUser url: " + url);
            HttpHelper.obtain().post(url, map, new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    LCMLog.i(TAG, "switchUser response:" + response);
                    // The reply is read the same way as in resetUser: either User may be null and
                    // the token may be empty.
                    JSONObject temp = response.optJSONObject("userInfoBefore");
                    JSONObject temp1 = response.optJSONObject("userInfoAfter");
                    String accessToken = response.optString("accessToken");
                    User user1 = temp == null ? null : User.parseFromJson(temp.toString());
                    User user2 = temp1 == null ? null : User.parseFromJson(temp1.toString());
                    switchUserListener.onSuccess(user1, user2, accessToken);
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "switchUser error", error);
                    switchUserListener.onError(error);
                }
            });
        } catch (LCMException e) {
            LCMLog.e(TAG, "switchUser failed", e);
        }
    }

    /**
     * Answers with null on every failure path and on empty input, so a null result does not tell
     * those cases apart. An empty lidLists array is the only way to get an empty list.
     */
    public void getFriendsList(final List<String> lid, final OnGetFriends callback) {
        try {
            String url = AuthApiConst.getFriendsListApi();
            // The endpoint is looked up before this check, so an LCMException from the lookup also
            // ends in a null answer through the catch below. A null or empty lid list returns null
            // without sending any request.
            if (lid == null || lid.isEmpty()) {
                callback.onGetFriends(null);
                return;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("fidList", lid);
            LCMLog.i(TAG, "getFriendsList url: " + url);
            HttpHelper.obtain().post(url, map, new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    LCMLog.i(TAG, "getFriendsList response:" + response);
                    try {
                        JSONArray jsonArray = response.optJSONArray("lidLists");
                        // A reply without an lidLists array gives null, while an empty array gives
                        // an empty list.
                        if (jsonArray == null) {
                            callback.onGetFriends(null);
                            return;
                        }
                        List<String> lidList = new ArrayList<>();
                        // Example: lidLists ["a","b"] reaches the callback as the list a, b, in
                        // the same order.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String jsonStr = jsonArray.getString(i);
                            lidList.add(jsonStr);
                        }
                        callback.onGetFriends(lidList);
                    } catch (JSONException e) {
                        LCMLog.e(TAG, "json error", e);
                        callback.onGetFriends(null);
                    }
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "getFriendsList error", error);
                    callback.onGetFriends(null);
                }
            });
        } catch (LCMException e) {
            LCMLog.e(TAG, "getFriendsList failed", e);
            callback.onGetFriends(null);
        }
    }

    /**
     * onSuccess receives the raw response text of the store-type request.
     */
    public interface GetStoreTypeListener {
        void onSuccess(String result);
        void onError(HttpError error);

    }

    public interface GetLinkInfoListener {
        void onSuccess(String linkInfo);
        void onError(HttpError error);
    }

    public interface LinkAccountListener {
        void onSuccess(JSONObject resultObj);
        void onError(HttpError error);
    }

    public interface UnlinkAccountListener {
        void onSuccess();
        void onError(HttpError error);
    }

    public interface LoadAccountListener {
        void onSuccess(JSONObject resultObj);
        void onError(HttpError error);
    }

    public interface LinkOrLoadAccountListener {
        void onSuccess(JSONObject resultObj);

        void onError(HttpError error);
    }

    /**
     * On success the list is never null, but it may be empty.
     */
    public interface GetAllUserIdsListener {
        void onSuccess(List<IdBean> idBeanList);
        void onError(HttpError error);
    }

    /**
     * user is built from userInfoBefore and user2 from userInfoAfter. Either may be null, and
     * accessToken may be empty.
     */
    public interface ResetUserListener {
        void onSuccess(User user, User user2, String accessToken);
        void onError(HttpError error);
    }

    /**
     * The arguments have the same meaning as in ResetUserListener.
     */
    public interface SwitchUserListener {
        void onSuccess(User user, User user2, String accessToken);
        void onError(HttpError error);
    }
}
