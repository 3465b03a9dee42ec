/*
 * Declares the logging operations: overloads of logEvent and logRestrictedEvent that send a topic
 * and action with an optional memo, one key/value pair or a flush flag, plus session and request
 * events, game events sent under a replaceable config, and release.
 */
package com.sydelix.lcm.base.interfaces;

import com.sydelix.lcm.base.callback.OnLogEvent;
import com.sydelix.lcm.base.utils.LogConfig;

public interface LogInterface {
    void logEvent(String topic, String action);

    void logEvent(String topic, String action, boolean flush);

    void logEvent(String topic, String action, String memo);

    void logEvent(String topic, String action, String memo, OnLogEvent onLogEvent);

    void logEvent(String topic, String action, String key, String value);

    void logSessionUpdateEvent();

    void logRequestEvent(String requestUri);

    void logRestrictedEvent(String topic, String action);

    void logRestrictedEvent(String topic, String action, String memo);

    void logRestrictedEvent(String topic, String action, String key, String value);

    void logRestrictedEvent(String topic, String action, boolean flush);
    /**
     * 设置游戏log服务
     */
    void setGameConfig(LogConfig.CONFIG configEnum);

    /**
     * 根据游戏log配置上传游戏log，请根据自己游戏的log表来设置memo参数值
     */
    void logGameEvent(String action, String memo);

    void release();
}
