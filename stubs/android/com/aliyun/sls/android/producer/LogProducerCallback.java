// Stand-in for the Aliyun SLS Android producer's LogProducerCallback: told the outcome of each
// log the client handled.
package com.aliyun.sls.android.producer;

public interface LogProducerCallback {
    void onCall(int resultCode, String reqId, String errorMessage, int logBytes, int compressedBytes);
}
