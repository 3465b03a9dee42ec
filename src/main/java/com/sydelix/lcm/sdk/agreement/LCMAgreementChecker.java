/*
 * Decides whether the user must accept an agreement before continuing. check sends the app and
 * device details to the pre-agreement endpoint and stores the returned agreement URL, ID and FAQ
 * switch on BaseApplication, then checkAgreement decides whether a dialog is needed. Accepted
 * agreement IDs, and accepted user-agreement IDs when the server sends one, are kept in a private
 * SharedPreferences file, so an agreement already accepted on this device is not shown again. When
 * a dialog is needed, LCMAgreementWebDialog reports the user's choice: acceptance records the IDs
 * and calls Listener.onChecked, while a decline finishes the activity and ends the process.
 */
package com.sydelix.lcm.sdk.agreement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obtarel.BaseApplication;
import com.sydelix.lcm.base.Version;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.IntentUtils;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.sdk.authorize.AuthApiConst;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class LCMAgreementChecker {

    private static final String TAG = LCMAgreementChecker.class.getSimpleName();

    /**
     * Preference file and its two string-set keys: one set holds accepted agreement IDs, the other
     * accepted user-agreement IDs; this class only ever adds entries to them.
     */
    private static final String SP_CHECK_AGREEMENTS_FILE = "LCM_CHECK_AGREEMENTS_PREFS";
    private static final String SP_AGREEMENTS_CHECKED = "AGREEMENTS_CHECKED";
    private static final String SP_USER_AGREEMENTS_CHECKED = "USER_AGREEMENTS_CHECKED";

    /**
     * Supplies the package name and app info for requests, owns the preference file, hosts the
     * dialog, and is finished when the user declines.
     */
    private final Activity mActivity;

    public LCMAgreementChecker(Activity activity) {
        mActivity = activity;
        LCMLog.init(activity);
    }

    /**
     * Starts an asynchronous request and returns at once; the outcome reaches the listener later
     * through onChecked or onError, or through the dialog flow in checkAgreement.
     */
    public void check(final Listener listener) {
        try {
            String url = AuthApiConst.getPreAgreementApi();
            LCMLog.i(TAG, "Check agreement request/url=" + url);
            Map<String, Object> params = new HashMap<>();
            params.put("bundleId", mActivity.getPackageName());
            params.put("affcode", LCMAppInfoUtils.getAffCode(mActivity));
            params.put("appVersion", LCMAppInfoUtils.getAppVersion(mActivity));
            params.put("sdkVersion", Version.SDK_VERSION);
            params.put("productId", LCMAppInfoUtils.getProductId(mActivity));
            params.put("storeType", LCMAppInfoUtils.getStoreType(mActivity));
            params.put("deviceLanguage", OsUtils.getLanguage());
            params.put("deviceCountry", OsUtils.getCountry());
            HttpHelper.obtain().get(url, params, new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject json) {
                    // optString returns an empty string when the key is absent, so a missing or
                    // empty agreementAppUrl both mean no agreement is required: the stored URL is
                    // cleared and the listener is told the check passed.
                    String agreementAppUrl = json.optString("agreementAppUrl");
                    if ("".equals(agreementAppUrl)) {
                        BaseApplication.setPreAgreementUrl(null);
                        if (null != listener) {
                            listener.onChecked();
                        }
                    } else {
                        BaseApplication.setPreAgreementUrl(agreementAppUrl);
                        // Only used when the response carries a non-empty agreementUserId.
                        String userAgreementUrl  = IntentUtils.concatUrl(agreementAppUrl, "showAGRT=0");
                        String agreementId = json.optString("agreementId");
                        String agreementUserId = json.optString("agreementUserId");
                        // optInt yields 0 when faqSwitch is absent, and that 0 is stored as is.
                        int faqSwitch = json.optInt("faqSwitch");
                        BaseApplication.setFaqShowAgreement(faqSwitch);
                        BaseApplication.setAgreementId(agreementId);
                        // With no user-agreement ID the plain agreement URL is shown; otherwise
                        // the variant with showAGRT=0 appended by concatUrl.
                        if (TextUtils.isEmpty(agreementUserId)) {
                            checkAgreement(agreementAppUrl, agreementId, agreementUserId, listener);
                        } else {
                            checkAgreement(userAgreementUrl, agreementId, agreementUserId, listener);
                        }
                    }
                }

                @Override
                public void onFailure(HttpError error) {
                    // Request failures reach the listener as onError with the error's message; no
                    // dialog is shown.
                    LCMLog.e(TAG, error.getMessage(), error);
                    if (null != listener) {
                        listener.onError(error.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while building or sending the request, such as from the
            // app-info lookups; the message passed on may be null.
            LCMLog.e(TAG, "Check agreement failed: " + e.getMessage(), e);
            if (null != listener) {
                listener.onError(e.getMessage());
            }
        }
    }

    /**
     * Linear scan of the stored set; a null set means nothing has been accepted yet and gives
     * false. For example, the set {"a1", "a2"} with ID "a2" gives true.
     */
    private boolean agreementChecked(Set<String> agreementsChecked, String agreementId) {
        boolean isAgreementChecked = false;
        if (agreementsChecked != null) {
            for (String s1 : agreementsChecked) {
                if (s1.equals(agreementId)) {
                    isAgreementChecked = true;
                    break;
                }
            }
        }
        return isAgreementChecked;
    }

    /**
     * Skip rule: with no user-agreement ID, the dialog is skipped once agreementId is stored; with
     * one, both IDs must be stored. For example, if agreement "a1" was accepted earlier but the
     * server now sends user-agreement "u2", the dialog is shown again.
     */
    private void checkAgreement(final String url, final String agreementId, final String agreementUserId, final Listener listener) {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(SP_CHECK_AGREEMENTS_FILE, Context.MODE_PRIVATE);
        Set<String> agreementsChecked = sharedPreferences.getStringSet(SP_AGREEMENTS_CHECKED, null);
        Set<String> agreementsUserChecked = sharedPreferences.getStringSet(SP_USER_AGREEMENTS_CHECKED, null);
        boolean isAgreementChecked = agreementChecked(agreementsChecked, agreementId);
        if (TextUtils.isEmpty(agreementUserId)) {
            if (isAgreementChecked) {
                if (listener != null) {
                    listener.onChecked();
                }
            } else {
                // The dialog's listener runs when the page reports accept or decline; dismissing
                // it by other means calls neither branch, so the outer listener is not called.
                LCMAgreementWebDialog.newInstance(mActivity, url)
                        .setListener(new LCMAgreementWebDialog.Listener() {
                            @Override
                            public void onChecked(boolean checked) {
                                if (checked) {
                                    // Preferences are read again at answer time rather than
                                    // reusing the sets read before the dialog, so entries written
                                    // in the meantime are kept.
                                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences(SP_CHECK_AGREEMENTS_FILE, Context.MODE_PRIVATE);
                                    Set<String> agreementsChecked = sharedPreferences.getStringSet(SP_AGREEMENTS_CHECKED, null);
                                    // The set returned by getStringSet must not be modified, so a
                                    // copy is extended and written back.
                                    if (agreementsChecked == null)
                                        agreementsChecked = new HashSet<>();
                                    else
                                        agreementsChecked = new HashSet<>(agreementsChecked);
                                    agreementsChecked.add(agreementId);

                                    Set<String> userAgreementsChecked = null;
                                    if (!TextUtils.isEmpty(agreementUserId)) {
                                        userAgreementsChecked = sharedPreferences.getStringSet(SP_USER_AGREEMENTS_CHECKED, null);
                                        if (userAgreementsChecked == null)
                                            userAgreementsChecked = new HashSet<>();
                                        else
                                            userAgreementsChecked = new HashSet<>(userAgreementsChecked);
                                        userAgreementsChecked.add(agreementUserId);
                                    }

                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putStringSet(SP_AGREEMENTS_CHECKED, agreementsChecked);
                                    if (null != userAgreementsChecked)
                                        editor.putStringSet(SP_USER_AGREEMENTS_CHECKED, userAgreementsChecked);
                                    // apply updates the in-memory preferences at once and writes
                                    // to disk in the background, so a later check in this process
                                    // already sees the new ID.
                                    editor.apply();
                                    if (listener != null) {
                                        listener.onChecked();
                                    }
                                } else {
                                    // A decline ends the app: the activity is finished and the
                                    // process exits with status 0, and the outer listener is never
                                    // called.
                                    mActivity.finish();
                                    System.exit(0);
                                }
                            }
                        })
                        .show();
            }
        } else {
            // Both IDs are looked up separately; a stored agreementId alone is not enough here.
            boolean isAgreementUserChecked = agreementChecked(agreementsUserChecked, agreementUserId);
            if(isAgreementChecked && isAgreementUserChecked) {
                if (listener != null) {
                    listener.onChecked();
                }
            } else {
                LCMAgreementWebDialog.newInstance(mActivity, url)
                        .setListener(new LCMAgreementWebDialog.Listener() {
                            @Override
                            public void onChecked(boolean checked) {
                                if (checked) {
                                    // Same recording as in the branch above: agreementId always,
                                    // and agreementUserId into the second set because it is
                                    // non-empty here.
                                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences(SP_CHECK_AGREEMENTS_FILE, Context.MODE_PRIVATE);
                                    Set<String> agreementsChecked = sharedPreferences.getStringSet(SP_AGREEMENTS_CHECKED, null);
                                    if (agreementsChecked == null)
                                        agreementsChecked = new HashSet<>();
                                    else
                                        agreementsChecked = new HashSet<>(agreementsChecked);
                                    agreementsChecked.add(agreementId);

                                    Set<String> userAgreementsChecked = null;
                                    if (!TextUtils.isEmpty(agreementUserId)) {
                                        userAgreementsChecked = sharedPreferences.getStringSet(SP_USER_AGREEMENTS_CHECKED, null);
                                        if (userAgreementsChecked == null)
                                            userAgreementsChecked = new HashSet<>();
                                        else
                                            userAgreementsChecked = new HashSet<>(userAgreementsChecked);
                                        userAgreementsChecked.add(agreementUserId);
                                    }

                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putStringSet(SP_AGREEMENTS_CHECKED, agreementsChecked);
                                    if (null != userAgreementsChecked)
                                        editor.putStringSet(SP_USER_AGREEMENTS_CHECKED, userAgreementsChecked);
                                    editor.apply();
                                    if (listener != null) {
                                        listener.onChecked();
                                    }
                                } else {
                                    mActivity.finish();
                                    System.exit(0);
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * onChecked means the caller may continue; onError carries the message of the failed request
     * or caught exception.
     */
    public interface Listener {
        void onChecked();

        void onError(String message);
    }

}
