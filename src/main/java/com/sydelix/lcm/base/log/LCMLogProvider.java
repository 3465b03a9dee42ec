/*
 * Builds key/value log records describing the app, device and user, and posts them as signed JSON
 * to a remote log service whose base URL and configs the constructor chooses from the region and
 * environment. Full events and game events first pass through getBasicInfo, which resolves the IP
 * and advertising ID on a background task and then runs a callback that builds the record from
 * getCommonLog or getGameCommonLog. Restricted, heartbeat and request events skip that lookup and
 * carry fewer fields. Every path ends in the six-argument asyncUploadLog, which signs the record,
 * adds headers and hands it to HttpHelper.
 */
package com.sydelix.lcm.base.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.obtarel.BaseApplication;
import com.sydelix.lcm.base.callback.OnLogEvent;
import com.sydelix.lcm.base.interfaces.LogInterface;
import com.sydelix.lcm.base.utils.AdvertisingIdClient;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LogConfig;
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.http.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;

public class LCMLogProvider implements LogInterface {
    private static final String TAG = LCMLogProvider.class.getSimpleName();
    private static final String MD5_KEY = "YOUR_LOG_SIGN_KEY";
    private static final String API_DOMAIN_CN = ".log-cn.example";
    private static final String API_DOMAIN_AP = ".log-ap.example";
    private static final String API_PREFIX_TEST = "https://sdklog-test";
    private static final String API_PREFIX_LIVE = "https://sdklog";
    private Context mContext;
    private String apiUrl;

    /**
     * Null means not yet resolved; getBasicInfo fills this and advertisingId, falling back to an
     * empty string, so after its first background run completes both are non-null and later events
     * skip the lookup.
     */
    private String sourceIp = null;
    private String productId = "";
    private String storeType = "";
    private String sdkVersion = "";
    private String appVersion = "";
    private String affCode = "";
    private String advertisingId = null;
    private String region = "";
    private String memorySize = "";
    private String diskSize = "";
    private String bootTime = "";

    /**
     * Config for SDK logs, chosen once in the constructor and never replaced; its project and
     * default store go into the upload headers.
     */
    private LogConfig.CONFIG mLogConfig;
    /**
     * Config used only by logGameEvent; the constructor picks a regional default and setGameConfig
     * can replace it.
     */
    private LogConfig.CONFIG mGameConfig;

    /**
     * Reads the static app and device facts once so each event only adds per-call fields; the
     * region decides both the configs and the API domain.
     */
    public LCMLogProvider(Context ctx, String sdkVer) {
        mContext = ctx;
        LCMLog.init(ctx);

        LCMLog.i(TAG, "init LCMLogProvider");

        sdkVersion = sdkVer;
        productId = LCMAppInfoUtils.getProductId(mContext);
        storeType = LCMAppInfoUtils.getStoreType(mContext);
        appVersion = LCMAppInfoUtils.getAppVersion(mContext);
        affCode = LCMAppInfoUtils.getAffCode(mContext);
        region = LCMAppInfoUtils.getRegion(mContext);
        memorySize = Long.toString(OsUtils.getTotalRamSize(mContext));
        diskSize = Long.toString(OsUtils.getTotalRomSize(mContext));
        long tmpSystemNowTime = System.currentTimeMillis();
        long tmpSystemRunTime = SystemClock.elapsedRealtime();
        // Wall-clock time minus time since boot gives the boot moment in epoch seconds, e.g. now
        // 10,000,000 ms and 4,000,000 ms since boot gives 6000.
        bootTime = Long.toString((tmpSystemNowTime - tmpSystemRunTime) / 1000);

        final String env = LCMAppInfoUtils.getEnv(ctx);
        final boolean isSandBox = LCMAppInfoUtils.getSandbox(ctx);
        // Only a region equal to cn ignoring case selects the CN configs; any other value,
        // including empty, selects the worldwide ones.
        if ("cn".equalsIgnoreCase(region)) {
            mLogConfig = new LogConfig.LCM_CN_CONFIG();
            mGameConfig = new LogConfig.GAME_CN_CONFIG();
        } else {
            mLogConfig = new LogConfig.LCM_WW_CONFIG();
            mGameConfig = new LogConfig.GAME_WW_CONFIG();
        }

        StringBuilder builder = new StringBuilder();
        // The live prefix needs env exactly "live" (case-sensitive) and sandbox off; "Live", or
        // "live" with sandbox on, goes to the test prefix.
        if("live".equals(env) && !isSandBox){
            builder.append(API_PREFIX_LIVE);
        }else{
            builder.append(API_PREFIX_TEST);
        }
        // The domain uses the same case-insensitive region test as the configs, so mLogConfig and
        // the domain always belong to the same region.
        if("cn".equalsIgnoreCase(region)){
            builder.append(API_DOMAIN_CN);
        }else{
            builder.append(API_DOMAIN_AP);
        }
        this.apiUrl = builder.toString();
    }

