package com.sydelix.lcm.base.async;

/**
 * A job whose result is handed to a Callback when it is started.
 * @param <T> the type of the result
 */
public class AsyncJob<T> {

    private final T mResult;

    private AsyncJob(T result) {
        mResult = result;
    }

    /**
     * Wraps a result that is already known; start delivers it on the calling thread.
     */
    public static <T> AsyncJob<T> wrapper(T result) {
        return new AsyncJob<T>(result);
    }

    public void start(Callback<T> callback) {
        callback.onResult(mResult);
    }
}
