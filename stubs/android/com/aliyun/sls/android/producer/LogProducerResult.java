// Stand-in for the Aliyun SLS Android producer's LogProducerResult: the result codes the
// stand-in client gives (same numbers as the library).
package com.aliyun.sls.android.producer;

public enum LogProducerResult {
    LOG_PRODUCER_OK(0),
    LOG_PRODUCER_INVALID(1),
    LOG_PRODUCER_DROP_ERROR(3),
    LOG_PRODUCER_PERSISTENT_ERROR(99);

    private final int code;

    LogProducerResult(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

    /**
     * Unknown codes map to LOG_PRODUCER_INVALID.
     */
    public static LogProducerResult fromInt(int code) {
        for (LogProducerResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return LOG_PRODUCER_INVALID;
    }

    public boolean isLogProducerResultOk() {
        return this == LOG_PRODUCER_OK;
    }
}