    interface OnGetBasicInfo {
        void onGet();
    }

    /**
     * Runs the callback directly when both fields are known; otherwise it resolves them in an
     * AsyncTask and runs the callback from onPostExecute, which AsyncTask calls on the main
     * thread.
     */
    private void getBasicInfo(final OnGetBasicInfo onGetBasicInfo) {
        if (sourceIp == null || advertisingId == null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    // Checked again because a task started earlier may already have filled the
                    // fields by the time this one runs.
                    if (sourceIp == null || advertisingId == null) {
                        try {
                            sourceIp = OsUtils.getIp(mContext);
                            // The advertising ID stays null here when the client reports it
                            // unavailable; the fallback below then turns it into an empty string.
                            if (AdvertisingIdClient.isAvailable(mContext)) {
                                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
                            }
                        } catch (Exception e) {
                            LCMLog.e(TAG, e.getMessage(), e);
                        }

                        // An exception from either lookup leaves the field null or empty; the
                        // empty-string fallback still marks it resolved, so the lookup is not
                        // retried on later events.
                        if (TextUtils.isEmpty(sourceIp)) {
                            sourceIp = "";
                        }
                        if (TextUtils.isEmpty(advertisingId)) {
                            advertisingId = "";
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    onGetBasicInfo.onGet();
                }
            }.execute();
        } else {
            onGetBasicInfo.onGet();
        }
    }

    /**
     * Builds the full record shared by every logEvent overload; it reads sourceIp and
     * advertisingId, so it is only called from a getBasicInfo callback.
     */
    private LogItem getCommonLog() {
        // The country code is read from this preference on every call, so a newly stored value
        // shows up in the next event; a missing key gives an empty string.
        SharedPreferences preferences = mContext.getSharedPreferences("dena_base_cache_" + mContext.getPackageName(), Context.MODE_PRIVATE);
        String countryCode = "";
        if (preferences != null) {
            countryCode = preferences.getString("CurrentCountryCode", "");
        }

        LogItem logItem = new LogItem();
        logItem.PutContent("requeststamp", HttpUtils.getRequestStamp());
        logItem.PutContent("os", "Android " + Build.VERSION.RELEASE);
        logItem.PutContent("brand", Build.BRAND);
        logItem.PutContent("device", Build.MODEL);
        logItem.PutContent("productId", productId);
        logItem.PutContent("storeType", storeType);
        logItem.PutContent("network", OsUtils.getNetworkTypeStr(mContext));
        logItem.PutContent("sdkVersion", sdkVersion);
        logItem.PutContent("appVersion", appVersion);
        logItem.PutContent("countryCode", countryCode);
        logItem.PutContent("affcode", affCode);
        logItem.PutContent("ip", sourceIp);
        logItem.PutContent("deviceId", OsUtils.getAndroidIdStr(mContext));
        logItem.PutContent("carrier", OsUtils.getCarrier(mContext));
        logItem.PutContent("language", OsUtils.getLanguage());
        logItem.PutContent("advertisingId", advertisingId);
        logItem.PutContent("bootTime", bootTime);
        logItem.PutContent("memorySize", memorySize);
        logItem.PutContent("diskSize", diskSize);
        logItem.PutContent("timeZone", OsUtils.getTimeZoneName());
        logItem.PutContent("bundleId", mContext.getPackageName());
        logItem.PutContent("userAgent", OsUtils.getUserAgent(mContext));
        // Every full record starts with an empty memo; overloads that take a memo put their own
        // value after this.
        logItem.PutContent("memo", "");

        // A null lid is sent as an empty string, while a null channelId leaves that key out
        // entirely.
        logItem.PutContent("lid", BaseApplication.getLid() != null ? BaseApplication.getLid() : "");
        if (BaseApplication.getChannelId() != null) {
            logItem.PutContent("channelId", BaseApplication.getChannelId());
        }
        return logItem;
    }

    /**
     * Smaller record for game events; it stamps the event time as epoch milliseconds in decimal
     * and omits network, IP, language, boot time and the size fields.
     */
    private LogItem getGameCommonLog(){
        LogItem logItem = new LogItem();
        logItem.PutContent("eventTime", System.currentTimeMillis()+"");
        logItem.PutContent("timeZone", OsUtils.getTimeZoneName());
        logItem.PutContent("os", "Android " + Build.VERSION.RELEASE);
        logItem.PutContent("device", Build.MODEL);
        logItem.PutContent("productId", productId);
        logItem.PutContent("storeType", storeType);
        logItem.PutContent("sdkVersion", sdkVersion);
        logItem.PutContent("appVersion", appVersion);
        logItem.PutContent("affcode", affCode);
        logItem.PutContent("deviceId", OsUtils.getAndroidIdStr(mContext));
        logItem.PutContent("carrier", OsUtils.getCarrier(mContext));
        logItem.PutContent("advertisingId", advertisingId);

        logItem.PutContent("lid", BaseApplication.getLid() != null ? BaseApplication.getLid() : "");
        if (BaseApplication.getChannelId() != null) {
            logItem.PutContent("channelId", BaseApplication.getChannelId());
        }
        return logItem;
    }


