/*
 * Holds a user's profile fields, filled from JSON by Gson, and runs account operations that tie
 * social logins to an LCM account. The link, load and link-or-load entry points check their
 * arguments first. For social types other than "oneTimeCode" they then resolve a SocialProvider,
 * fetch the social account and copy it into the caller's SocialInfo before handing off to a
 * private do method that calls LCMAuthorizationTask. Loads that succeed pass the access token to
 * the Session singleton and the new user to SDKApplication. Link-info and unlink requests skip the
 * provider step and go straight to LCMAuthorizationTask.
 */
package com.sydelix.lcm.sdk.user;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.SDKApplication;
import com.sydelix.lcm.sdk.authorize.LCMAuthorizationTask;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.socialprovider.SocialProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come either from Gson in parseFromJson, which matches JSON keys to field names, or
 * from the full constructor. The account methods never read or change these fields, so any
 * instance, even an empty one, can serve as the entry point for them.
 */
public class User {
    private static final String TAG = "User";

    /**
     * Filled from the JSON keys userId, city, stateprov, country, region and storeAccount; a
     * missing userId stays 0 and missing objects stay null.
     */
    private long userId;
    private String city;
    private String stateprov;
    private String country;
    private String region;
    private StoreAccount storeAccount;

    /**
     * No-argument constructor, so Gson can create an instance before it sets the fields.
     */
    public User() {

    }

    public User(long userId, String city, String stateprov, String country, String region, StoreAccount storeAccount) {
        this.userId = userId;
        this.city = city;
        this.stateprov = stateprov;
        this.country = country;
        this.region = region;
        this.storeAccount = storeAccount;
    }

    /**
     * Builds a new Gson with a fixed date pattern on each call and maps the JSON onto a User. It
     * is used by doLCMLoad and doLCMLinkOrLoad on the userInfoBefore and userInfoAfter objects,
     * and the whole input string is written to the debug log first.
     */
    public static User parseFromJson(String json) {
        LCMLog.d(TAG, "parseFromJson json=" + json);
        GsonBuilder gsonb = new GsonBuilder();
        gsonb.setDateFormat("yyyy-MM-dd'T'hh:mm:ss");
        Gson gson = gsonb.create();
        return gson.fromJson(json, User.class);
    }

    public long getUserId() {
        return userId;
    }

    public String getCity() {
        return city;
    }

    public String getStateprov() {
        return stateprov;
    }

