/*
 * Opens a web dialog that lists either the personal data collected or the data shared with third
 * parties. display reuses a list URL cached in a static field when one exists; otherwise it asks
 * an init endpoint, chosen by region and environment, for the list URL, caches the one requested
 * and shows it. Before showing, buildUrl appends product, bundle, store, SDK version and the
 * current access token as query parameters, so the cache holds only the bare base URL.
 */
package com.sydelix.lcm.sdk.agreement;

import android.content.Context;
import android.text.TextUtils;

import com.sydelix.lcm.base.Version;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.URLUtils;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.http.session.Session;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LCMDataCollectionListUtils {

    /**
     * Data type values passed to display and to LCMDataCollectionListWebDialog.setDataType.
     */
    public static final int DATA_TYPE_PERSONAL_INFO_COLLECTION = 0;

    public static final int DATA_TYPE_THIRD_PARTY_INFO_SHARING = 1;

    /**
     * Base URLs from the server, cached for the life of the process; each stays null until a
     * successful fetch returns a non-empty value.
     */
    private static String personalInfoCollectionUrl;
    private static String thirdPartyInfoSharingUrl;

    private static final String PATH_GET_DISPLAY_URL = "/misc/extension/actions/init";

    /**
     * Built from three parts: sub, domain and area. stage or dev gives "-test" and ".mbgadev";
     * otherwise sandbox keeps "-sand" and ".mobage", and a non-sandbox build drops sub. Region
     * "cn" replaces ".world" with ".cn", so stage in the cn region ends in -test, .mbgadev and
     * .cn.
     */
    private static String getDisplayUrl(Context context) {
        String region = LCMAppInfoUtils.getRegion(context);
        boolean isSandbox = LCMAppInfoUtils.getSandbox(context);
        String env = LCMAppInfoUtils.getEnv(context, isSandbox);
        String sub = "-sand";
        String domain = ".mobage";
        String area = ".world";
        if("stage".equals(env) || "dev".equals(env)) {
            sub = "-test";
            domain = ".mbgadev";
        } else if(!isSandbox) {
            sub = "";
        }
        if("cn".equals(region)) {
            area = ".cn";
        }
        return "https://lcmx-ps" + sub + domain + area + PATH_GET_DISPLAY_URL;
    }

    public static void display(final Context context, final int dataType) {
        if (dataType == DATA_TYPE_PERSONAL_INFO_COLLECTION) {
            if (!TextUtils.isEmpty(personalInfoCollectionUrl)) {
                displayWebDialog(context, personalInfoCollectionUrl, dataType);
                return;
            }
        } else if (DATA_TYPE_THIRD_PARTY_INFO_SHARING == dataType) {
            if (!TextUtils.isEmpty(thirdPartyInfoSharingUrl)) {
                displayWebDialog(context, thirdPartyInfoSharingUrl, dataType);
                return;
            }
        }

        // Reached when the cached URL is empty or dataType is neither known value; in the latter
        // case the request is still sent, but the response shows nothing.
        Map<String, Object> params = new HashMap<>();
        params.put("productId", LCMAppInfoUtils.getProductId(context));
        params.put("bundleId", context.getPackageName());
        params.put("storeType", LCMAppInfoUtils.getStoreType(context));
        params.put("sdkVersion", Version.SDK_VERSION);
        HttpHelper.obtain().get(getDisplayUrl(context), params, new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject json) {
                // An empty list value leaves the cache unset and shows nothing, so the next
                // display call fetches again.
                if (null != json) {
                    if (dataType == DATA_TYPE_PERSONAL_INFO_COLLECTION) {
                        String personalInfoCollectionList = json.optString("personalInfoCollectionList");
                        if (!TextUtils.isEmpty(personalInfoCollectionList)) {
                            personalInfoCollectionUrl = personalInfoCollectionList;
                            displayWebDialog(context, personalInfoCollectionList, dataType);
                        }
                    } else {
                        if (DATA_TYPE_THIRD_PARTY_INFO_SHARING == dataType) {
                            String thirdPartyInfoSharingList = json.optString("thirdPartyInfoSharingList");
                            if (!TextUtils.isEmpty(thirdPartyInfoSharingList)) {
                                thirdPartyInfoSharingUrl = thirdPartyInfoSharingList;
                                displayWebDialog(context, thirdPartyInfoSharingList, dataType);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpError error) {
                // A failed fetch is only logged; no dialog appears and the caller is not told.
                LCMLog.e("Failed to get display url: " + error.getMessage());
            }
        });
    }

    private static void displayWebDialog(Context context, String url, int dataType) {
        LCMDataCollectionListWebDialog dialog = LCMDataCollectionListWebDialog.newInstance(context, buildUrl(context, url));
        dialog.setDataType(dataType);
        dialog.show();
    }

    /**
     * The access token is read at each display, so a cached base URL is always shown with the
     * current session's token.
     */
    private static String buildUrl(Context context, String baseUrl) {
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("productId", LCMAppInfoUtils.getProductId(context));
        parameterMap.put("bundleId", context.getPackageName());
        parameterMap.put("storeType", LCMAppInfoUtils.getStoreType(context));
        parameterMap.put("sdkVersion", Version.SDK_VERSION);
        parameterMap.put("accessToken", Session.getInstance().getLcmAccessToken());
        return URLUtils.buildUrl(baseUrl, parameterMap, true);
    }

}
