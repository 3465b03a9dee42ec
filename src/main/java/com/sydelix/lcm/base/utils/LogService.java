/*
 * Static facade that turns LogEvent constants and raw strings into calls on one shared
 * LogInterface provider. init must run first: it tries to build the provider named by
 * LOG_SERVICE_CLASS_NAME by reflection and falls back to LCMLogProvider on any failure. Until init
 * has run, every forwarding method sees a null provider and silently drops the call. Game
 * configuration can arrive as a LogConfig.CONFIG or as a JSON string that is adapted into one.
 */
package com.sydelix.lcm.base.utils;

import android.content.Context;

import com.sydelix.lcm.base.Version;
import com.sydelix.lcm.base.callback.OnLogEvent;
import com.sydelix.lcm.base.interfaces.LogInterface;
import com.sydelix.lcm.base.log.LCMLogProvider;

import java.lang.reflect.Constructor;

import org.json.JSONException;
import org.json.JSONObject;

public class LogService {

    /**
     * Shared by all methods; null until init, and replaced on each later init call.
     */
    private static LogInterface mLogInterface;

    /**
     * Resolved at runtime with Class.forName; the class must be on the classpath and expose a
     * public (Context, String) constructor, otherwise init uses the fallback.
     */
    private static final String LOG_SERVICE_CLASS_NAME = "com.sydelix.lcm.logservice.aliyun.AliyunLogProvider";

    /**
     * initial log service
     *
     * @param context
     */
    public static void init(Context context) {
        try {
            Class<?> clz = Class.forName(LOG_SERVICE_CLASS_NAME);
            Constructor<?> conClz = clz.getConstructor(Context.class, String.class);
            // Both providers receive Version.SDK_VERSION as the second argument. Catching
            // Exception covers a missing class, a missing constructor, a failed construction and a
            // failed cast to LogInterface.
            mLogInterface = (LogInterface) conClz.newInstance(context, Version.SDK_VERSION);
        } catch (Exception e) {
            // Fall back to the default provider when the Aliyun provider can't be loaded
            mLogInterface = new LCMLogProvider(context, Version.SDK_VERSION);
        }
    }

    /**
     * get log provider
     *
     * @return
     */
    public static LogInterface getProvider() {
        return mLogInterface;
    }

    /**
     * Each logEvent overload only unpacks the event into topic and action and picks the matching
     * provider overload; a null event throws NullPointerException once a provider exists.
     */
    public static void logEvent(LogEvent event) {
        if (mLogInterface != null) {
            mLogInterface.logEvent(event.getTopic(), event.getAction());
        }
    }

    public static void logEvent(LogEvent event, String memo) {
        if (mLogInterface != null) {
            mLogInterface.logEvent(event.getTopic(), event.getAction(), memo);
        }
    }

    public static void logEvent(LogEvent event, String memo, OnLogEvent callback) {
        if (mLogInterface != null) {
            mLogInterface.logEvent(event.getTopic(), event.getAction(), memo, callback);
        }
    }

    public static void logEvent(LogEvent event, String infoKey, String infoValue) {
        if (mLogInterface != null) {
            mLogInterface.logEvent(event.getTopic(), event.getAction(), infoKey, infoValue);
        }
    }

    public static void logRestrictedEvent(LogEvent event, String memo) {
        if (mLogInterface != null) {
            // The memo is sent under the fixed info key "memo", so this behaves like
            // logRestrictedEvent(event, "memo", memo).
            mLogInterface.logRestrictedEvent(event.getTopic(), event.getAction(), "memo", memo);
        }
    }

    public static void logRestrictedEvent(LogEvent event, String infoKey, String infoValue) {
        if (mLogInterface != null) {
            mLogInterface.logRestrictedEvent(event.getTopic(), event.getAction(), infoKey, infoValue);
        }
    }

    public static void logRestrictedEvent(LogEvent event) {
        if (mLogInterface != null) {
            mLogInterface.logRestrictedEvent(event.getTopic(), event.getAction());
        }
    }

    public static void logRestrictedEvent(LogEvent event, boolean refresh) {
        if (mLogInterface != null) {
            mLogInterface.logRestrictedEvent(event.getTopic(), event.getAction(), refresh);
        }
    }

    public static void logRequestEvent(String url) {
        if (mLogInterface != null) {
            mLogInterface.logRequestEvent(url);
        }
    }

    public static void logSessionUpdateEvent() {
        if (mLogInterface != null) {
            mLogInterface.logSessionUpdateEvent();
        }
    }

    public static void setGameConfig(LogConfig.CONFIG config) {
        if (mLogInterface != null) {
            mLogInterface.setGameConfig(config);
        }
    }

    /**
     * Invalid JSON prints the stack trace and returns without touching the provider's config. Each
     * getter reads its key from the parsed object on every call, and a missing key yields an empty
     * string from optString; a JSON object holding only the project key with value "p" gives
     * project "p" and empty strings for the other four.
     */
    public static void setGameConfig(String config) {
        JSONObject jo = null;
        try {
            jo = new JSONObject(config);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        final JSONObject finalJo = jo;
        LogConfig.CONFIG lcmConfig = new LogConfig.CONFIG() {
            @Override
            public String getEndpoint() {
                return finalJo.optString("ALIYUN_ENDPOINT");
            }

            @Override
            public String getProject() {
                return finalJo.optString("ALIYUN_PROJECT");
            }

            @Override
            public String getStore() {
                return finalJo.optString("ALIYUN_LOGSTORE");
            }

            @Override
            public String getAccessKeyId() {
                return finalJo.optString("ALIYUN_ACCESS_KEY_ID");
            }

            @Override
            public String getAccessKeySecret() {
                return finalJo.optString("ALIYUN_ACCESS_KEY_SECRET");
            }
        };

        // Delegates to the CONFIG overload, which drops the config if init has not yet run.
        setGameConfig(lcmConfig);
    }

    public static void logGameEvent(String type, String eventInfo) {
        if (mLogInterface != null) {
            mLogInterface.logGameEvent(type, eventInfo);
        }
    }

    /**
     * mLogInterface is not cleared afterwards, so later log calls still reach the released
     * provider.
     */
    public static void release() {
        if (null != mLogInterface) {
            mLogInterface.release();
        }
    }

    // Does nothing
    public static void cacheEvent(LogEvent event, String memo, Context context) {}

    // Does nothing
    public static void clearEvents(Context context) {}

}
