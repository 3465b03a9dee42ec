package com.sydelix.lcm.base.log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One log record: key/value fields in the order they were put.
 */
public class LogItem {

    private final Map<String, Object> mContent = new LinkedHashMap<>();

    public void PutContent(String key, String value) {
        mContent.put(key, value);
    }

    public Map<String, Object> GetContent() {
        return mContent;
    }
}