    /**
     * Shared upload step: config supplies the project, logstore selects the store, topic and
     * source travel as headers; onLogEvent may be null, and then the outcome is only logged.
     */
    private void asyncUploadLog(LogConfig.CONFIG config, String logstore, String topic, String source, LogItem logItem, final OnLogEvent onLogEvent) {
        Map<String, Object> logData = logItem.GetContent();
        JSONObject jsObj = new JSONObject(logData);
        LCMLog.i(TAG, jsObj.toString());
        // TreeSet orders keys by case-sensitive String order, e.g. action, advertisingId, affcode;
        // this order fixes the signing input.
        TreeSet<String> keySet = new TreeSet<>(logData.keySet());

        // sign over key/value pairs in sorted key order
        StringBuilder sortedSourceBuilder = new StringBuilder();
        for (String key : keySet) {
            // Key and value are joined with no separator, and values go through
            // StringBuilder.append(Object), so a null value contributes the text null.
            sortedSourceBuilder.append(key).append(logData.get(key));
        }

        // Signing input is the sorted pairs followed by region, productId and MD5_KEY, e.g. pairs
        // action=open and os=A with region cn and product p give actionopenosAcnp plus the key
        // before hashing.
        String sourceToMd5 = sortedSourceBuilder.toString() + region + productId + MD5_KEY;
        String logSign = MD5.encode2Hex(sourceToMd5);

        Map<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("x-log-sign", logSign);
        headers.put("x-log-gid", productId);
        headers.put("x-log-source", source);
        headers.put("x-log-topic", topic);
        headers.put("x-log-area", region);
        // Project and logstore names are sent as MD5 hex digests rather than as plain names.
        headers.put("x-log-project", MD5.encode2Hex(config.getProject()));
        headers.put("x-log-logstore", MD5.encode2Hex(logstore));

        String url = apiUrl + "/putLogs";

        HttpHelper.obtain().post(url, headers, jsObj, new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                LCMLog.d(TAG, "upload log success!");
                if (onLogEvent != null) {
                    onLogEvent.onSuccess();
                }
            }

            @Override
            public void onFailure(HttpError e) {
                LCMLog.e(TAG, e.getMessage());
                if (onLogEvent != null) {
                    onLogEvent.onFailure(e.getMessage());
                }
                e.printStackTrace();
            }
        }, false);
    }

    /**
     * Shorthand overloads that upload to mLogConfig's default store.
     */
    private void asyncUploadLog(String topic, String source, LogItem logItem) {
        asyncUploadLog(mLogConfig,mLogConfig.getStore(),topic,source,logItem, null);
    }

    private void asyncUploadLog(String topic, String source, LogItem logItem, final OnLogEvent onLogEvent) {
        asyncUploadLog(mLogConfig,mLogConfig.getStore(),topic,source,logItem, onLogEvent);
    }

    /**
     * Each logEvent overload defers building the record until getBasicInfo calls back, so the
     * record carries the resolved IP and advertising ID.
     */
    @Override
    public void logEvent(final String topic, final String action) {
        getBasicInfo(new OnGetBasicInfo() {
            @Override
            public void onGet() {
                LogItem logItem = getCommonLog();
                logItem.PutContent("action", action);
                asyncUploadLog(topic, "SDK", logItem);
            }
        });
    }

    @Override
    public void logEvent(final String topic, final String action, final String memo) {
        getBasicInfo(new OnGetBasicInfo() {
            @Override
            public void onGet() {
                LogItem logItem = getCommonLog();
                logItem.PutContent("action", action);
                logItem.PutContent("memo", memo);
                asyncUploadLog(topic, "SDK", logItem);
            }
        });

    }

    @Override
    public void logEvent(final String topic, final String action, final boolean flush) {
        getBasicInfo(new OnGetBasicInfo() {
            @Override
            public void onGet() {
                LogItem logItem = getCommonLog();
                logItem.PutContent("action", action);
                asyncUploadLog(topic, "SDK", logItem);
            }
        });
    }

    @Override
    public void logEvent(final String topic, final String action, final String memo, final OnLogEvent onLogEvent) {
        getBasicInfo(new OnGetBasicInfo() {
            @Override
            public void onGet() {
                LogItem logItem = getCommonLog();
                logItem.PutContent("action", action);
                logItem.PutContent("memo", memo);
                asyncUploadLog(topic, "SDK", logItem, onLogEvent);
            }
        });
    }

    /**
     * Adds one caller-chosen key/value pair after action; like every field it takes part in the
     * sorted signing input.
     */
    @Override
    public void logEvent(final String topic, final String action, final String key, final String value) {
        getBasicInfo(new OnGetBasicInfo() {
            @Override
            public void onGet() {
                LogItem logItem = getCommonLog();
                logItem.PutContent("action", action);
                logItem.PutContent(key, value);
                asyncUploadLog(topic, "SDK", logItem);
            }
        });
    }

    /**
     * Reduced record with no device, network, IP or advertising identifiers, so the restricted
     * methods can build and upload at once without getBasicInfo.
     */
    private LogItem getRestrictedCommonLog() {
        LogItem logItem = new LogItem();
        logItem.PutContent("requeststamp", HttpUtils.getRequestStamp());
        logItem.PutContent("bundleId", mContext.getPackageName());
        logItem.PutContent("affcode", affCode);
        logItem.PutContent("appVersion", appVersion);
        logItem.PutContent("sdkVersion", sdkVersion);
        logItem.PutContent("productId", productId);
        logItem.PutContent("storeType", storeType);
        return logItem;
    }

    /**
     * Unlike logEvent, these build the record on the caller's thread and pass it straight to
     * asyncUploadLog.
     */
    @Override
    public void logRestrictedEvent(final String topic, final String action) {
        LogItem logItem = getRestrictedCommonLog();
        logItem.PutContent("action", action);
        asyncUploadLog(topic, "SDK", logItem);
    }

    @Override
    public void logRestrictedEvent(final String topic, final String action, final boolean flush) {
        LogItem logItem = getRestrictedCommonLog();
        logItem.PutContent("action", action);
        asyncUploadLog(topic, "SDK", logItem);
    }

    @Override
    public void logRestrictedEvent(String topic, String action, String memo) {
        LogItem logItem = getRestrictedCommonLog();
        logItem.PutContent("action", action);
        logItem.PutContent("memo", memo);
        asyncUploadLog(topic, "SDK", logItem);
    }

    @Override
    public void logRestrictedEvent(final String topic, final String action, final String key, final String value) {
        LogItem logItem = getRestrictedCommonLog();
        logItem.PutContent("action", action);
        logItem.PutContent(key, value);
        asyncUploadLog(topic, "SDK", logItem);
    }

    /**
     * Heartbeat record built without getBasicInfo; it goes to the fixed lcm-sdk-data store with an
     * empty topic instead of the config's default store.
     */
    @Override
    public void logSessionUpdateEvent() {
        LogItem logItem = new LogItem();
        logItem.PutContent("requeststamp", HttpUtils.getRequestStamp());
        logItem.PutContent("action", "heartbeat");
        logItem.PutContent("productId", productId);
        logItem.PutContent("storeType", storeType);
        logItem.PutContent("lid", BaseApplication.getLid() == null ? "" : BaseApplication.getLid());
        asyncUploadLog(mLogConfig, "lcm-sdk-data", "", "SDK", logItem, null);
    }

    /**
     * Sends action sdk_request with the URI, product, store and lid to the fixed lcm-sdk-request
     * store; unlike the heartbeat it carries no requeststamp.
     */
    @Override
    public void logRequestEvent(String requestUri) {
        LogItem logItem = new LogItem();
        logItem.PutContent("action", "sdk_request");
        logItem.PutContent("requestUri", requestUri);
        logItem.PutContent("productId", productId);
        logItem.PutContent("storeType", storeType);
        logItem.PutContent("lid", BaseApplication.getLid() == null ? "" : BaseApplication.getLid());
        asyncUploadLog(mLogConfig, "lcm-sdk-request", "", "SDK", logItem, null);
    }

    @Override
    public void release() {

    }

    /**
     * Replaces the regional game config picked in the constructor; it must be non-null, since
     * logGameEvent calls getStore on it.
     */
    @Override
    public void setGameConfig(LogConfig.CONFIG configEnum) {
        mGameConfig = configEnum;
    }

    /**
     * mGameConfig is read inside the callback, so a setGameConfig call made before the lookup
     * finishes still applies to this event.
     */
    @Override
    public void logGameEvent(final String action, final String memo) {
        getBasicInfo(new OnGetBasicInfo() {
            @Override
            public void onGet() {
                LogItem logItem = getGameCommonLog();
                logItem.PutContent("action", action);
                logItem.PutContent("memo", memo);
                asyncUploadLog(mGameConfig,mGameConfig.getStore(),"", "SDK", logItem, null);
            }
        });
    }
}
