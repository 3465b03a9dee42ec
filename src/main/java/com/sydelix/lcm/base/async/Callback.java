package com.sydelix.lcm.base.async;

/**
 * Callback interface for returning results.
 * @param <T> the type of the result
 */
public interface Callback<T> {

    /**
     *
     * Get result.
     *
     * @param t the param.
     */
    public void onResult(T t);

    /**
     *
     * @param e the exception.
     */
    public void onError(Exception e);

}