    public void setStateprov(String stateprov) {
        this.stateprov = stateprov;
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

    public void setStoreAccount(StoreAccount storeAccount) {
        this.storeAccount = storeAccount;
    }

    public StoreAccount getStoreAccount() {
        return storeAccount;
    }

    /**
     * Asks the server for the social accounts linked to the user and returns them as SocialInfo
     * objects taken from the "socialList" array in the response. If that key is absent, the
     * callback gets an empty list; if parsing fails partway, the entries read so far are still
     * delivered. In both cases the error is null.
     */
    public void getLinkInfo(final Activity activity, final GetLinkInfoCallback callback) {
        LCMLog.d(TAG, "Invoke getLinkInfo()");
        if (activity == null || callback == null) {
            String errorMsg = "activity & callback can not be null";
            LCMLog.e(TAG, "getLinkInfo error. errorMsg: " + errorMsg);
            callback.onComplete(null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
            return;
        }

        // The listener runs once LCMAuthorizationTask finishes; a server error gives a null list
        // and an LCMError tagged AUTH_GET_LINK_INFO_ERROR.
        LCMAuthorizationTask.getInstance(activity).getLinkInfo(new LCMAuthorizationTask.GetLinkInfoListener() {
            @Override
            public void onSuccess(String json) {
                LCMLog.d(TAG, "getLinkInfo success");
                List<SocialInfo> socialInfoList = new ArrayList<SocialInfo>();

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray jsonArray = jsonObject.optJSONArray("socialList");
                    // The null check in the loop condition ends the loop at once when socialList
                    // is missing instead of throwing. For a response such as
                    // {"socialList":[{...},{...}]} the loop runs twice and adds two entries.
                    for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
                        SocialInfo info = SocialInfo.parseFromJson(jsonArray.getJSONObject(i).toString());
                        socialInfoList.add(info);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callback.onComplete(socialInfoList, null);
            }

            @Override
            public void onError(HttpError error) {
                LCMLog.e(TAG, "getLinkInfo error", error);
                callback.onComplete(null, new LCMError(error, LCMError.ErrorType.AUTH_GET_LINK_INFO_ERROR));
            }
        });
    }

    /**
     * Links a social account to the LCM account: resolves the provider, fetches the social
     * account, then passes the filled SocialInfo to doLCMLink. Any failure before the server call
     * reports a null socialType and accountJson together with an LCMError.
     */
    public void linkAccount(final Activity activity, final SocialInfo socialInfo, final LinkAccountCallback callback) {
        LCMLog.d(TAG, "Invoke linkAccount()");
        if (activity == null || socialInfo == null || callback == null) {
            String errorMsg = "activity & socialInfo & callback can not be null";
            android.util.Log.e(TAG, "linkAccount error. errorMsg: " + errorMsg);
            callback.onComplete(null, null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
            return;
        }

        LCMLog.d(TAG, socialInfo.toString());
        // The "oneTimeCode" type skips the social provider step and sends the SocialInfo to the
        // server with whatever account fields it already carries.
        if ("oneTimeCode".equals(socialInfo.getSocialType())) {
            doLCMLink(activity, socialInfo, callback);
            return;
        }

        SocialProvider socialProvider = null;

        // Without an Application, a new provider is created on every call and not cached. With
        // one, the shared map in SDKApplication is checked by social type, and a newly created
        // provider is stored there only if creation returned non-null, so a failed creation is
        // tried again on the next call.
        Application application = activity.getApplication();
        if (application == null) {
            socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
        } else {
            if (SDKApplication.getAllSocialProviders().containsKey(socialInfo.getSocialType())) {
                socialProvider = SDKApplication.getAllSocialProviders().get(socialInfo.getSocialType());
            } else {
                LCMLog.d("======getSocialType()", socialInfo.getSocialType());
                socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
                if (socialProvider != null) {
                    SDKApplication.putSocialProvider(socialInfo.getSocialType(), socialProvider);
                }
            }
        }

        // A null provider means no provider could be obtained for this social type; this is
        // reported as INIT_SOCIAL_PROVIDER_ERROR before any network request.
        if (socialProvider == null) {
            LCMLog.e(TAG, "socialProvider is null.Skip linkAccount.");
            callback.onComplete(null, null, new LCMError(LCMError.ErrorType.INIT_SOCIAL_PROVIDER_ERROR));
            return;
        }

        // A null app id is passed to the provider as an empty string.
        String socialAppid;
        if (socialInfo.getSocialAppId() == null) {
            socialAppid = "";
        } else {
            socialAppid = socialInfo.getSocialAppId();
        }

        // On success the social userId becomes the SocialInfo's account and the full social JSON
        // is kept as its info string; optString yields an empty string when userId is absent.
        // These writes change the caller's SocialInfo object.
        socialProvider.getSocialAccount(activity, socialAppid, new SocialProvider.OnGetSocialAccount() {
            @Override
            public void onSuccess(JSONObject socialJson) {
                android.util.Log.d(TAG, "linkAccount/getSocialAccount success. socialJson=" + socialJson);

                socialInfo.setSocialAccount(socialJson.optString("userId"));
                socialInfo.setSocialInfo(socialJson.toString());

                LCMLog.d(TAG, "doLCMLink >> socialInfo ");
                doLCMLink(activity, socialInfo, callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LCMLog.e(TAG, "linkAccount/getSocialAccount error. errorCode: " + errorCode + "; errorMsg: " + errorMessage);
                // The provider's error code and message go into the LCMError unchanged, tagged
                // AUTH_SOCIAL_ACCOUNT_ERROR.
                callback.onComplete(null, null, new LCMError(errorCode, errorMessage, LCMError.ErrorType.AUTH_SOCIAL_ACCOUNT_ERROR));
            }
        });
    }

    /**
     * Removes a social link from the LCM account. Unlike link and load, it never contacts the
     * social provider: the SocialInfo is sent to the server as given.
     */
    public void unlinkAccount(final Activity activity, final SocialInfo socialInfo, final UnlinkAccountCallback callback) {
        LCMLog.d(TAG, "Invoke loadAccount()");
        if (activity == null || socialInfo == null || callback == null) {
            String errorMsg = "activity & socialInfo & callback can not be null";
            android.util.Log.e(TAG, "UnlinkAccount error. errorMsg: " + errorMsg);
            callback.onComplete(false, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
            return;
        }

        LCMLog.d(TAG, socialInfo.toString());
        doLCMUnlink(activity, socialInfo, callback);

    }

    /**
     * Switches to the LCM account tied to the social login. The provider and app id steps match
     * linkAccount; the difference is the handoff to doLCMLoad, whose callback returns the new and
     * previous users and the access token.
     */
    public void loadAccount(final Activity activity, final SocialInfo socialInfo, final LoadAccountCallback callback) {
        LCMLog.d(TAG, "Invoke loadAccount()");
        if (activity == null || socialInfo == null || callback == null) {
            String errorMsg = "activity & socialInfo & callback can not be null";
            android.util.Log.e(TAG, "loadAccount error. errorMsg: " + errorMsg);
            callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
            return;
        }

        LCMLog.d(TAG, socialInfo.toString());
        if ("oneTimeCode".equals(socialInfo.getSocialType())) {
            doLCMLoad(activity, socialInfo, callback);
            return;
        }

        SocialProvider socialProvider = null;

        Application application = activity.getApplication();
        if (application == null) {
            socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
        } else {
            if (SDKApplication.getAllSocialProviders().containsKey(socialInfo.getSocialType())) {
                socialProvider = SDKApplication.getAllSocialProviders().get(socialInfo.getSocialType());
            } else {
                LCMLog.d("======getSocialType()", socialInfo.getSocialType());
                socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
                if (socialProvider != null) {
                    SDKApplication.putSocialProvider(socialInfo.getSocialType(), socialProvider);
                }
            }
        }

        if (socialProvider == null) {
            LCMLog.e(TAG, "socialProvider is null.Skip loadAccount.");
            callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.INIT_SOCIAL_PROVIDER_ERROR));
            return;
        }

        String socialAppid;
        if (socialInfo.getSocialAppId() == null) {
            socialAppid = "";
        } else {
            socialAppid = socialInfo.getSocialAppId();
        }

        socialProvider.getSocialAccount(activity, socialAppid, new SocialProvider.OnGetSocialAccount() {
            @Override
            public void onSuccess(JSONObject socialJson) {
                android.util.Log.d(TAG, "loadAccount/getSocialAccount success. socialJson=" + socialJson);

                socialInfo.setSocialAccount(socialJson.optString("userId"));
                socialInfo.setSocialInfo(socialJson.toString());

                doLCMLoad(activity, socialInfo, callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LCMLog.e(TAG, "loadAccount/getSocialAccount error. errorCode: " + errorCode + "; errorMsg: " + errorMessage);
                callback.onComplete(null, null, null, new LCMError(errorCode, errorMessage, LCMError.ErrorType.AUTH_SOCIAL_ACCOUNT_ERROR));
            }
        });
    }

    /**
     * Lets the server decide between linking and loading for the given social login. Preparation
     * is the same as in linkAccount and loadAccount, and doLCMLinkOrLoad then tells the two
     * outcomes apart by the response code. Early failures report all five result values as null.
     */
    public void linkOrLoadAccount(final Activity activity, final SocialInfo socialInfo, final LinkOrLoadAccountCallback callback) {
        LCMLog.d(TAG, "Invoke linkOrLoadAccount()");
        if (activity == null || socialInfo == null || callback == null) {
            String errorMsg = "activity & socialInfo & callback can not be null";
            android.util.Log.e(TAG, "linkOrLoadAccount error. errorMsg: " + errorMsg);
            callback.onComplete(null, null, null, null, null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
            return;
        }

        LCMLog.d(TAG, socialInfo.toString());
        if ("oneTimeCode".equals(socialInfo.getSocialType())) {
            doLCMLinkOrLoad(activity, socialInfo, callback);
            return;
        }

        SocialProvider socialProvider = null;

        Application application = activity.getApplication();
        if (application == null) {
            socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
        } else {
            if (SDKApplication.getAllSocialProviders().containsKey(socialInfo.getSocialType())) {
                socialProvider = SDKApplication.getAllSocialProviders().get(socialInfo.getSocialType());
            } else {
                LCMLog.d("======getSocialType()", socialInfo.getSocialType());
                socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
                if (socialProvider != null) {
                    SDKApplication.putSocialProvider(socialInfo.getSocialType(), socialProvider);
                }
            }
        }

        if (socialProvider == null) {
            LCMLog.e(TAG, "socialProvider is null.Skip linkOrLoadAccount.");
            callback.onComplete(null, null, null, null, null, new LCMError(LCMError.ErrorType.INIT_SOCIAL_PROVIDER_ERROR));
            return;
        }

        String socialAppid;
        if (socialInfo.getSocialAppId() == null) {
            socialAppid = "";
        } else {
            socialAppid = socialInfo.getSocialAppId();
        }

        socialProvider.getSocialAccount(activity, socialAppid, new SocialProvider.OnGetSocialAccount() {
            @Override
            public void onSuccess(JSONObject socialJson) {
                android.util.Log.d(TAG, "linkOrLoadAccount/getSocialAccount success. socialJson=" + socialJson);

                socialInfo.setSocialAccount(socialJson.optString("userId"));
                socialInfo.setSocialInfo(socialJson.toString());

                doLCMLinkOrLoad(activity, socialInfo, callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LCMLog.e(TAG, "linkOrLoadAccount/getSocialAccount error. errorCode: " + errorCode + "; errorMsg: " + errorMessage);
                callback.onComplete(null, null, null, null, null, new LCMError(errorCode, errorMessage, LCMError.ErrorType.AUTH_SOCIAL_ACCOUNT_ERROR));
            }
        });
    }

    /**
     * Sends the link request and packs the outcome into one JSON string for the callback. The key
     * serverInfo holds the raw response, socialInfo holds the parsed social JSON and socialAccount
     * holds the response message.
     */
    private void doLCMLink(final Activity activity, final SocialInfo socialInfo, final LinkAccountCallback callback) {
        LCMAuthorizationTask.getInstance(activity).linkAccount(socialInfo, new LCMAuthorizationTask.LinkAccountListener() {

            @Override
            public void onSuccess(JSONObject response) {
                int code = 0;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("serverInfo", response);
                // If the stored social info string is missing or is not valid JSON, the exception
                // is swallowed and the result simply has no socialInfo key; the generic catch
                // covers failures other than JSONException.
                try {
                    JSONObject jsonObject = new JSONObject(socialInfo.getSocialInfo());

                    map.put("socialInfo", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LCMLog.i(TAG, "doLCMLink response:" + response);
                // optInt gives 0 when code is absent. For a response {"code":200,"message":"m"},
                // code becomes 200 and socialAccount becomes "m".
                if (response != null) {
                    code = response.optInt("code");
                    String message = response.optString("message");
                    map.put("socialAccount", message);
                }
                JSONObject jsonObject = new JSONObject(map);
                LCMLog.i(TAG, "account:" + jsonObject.toString());
                // Both branches deliver the same arguments with a null error, so a rejected link
                // shows to callers only through the code inside serverInfo.
                if (code == 200) {
                    LCMLog.d(TAG, "linkAccount success");
                    callback.onComplete(socialInfo.getSocialType(),  jsonObject.toString(), null);
                } else {
                    LCMLog.d(TAG, "linkAccount failed. response:" + response);
                    callback.onComplete(socialInfo.getSocialType(),  jsonObject.toString(), null);
                }
            }

            @Override
            public void onError(HttpError error) {
                LCMLog.e(TAG, "linkAccount error", error);
                // On a server error, the account fields written during getSocialAccount are
                // cleared from the caller's SocialInfo before AUTH_LINK_ACCOUNT_ERROR is reported.
                socialInfo.setSocialAccount(null);
                socialInfo.setSocialInfo(null);

                callback.onComplete(null, null, new LCMError(error, LCMError.ErrorType.AUTH_LINK_ACCOUNT_ERROR));
            }
        });
    }

    private void doLCMUnlink(final Activity activity, final SocialInfo socialInfo, final UnlinkAccountCallback callback) {
        // Maps the listener's success to true, and any HttpError to false with
        // AUTH_UNLINK_ACCOUNT_ERROR.
        LCMAuthorizationTask.getInstance(activity).unlinkAccount(socialInfo, new LCMAuthorizationTask.UnlinkAccountListener() {

            @Override
            public void onSuccess() {
                callback.onComplete(true, null);
            }

            @Override
            public void onError(HttpError error) {
                LCMLog.e(TAG, "unlinkAccount error", error);
                callback.onComplete(false, new LCMError(error, LCMError.ErrorType.AUTH_UNLINK_ACCOUNT_ERROR));
            }
        });
    }

    /**
     * Sends the load request and turns userInfoBefore and userInfoAfter into the old and new User
     * objects; each stays null when its key is missing or the response is null.
     */
    private void doLCMLoad(final Activity activity, final SocialInfo socialInfo, final LoadAccountCallback callback) {
        LCMAuthorizationTask.getInstance(activity).loadAccount(socialInfo, new LCMAuthorizationTask.LoadAccountListener() {

            @Override
            public void onSuccess(JSONObject response) {
                User newUser = null;
                User oldUser = null;
                String accessToken = null;

                if (response != null) {
                    JSONObject userInfoBefore = response.optJSONObject("userInfoBefore");
                    JSONObject userInfoAfter = response.optJSONObject("userInfoAfter");
                    // optString returns an empty string when accessToken is absent, so the token
                    // stays null only when the whole response is null.
                    accessToken = response.optString("accessToken");

                    if (userInfoBefore != null)
                        oldUser = User.parseFromJson(userInfoBefore.toString());
                    if (userInfoAfter != null)
                        newUser = User.parseFromJson(userInfoAfter.toString());
                }

                // The token and new user are passed to Session and SDKApplication unconditionally,
                // even when empty or null. The load branch of doLCMLinkOrLoad differs here and
                // passes them on only for a non-empty token.
                Session.getInstance().setLcmAccessToken(accessToken);
                SDKApplication.setUser(newUser);

                callback.onComplete(newUser, oldUser, accessToken, null);
            }

            @Override
            public void onError(HttpError error) {
                LCMLog.e(TAG, "loadAccount error", error);
                callback.onComplete(null, null, null, new LCMError(error, LCMError.ErrorType.AUTH_LOAD_ACCOUNT_ERROR));
            }
        });
    }

    /**
     * Sends the combined request and builds the same serverInfo, socialInfo and socialAccount JSON
     * as doLCMLink. It also parses the old and new users and the token the way doLCMLoad does, so
     * its callback carries both results.
     */
    private void doLCMLinkOrLoad(final Activity activity, final SocialInfo socialInfo, final LinkOrLoadAccountCallback callback) {
        LCMAuthorizationTask.getInstance(activity).linkOrLoadAccount(socialInfo, new LCMAuthorizationTask.LinkOrLoadAccountListener() {

            @Override
            public void onSuccess(JSONObject response) {

                // The response carries the access token, so it is not logged
                LCMLog.d(TAG, "linkOrLoadAccount onSuccess.");
                int code = 0;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("serverInfo", response);
                try {
                    JSONObject jsonObject = new JSONObject(socialInfo.getSocialInfo());

                    map.put("socialInfo", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                User newUser = null;
                User oldUser = null;
                String accessToken = null;

                if (response != null) {
                    // code stays 0 when the response is null or has no code field, which sends the
                    // flow down the load branch below.
                    code = response.optInt("code");
                    String message = response.optString("message");

                    JSONObject userInfoBefore = response.optJSONObject("userInfoBefore");
                    JSONObject userInfoAfter = response.optJSONObject("userInfoAfter");
                    accessToken = response.optString("accessToken");

                    if (userInfoBefore != null)
                        oldUser = User.parseFromJson(userInfoBefore.toString());
                    if (userInfoAfter != null)
                        newUser = User.parseFromJson(userInfoAfter.toString());

                    map.put("socialAccount", message);
                }
                JSONObject jsonObject = new JSONObject(map);
                // A non-zero code marks a link, anything else is handled as a load
                if (code != 0 ) {
                    LCMLog.d(TAG, "linkOrLoadAccount success. It's a LINK process.");
                    // Success and failure call the callback with the same arguments. Session and
                    // SDKApplication are not touched on this path, even if a token came back.
                    if (code == 200) {
                        LCMLog.d(TAG, "Link process success.");
                        callback.onComplete(socialInfo.getSocialType(), jsonObject.toString(), newUser, oldUser, accessToken, null);
                    } else {
                        LCMLog.d(TAG, "Link process failed. code:" + code);
                        callback.onComplete(socialInfo.getSocialType(), jsonObject.toString(), newUser, oldUser, accessToken, null);
                    }
                } else {
                    LCMLog.d(TAG, "linkOrLoadAccount success. It's a LOAD process.");
                    // TextUtils.isEmpty treats both null and the empty string from optString as no
                    // token. For example, a response without accessToken leaves the session and
                    // the stored user unchanged.
                    if (!TextUtils.isEmpty(accessToken)) {
                        Session.getInstance().setLcmAccessToken(accessToken);
                        SDKApplication.setUser(newUser);
                    }

                    callback.onComplete(socialInfo.getSocialType(), jsonObject.toString(), newUser, oldUser, accessToken, null);
                }
            }

            @Override
            public void onError(HttpError error) {
                LCMLog.e(TAG, "linkOrLoadAccount error", error);
                // Clears the social fields on error, as doLCMLink does, then reports
                // AUTH_LINKORLOAD_ACCOUNT_ERROR with every other value null.
                socialInfo.setSocialAccount(null);
                socialInfo.setSocialInfo(null);

                callback.onComplete(null, null, null, null, null, new LCMError(error, LCMError.ErrorType.AUTH_LINKORLOAD_ACCOUNT_ERROR));
            }
        });
    }


    /**
     * Text form for logging, with storeAccount rendered through its own toString. A user with
     * userId 5 and no other fields gives {userId:5, city:null, stateprov:null, country:null,
     * region:null, storeAccount:null}.
     */
    @Override
    public String toString() {
        return "{userId:" + userId + ", city:" + city + ", stateprov:"
                + stateprov + ", country:" + country + ", region:" + region + ", storeAccount:" + storeAccount + "}";
    }

    /**
     * Receives the parsed link list, or a null list together with an error.
     */
    public interface GetLinkInfoCallback {
        void onComplete(List<SocialInfo> socialInfoList, LCMError error);
    }

    /**
     * socialType and accountJson are set whenever the server answered, whatever its code; on
     * failure both are null and error is set.
     */
    public interface LinkAccountCallback {
        void onComplete(String socialType, String accountJson, LCMError error);
    }

    /**
     * result is true only when the server reported the unlink as successful.
     */
    public interface UnlinkAccountCallback {
        void onComplete(boolean result, LCMError error);
    }

    /**
     * newUser and oldUser come from userInfoAfter and userInfoBefore; all three values are null
     * whenever error is set.
     */
    public interface LoadAccountCallback {
        void onComplete(User newUser, User oldUser, String accessToken, LCMError error);
    }

    /**
     * Combines the link and load results; whenever error is set, every other argument is null.
     */
    public interface LinkOrLoadAccountCallback {
        void onComplete(String socialType, String accountJson, User newUser, User oldUser, String accessToken, LCMError error);
    }
}
