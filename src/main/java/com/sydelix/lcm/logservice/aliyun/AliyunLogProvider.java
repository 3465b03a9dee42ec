/*
 * Sends analytics records to Aliyun Log Service through LogProducerClient instances. The
 * constructor picks CN or worldwide configs by region and builds three fixed clients: one for
 * session heartbeats, one for request records and one for game events. Other events are routed by
 * topic to clients that are created on first use and cached in logClientMap, all writing to the
 * main config's store. Full events and game events are sent from a getBasicInfo callback, which
 * supplies the device IP and advertising id; restricted, heartbeat and request events are built
 * directly with fewer fields. release destroys every client and clears the fields.
 */
package com.sydelix.lcm.logservice.aliyun;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.aliyun.sls.android.producer.Log;
import com.aliyun.sls.android.producer.LogProducerCallback;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerResult;
import com.obtarel.BaseApplication;
import com.sydelix.lcm.base.callback.OnLogEvent;
import com.sydelix.lcm.base.interfaces.LogInterface;
import com.sydelix.lcm.base.utils.AdvertisingIdClient;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LogConfig;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.http.utils.HttpUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AliyunLogProvider implements LogInterface {
    private static final String TAG = AliyunLogProvider.class.getSimpleName();

    /**
     * Filled with the device IP and advertising id by getBasicInfo. Both start as empty strings,
     * not null.
     */
    private String sourceIp = "";
    private String productId = "";
    private String storeType = "";
    private String sdkVersion = "";
    private String appVersion = "";
    private String affCode = "";
    private String advertisingId = "";
    /**
     * Computed once in the constructor and reused in every full log.
     */
    private String memorySize = "";
    private String diskSize = "";
    private String bootTime = "";

    /**
     * Config for the SDK's own stores and config for game events. Both are chosen by region, and
     * the game one can later be replaced through setGameConfig.
     */
    private LogConfig.CONFIG mLogConfig;
    private LogConfig.CONFIG mGameConfig;

    private LogProducerClient logSessionUpdateClient;
    private LogProducerClient logRequestClient;
    private LogProducerClient logGameDataClient;
    /**
     * Topic-keyed clients for logEvent-style calls, filled lazily by getLogClient(String).
     */
    private Map<String, LogProducerClient> logClientMap;

    private Context appContext;

    public AliyunLogProvider(Context context, String sdkVersion) {
        this.appContext = context;
        LCMLog.init(appContext);
        LCMLog.i(TAG, "init AliyunLogProvider");
        this.sdkVersion = sdkVersion;
        this.productId = LCMAppInfoUtils.getProductId(appContext);
        this.storeType = LCMAppInfoUtils.getStoreType(appContext);
        this.appVersion = LCMAppInfoUtils.getAppVersion(appContext);
        this.affCode = LCMAppInfoUtils.getAffCode(appContext);

        memorySize = Long.toString(OsUtils.getTotalRamSize(appContext));
        diskSize = Long.toString(OsUtils.getTotalRomSize(appContext));
        // Wall-clock time minus time since boot gives the boot moment, in seconds. For example,
        // 5,000,000 ms now and 2,000,000 ms since boot gives "3000".
        bootTime = Long.toString((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000);

        String region = LCMAppInfoUtils.getRegion(appContext);

        // Any region other than "cn", in any case and including null, selects the worldwide
        // configs.
        if ("cn".equalsIgnoreCase(region)) {
            mLogConfig = new LogConfig.LCM_CN_CONFIG();
            mGameConfig = new LogConfig.GAME_CN_CONFIG();
        }else {
            mLogConfig = new LogConfig.LCM_WW_CONFIG();
            mGameConfig = new LogConfig.GAME_WW_CONFIG();
        }
        // The map must exist before any topic lookup. The two SDK clients use fixed stores with
        // topic "common", while the game client writes to the store named in its config and has no
        // topic.
        this.logClientMap = new ConcurrentHashMap<>();
        this.logSessionUpdateClient = getLogClient(mLogConfig, "lcm-sdk-data", "common");
        this.logRequestClient = getLogClient(mLogConfig, "lcm-sdk-request", "common");
        this.logGameDataClient = getLogClient(mGameConfig, mGameConfig.getStore(), "");

    }

    @Override
    public void release() {
        // Topic clients are destroyed first, then the three fixed ones. Each field is nulled
        // afterwards, so a second call skips every destroy.
        if (logClientMap != null) {
            for (Map.Entry<String, LogProducerClient> entry : logClientMap.entrySet()) {
                LogProducerClient client = entry.getValue();
                if (client != null) {
                    client.destroyLogProducer();
                }
            }
            logClientMap = null;
        }

        if (logSessionUpdateClient != null) {
            logSessionUpdateClient.destroyLogProducer();
            logSessionUpdateClient = null;
        }

        if (logRequestClient != null) {
            logRequestClient.destroyLogProducer();
            logRequestClient = null;
        }

        if (logGameDataClient != null) {
            logGameDataClient.destroyLogProducer();
            logGameDataClient = null;
        }

        appContext = null;
    }

    @Override
    public void logEvent(final String topic, final String action) {
        // The log is built inside the callback so that it includes the IP and advertising id that
        // getBasicInfo provides.
        getBasicInfo(new OnGetBasicInfo() {
            @Override
            public void onGet() {
                Log log = getCommonLog();
                log.putContent("action", action);
                asyncUploadLog(topic, log);
            }
        });

    }

    @Override
    public void logEvent(final String topic, final String action, final String memo) {
        getBasicInfo(new OnGetBasicInfo() {
            @Override
            public void onGet() {
                Log log = getCommonLog();
                log.putContent("action", action);
                log.putContent("memo", memo);
                asyncUploadLog(topic, log);
            }
        });

    }

    @Override
    public void logEvent(final String topic, final String action, final boolean flush) {
        getBasicInfo(new OnGetBasicInfo() {
            @Override
            public void onGet() {
                Log log = getCommonLog();
                log.putContent("action", action);
                asyncUploadLog(topic, log, flush);
            }
        });

    }

    @Override
    public void logEvent(final String topic, final String action, final String memo, final OnLogEvent callback) {
        getBasicInfo(new OnGetBasicInfo() {
            @Override
            public void onGet() {
                Log log = getCommonLog();
                log.putContent("action", action);
                log.putContent("memo", memo);
                asyncUploadLog(topic, log);
            }
        });

    }

    /**
     * extraKey becomes its own field next to action, so callers choose the field name.
     */
    @Override
    public void logEvent(final String topic, final String action, final String extraKey, final String extraValue) {
        getBasicInfo(new OnGetBasicInfo() {
            @Override
            public void onGet() {
                Log log = getCommonLog();
                log.putContent("action", action);
                log.putContent(extraKey, extraValue);
                asyncUploadLog(topic, log);
            }
        });
    }

    /**
     * Smaller field set for restricted events: app and SDK identifiers only, with no device,
     * network, IP or advertising fields.
     */
    private Log getRestrictedCommonLog() {
        Log log = new Log();
        log.putContent("requeststamp", HttpUtils.getRequestStamp());
        log.putContent("bundleId", appContext.getPackageName());
        log.putContent("affcode", affCode);
        log.putContent("appVersion", appVersion);
        log.putContent("sdkVersion", sdkVersion);
        log.putContent("productId", productId);
        log.putContent("storeType", storeType);
        return log;
    }

    /**
     * Restricted events are built and queued at once, without waiting for getBasicInfo.
     */
    @Override
    public void logRestrictedEvent(final String topic, final String action) {
        Log log = getRestrictedCommonLog();
        log.putContent("action", action);
        asyncUploadLog(topic, log);
    }

    @Override
    public void logRestrictedEvent(final String topic, final String action, boolean flush) {
        Log log = getRestrictedCommonLog();
        log.putContent("action", action);
        asyncUploadLog(topic, log, flush);
    }

    @Override
    public void logRestrictedEvent(final String topic, final String action, final String memo) {
        Log log = getRestrictedCommonLog();
        log.putContent("action", action);
        log.putContent("memo", memo);
        asyncUploadLog(topic, log);
    }

    @Override
    public void logRestrictedEvent(final String topic, final String action, final String extraKey, final String extraValue) {
        Log log = getRestrictedCommonLog();
        log.putContent("action", action);
        log.putContent(extraKey, extraValue);
        asyncUploadLog(topic, log);
    }

    /**
     * Heartbeats go to the dedicated "lcm-sdk-data" client rather than a topic client, with lid
     * sent as "" when unset.
     */
    @Override
    public void logSessionUpdateEvent() {
        Log log = new Log();

        log.putContent("requeststamp", HttpUtils.getRequestStamp());
        log.putContent("action", "heartbeat");
        log.putContent("productId", productId);
        log.putContent("storeType", storeType);
        log.putContent("lid", BaseApplication.getLid() == null ? "" : BaseApplication.getLid());
        asyncUploadLog(logSessionUpdateClient, log);
    }

    /**
     * Request records go to the "lcm-sdk-request" client. Unlike the other events, they carry no
     * requeststamp.
     */
    @Override
    public void logRequestEvent(String requestUri) {
        Log log = new Log();

        log.putContent("action", "sdk_request");
        log.putContent("requestUri", requestUri);
        log.putContent("productId", productId);
        log.putContent("storeType", storeType);
        log.putContent("lid", BaseApplication.getLid() == null ? "" : BaseApplication.getLid());
        asyncUploadLog(logRequestClient, log);
    }

    @Override
    public void setGameConfig(LogConfig.CONFIG config) {
        // Game events go to the new config's log store from now on.
        mGameConfig = config;
        // The old producer is destroyed before its replacement is built. If creation fails the
        // field becomes null, and asyncUploadLog then drops game events until a later call
        // succeeds.
        if (logGameDataClient != null) {
            logGameDataClient.destroyLogProducer();
        }
        logGameDataClient = getLogClient(mGameConfig, mGameConfig.getStore(), "");
    }

    @Override
    public void logGameEvent(final String action, final String memo) {

        getBasicInfo(new OnGetBasicInfo() {
            @Override
            public void onGet() {
                Log log = getGameCommonLog();
                log.putContent("event_name", action);
                log.putContent("payload", memo);
                asyncUploadLog(logGameDataClient, log);
            }
        });
    }

    /**
     * Runs the callback immediately when both the IP and advertising id are non-null. Otherwise it
     * fetches them on a background thread and runs the callback afterwards.
     */
    private void getBasicInfo(final OnGetBasicInfo callback) {

        if (sourceIp != null && advertisingId != null) {
            callback.onGet();
        } else {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // Checked again in the background, since the values may have been filled after
                    // the first check.
                    if (sourceIp == null || advertisingId == null) {
                        try {
                            sourceIp = OsUtils.getIp(appContext);
                            if (AdvertisingIdClient.isAvailable(appContext)) {
                                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId();
                            }
                        } catch (Exception e) {
                            LCMLog.e(TAG, e.getMessage(), e);
                        }

                        // Null or empty results become "", so later calls see non-null values and
                        // run their callbacks directly.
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
                protected void onPostExecute(Void param) {
                    // AsyncTask delivers onPostExecute on the main thread, so the callback and its
                    // upload run there.
                    callback.onGet();
                }
            }.execute();
        }
    }

    interface OnGetBasicInfo {
        void onGet();
    }

    private Log getCommonLog() {

        // The country code is read from a per-package preferences file and is "" until
        // CurrentCountryCode has been written there.
        SharedPreferences preferences = appContext.getSharedPreferences("dena_base_cache_" + appContext.getPackageName(), Context.MODE_PRIVATE);

        String countryCode = "";
        if (preferences != null) {
            countryCode = preferences.getString("CurrentCountryCode", "");
        }

        Log log = new Log();

        log.putContent("requeststamp", HttpUtils.getRequestStamp());
        log.putContent("os", "Android " + Build.VERSION.RELEASE);
        log.putContent("brand", Build.BRAND);
        log.putContent("device", Build.MODEL);
        log.putContent("productId", productId);
        log.putContent("storeType", storeType);
        log.putContent("network", OsUtils.getNetworkTypeStr(appContext));
        log.putContent("sdkVersion", sdkVersion);
        log.putContent("appVersion", appVersion);
        log.putContent("countryCode", countryCode);
        log.putContent("affcode", affCode);
        log.putContent("ip", sourceIp);
        log.putContent("deviceId", OsUtils.getAndroidIdStr(appContext));
        log.putContent("carrier", OsUtils.getCarrier(appContext));
        log.putContent("language", OsUtils.getLanguage());
        log.putContent("advertisingId", advertisingId);
        log.putContent("bootTime", bootTime);
        log.putContent("oaid", OsUtils.getOaid(appContext));
        log.putContent("memorySize", memorySize);
        log.putContent("diskSize", diskSize);
        log.putContent("timeZone", OsUtils.getTimeZoneName());
        log.putContent("bundleId", appContext.getPackageName());
        log.putContent("userAgent", OsUtils.getUserAgent(appContext));
        log.putContent("memo", "");
        log.putContent("lid", (BaseApplication.getLid() == null ? "" : BaseApplication.getLid()));

        // channelId is left out entirely, rather than sent empty, when it is unset.
        if (BaseApplication.getChannelId() != null) {
            log.putContent("channelId", BaseApplication.getChannelId());
        }
        return log;
    }

    /**
     * Builds the game event fields under snake_case names. Device identifiers are packed into one
     * JSON string under device_info, and idfv and idfa are fixed to "unknown".
     */
    private Log getGameCommonLog() {
        Log log = new Log();

        //device_info
        Map<String, String> deviceInfoMap = new HashMap<>();
        deviceInfoMap.put("device_id", OsUtils.getAndroidIdStr(appContext));
        deviceInfoMap.put("idfv", "unknown");
        deviceInfoMap.put("idfa", "unknown");
        deviceInfoMap.put("android_id", OsUtils.getAndroidIdStr(appContext));
        deviceInfoMap.put("oaid", OsUtils.getOaid(appContext));
        deviceInfoMap.put("advertising_id", advertisingId);

        // formatLog runs before the JSON is built, so an empty oaid or advertising id is sent as
        // "unknown" instead of "".
        JSONObject deviceInfo = new JSONObject(formatLog(deviceInfoMap));
        log.putContent("device_info", deviceInfo.toString());

        // A random UUID with its dashes removed gives each game log a 32-character hex id.
        log.putContent("log_id", UUID.randomUUID().toString().replaceAll("-", ""));
        log.putContent("requeststamp", HttpUtils.getRequestStamp());
        log.putContent("eventTime", System.currentTimeMillis() + "");
        log.putContent("timeZone", OsUtils.getTimeZoneName());
        log.putContent("sdkVersion", sdkVersion);
        log.putContent("os", "Android " + Build.VERSION.RELEASE);
        log.putContent("device_model", Build.MODEL);
        log.putContent("app_id", productId);
        log.putContent("store", storeType);
        log.putContent("app_version", appVersion);
        log.putContent("affcode", affCode);

        log.putContent("network_type", OsUtils.getNetworkTypeStr(appContext));
        log.putContent("carrier", OsUtils.getCarrier(appContext));
        log.putContent("lid", (BaseApplication.getLid() == null ? "" : BaseApplication.getLid()));

        if (BaseApplication.getChannelId() != null) {
            log.putContent("channelId", BaseApplication.getChannelId());
        }

        Map<String, String> logMap = log.getContent();
        formatLog(logMap);
        return log;
    }

    /**
     * Replaces null or empty values with "unknown" in place and returns the same map. A put on an
     * existing key does not change the key set, so the iterator remains valid.
     */
    private Map<String, String> formatLog(Map<String, String> logMap) {
        Iterator<String> iter = logMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = logMap.get(key);
            if (TextUtils.isEmpty(value)) {
                logMap.put(key, "unknown");
            }
        }
        return logMap;
    }

    /**
     * Builds a producer for one log store from a config's endpoint, project and keys.
     */
    private LogProducerClient getLogClient(LogConfig.CONFIG logConfig, String logStore, String topic) {
        LogProducerClient client = null;

        try {
            LogProducerConfig config = new LogProducerConfig(appContext, logConfig.getEndpoint(), logConfig.getProject(), logStore,
                    logConfig.getAccessKeyId(), logConfig.getAccessKeySecret());

            // An empty topic, as for the game client, leaves the topic unset.
            if (!TextUtils.isEmpty(topic)) {
                config.setTopic(topic);
            }
            config.setSource("SDK");
            // Packets are limited to 1 MiB or 1024 logs with a 3000 ms timeout, buffered up to 64
            // MiB and sent by one thread.
            config.setPacketLogBytes(1048576);
            config.setPacketLogCount(1024);
            config.setPacketTimeout(3000);
            config.setMaxBufferLimit(64 * 1024 * 1024);
            config.setSendThreadCount(1);
            config.setPersistent(1);
            // Unsent logs persist to a file named after the log store in the app's root directory,
            // limited to 10 files of 1 MiB and 65536 logs.
            config.setPersistentFilePath(OsUtils.getAppRootDir(appContext) + "/lcm_sls_log_" + logStore + ".dat");
            config.setPersistentForceFlush(1);
            config.setPersistentMaxFileCount(10);
            config.setPersistentMaxFileSize(1024 * 1024);
            config.setPersistentMaxLogCount(65536);

            // The callback only writes each send result to the debug log; failures are not retried
            // here.
            client = new LogProducerClient(config, new LogProducerCallback() {
                @Override
                public void onCall(int resultCode, String reqId, String errorMessage, int logBytes, int compressedBytes) {
                    LCMLog.d(TAG, String.format("LogProducerCallback: %s %s", LogProducerResult.fromInt(resultCode), errorMessage));
                }
            });

        } catch (Exception e) {
            LCMLog.e(TAG, e.getMessage(), e);
        }

        // Returns null if building the config or the client throws. Callers treat a null client as
        // a reason to drop the log.
        return client;
    }

    /**
     * A failed creation is not cached, so the next event for that topic tries again. Every topic
     * client uses mLogConfig's store and differs only in its topic.
     */
    private LogProducerClient getLogClient(String topic) {
        LogProducerClient client = logClientMap.get(topic);
        if (client == null) {
            client = getLogClient(mLogConfig, mLogConfig.getStore(), topic);
            if (client != null) {
                logClientMap.put(topic, client);
            }
        }
        return client;
    }

    private void asyncUploadLog(String topic, Log log, boolean immediately) {
        LogProducerClient client = getLogClient(topic);
        asyncUploadLog(client, log, immediately);
    }

    private void asyncUploadLog(String topic, Log log) {
        LogProducerClient client = getLogClient(topic);
        asyncUploadLog(client, log, false);
    }

    private void asyncUploadLog(final LogProducerClient client, final Log log) {
        asyncUploadLog(client, log, false);
    }

    /**
     * A null client drops the log silently. flush is passed to addLog as 1 or 0, and the returned
     * result is only logged.
     */
    private void asyncUploadLog(final LogProducerClient client, final Log log, boolean flush) {
        if (client != null) {
            LCMLog.d(TAG, getLogString(log));

            LogProducerResult result = client.addLog(log, flush ? 1 : 0);
            LCMLog.d(TAG, String.format("%s %s", result, result.isLogProducerResultOk()));

        }
    }

    private String getLogString(Log log) {
        JSONObject logObj = new JSONObject(log.getContent());
        return logObj.toString();
    }

}
