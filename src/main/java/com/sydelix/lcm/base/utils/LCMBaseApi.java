/*
 * Composes the base URLs for the store and SDK services from region, store type, sandbox and
 * environment, all read once through LCMAppInfoUtils. init must run before the getters; until then
 * both getters log and return null. getSdkBaseApi prefers a configured URL, choosing sandbox,
 * production or test by env and sandbox, and falls back to the composed SDK URL.
 */
package com.sydelix.lcm.base.utils;

import android.content.Context;
import android.text.TextUtils;

public class LCMBaseApi {
    public final static String prefix_sdk = "https://lcm-";
    public final static String prefix_store = "https://store-";
    public final static String suffix_cn = ".mobage.cn";
    public final static String suffix_tw = ".mobage.tw";
    private final static String last_fix_cn = "/cn";
    private final static String last_fix_tw = "/tw";
    private final static String last_fix_kr = "/kr";
    public final static String REGION_CN = "cn";
    public final static String REGION_AP = "ap";
    public final static String ENV_LIVE = "live";
    public final static String STORE_TYPE_OST = "ONESTORE";
    private final static String prefix_https = "https://";
    private static LCMBaseApi mInstance;
    private String mStoreBaseApi;
    private String mSdkBaseApi;
    private boolean isInit = false;
    private String mRegion;
    private String mStoreType;
    private boolean mSandbox;
    private String mEnv;
    private String mProdUrl;
    private String mSandUrl;
    private String mTestUrl;

    private LCMBaseApi() {
    }

    public static LCMBaseApi getInstance() {
        if (mInstance == null) {
            mInstance = new LCMBaseApi();
        }
        return mInstance;
    }

    public void init(Context context) {
        // After initApi both URLs are non-empty, so in practice init reads configuration only once
        // per process.
        if (isInit && (!TextUtils.isEmpty(mSdkBaseApi) && !TextUtils.isEmpty(mStoreBaseApi))) {
            return;
        }
        mRegion = LCMAppInfoUtils.getRegion(context);  //cn / ap
        mStoreType = LCMAppInfoUtils.getStoreType(context);
        mSandbox = LCMAppInfoUtils.getSandbox(context); // true / false
        // Passing the sandbox flag means a sandbox build always gets env live.
        mEnv = LCMAppInfoUtils.getEnv(context, mSandbox); // live / stage / dev
        mProdUrl = LCMAppInfoUtils.getProdUrl(context);
        mSandUrl = LCMAppInfoUtils.getSandUrl(context);
        mTestUrl = LCMAppInfoUtils.getTestUrl(context);
        initApi();
    }

    public String getStoreBaseApi() {
        if (!TextUtils.isEmpty(mStoreBaseApi)) {
            return mStoreBaseApi;
        } else {
            LCMLog.d("base api is not init !");
            return null;
        }
    }

    public String getSdkBaseApi() {
        StringBuilder sb;
        // Before init mEnv is null, so this branch is skipped. With mTestUrl also null, the method
        // then logs and returns null.
        if (ENV_LIVE.equals(mEnv)) {
            if (mSandbox) {
                if (!TextUtils.isEmpty(mSandUrl)) {
                    // A configured host without a scheme gets prefix_https prepended; anything
                    // starting with "http" is returned as is.
                    if (mSandUrl.startsWith("http")) {
                        return mSandUrl;
                    } else {
                        sb = new StringBuilder();
                        return sb.append(prefix_https).append(mSandUrl).toString();
                    }
                }
            } else if (!TextUtils.isEmpty(mProdUrl)) {
                if (mProdUrl.startsWith("http")) {
                    return mProdUrl;
                } else {
                    sb = new StringBuilder();
                    return sb.append(prefix_https).append(mProdUrl).toString();
                }
            }
        } else if (!TextUtils.isEmpty(mTestUrl)) {
            if (mTestUrl.startsWith("http")) {
                return mTestUrl;
            } else {
                sb = new StringBuilder();
                return sb.append(prefix_https).append(mTestUrl).toString();
            }
        }

        // Reached when the configured URL for the chosen case is empty, so the composed address is
        // used instead.
        if (!TextUtils.isEmpty(mSdkBaseApi)) {
            return mSdkBaseApi;
        } else {
            LCMLog.d("base api is not init !");
            return null;
        }
    }

    private void initApi() {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix_store).append(getBaseMidfix()).append(getBaseSuffix()).append(getStoreLastFix());
        mStoreBaseApi = sb.toString();

        sb = new StringBuilder();
        sb.append(prefix_sdk).append(getBaseMidfix()).append(getBaseSuffix());
        mSdkBaseApi = sb.toString();
        isInit = true;
    }

    /**
     * Sandbox builds give "sand-<region>-live" because getEnv forces live; all others give
     * "prod-<region>-<env>".
     */
    private String getBaseMidfix() {
        StringBuilder sb = new StringBuilder();
        if (mSandbox) {
            sb.append("sand").append("-");
        } else {
            sb.append("prod").append("-");
        }
        sb.append(mRegion).append("-").append(mEnv);
        return sb.toString();
    }

    private String getBaseSuffix() {
        // Only "ap" selects suffix_tw; cn and any other region use suffix_cn.
        if (mRegion.equals(REGION_AP)) {
            return suffix_tw;
        } else {
            return suffix_cn;
        }
    }

    /**
     * cn maps to /cn. Every other region uses /kr when the store type equals the value of
     * STORE_TYPE_OST, and /tw otherwise.
     */
    private String getStoreLastFix() {
        if (REGION_CN.equals(mRegion)) {
            return last_fix_cn;
        } else {
            if ("ONESTORE".equals(mStoreType)) {
                return last_fix_kr;
            } else {
                return last_fix_tw;
            }

        }
    }
}
