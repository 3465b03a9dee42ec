/*
 * Fetches certificate settings for the OAID helper from a config endpoint and keeps the local
 * certificate file in step with them. updateCert builds the endpoint from the app's region,
 * environment and sandbox flag and sends the package name. On a usable reply it replaces the
 * certificate when the helper reports it updatable, or downloads it again when the local file's
 * MD5 checksum no longer matches. Nothing runs when the helper SDK reports itself unavailable, and
 * request failures are only logged.
 */
package com.sydelix.lcm.sdk.tools;

import android.content.Context;
import android.text.TextUtils;

import com.obtarel.OAIDHelper;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LCMOAIdUtils {

    private static final String PATH_GET_OAID_CONFIG = "/getOAID";

    /**
     * Composes the endpoint from three suffixes. Stage and dev share the test suffix and the dev
     * host and ignore the sandbox flag. Any other environment uses the production host, adding the
     * sandbox suffix only when sandbox is true. Region cn picks the cn suffix and every other
     * region the world one; for example env live, sandbox true, region jp gives the sandbox
     * suffix, the production host and the world suffix.
     */
    private static String getOAIdConfigUrl(Context context) {
        String region = LCMAppInfoUtils.getRegion(context);
        boolean sandbox = LCMAppInfoUtils.getSandbox(context);
        String env = LCMAppInfoUtils.getEnv(context, sandbox);

        String envStr = "";
        String devStr = "";
        if ("stage".equals(env) || "dev".equals(env)) {
            envStr = "-test";
            devStr = ".mbgadev";
        } else {
            devStr = ".mobage";
            envStr = sandbox ? "-sand" : "";
        }

        String regionStr = "cn".equals(region) ?
            ".cn" : ".world";


        return "https://lcmx-ps" + envStr + devStr + regionStr
            + PATH_GET_OAID_CONFIG;
    }

    public static void updateCert(final Context context) {
        if (!OAIDHelper.sdkAvailable()) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("bundleId", context.getPackageName());

        HttpHelper.obtain().get(getOAIdConfigUrl(context), params,
            new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // A null reply or an empty fileName means there is nothing to sync, so the
                    // reply is ignored.
                    if (null != jsonObject) {
                        String fileName = jsonObject.optString("fileName");
                        if (!TextUtils.isEmpty(fileName)) {
                            File localFile =
                                OAIDHelper.getCertLocalFile(context);
                            String url = jsonObject.optString("url");
                            String certMd5 = jsonObject.optString("md5");

                            // The helper decides from the server's fileName alone whether the
                            // local certificate should be replaced outright.
                            boolean isUpdatable =
                                OAIDHelper.isUpdatable(context, fileName);
                            if (isUpdatable) {
                                LCMLog.d(
                                    "oaid cert is updatable");
                                if (localFile != null) {
                                    localFile.delete();
                                }
                                OAIDHelper.downloadCertFile(context, url,
                                    fileName, certMd5);
                            } else {
                                LCMLog.d(
                                    "oaid cert is not updatable");
                                // Without a server checksum the existing file is kept as it is. A
                                // null result from fileCheckSum never matches under
                                // equalsIgnoreCase, so it also leads to a fresh download.
                                if (localFile != null &&
                                    !TextUtils.isEmpty(certMd5)) {
                                    String md5 = MD5.fileCheckSum(localFile
                                        .getAbsolutePath());
                                    if (!certMd5.equalsIgnoreCase(md5)) {
                                        localFile.delete();
                                        OAIDHelper.downloadCertFile(context, url,
                                            fileName, certMd5);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(HttpError httpError) {
                    LCMLog.e("Get cert config failed: " +
                        httpError.getMessage());
                }
            });
    }

}
