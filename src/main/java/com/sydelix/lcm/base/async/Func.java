package com.sydelix.lcm.base.async;

/**
 * This interface is used to handle function or operation.
 * @param <T> the type of the input param
 * @param <R> the type of the output result
 */
public interface Func<T, R> {

    /**
     *
     * Called after operation to do something.
     *
     * @param t the input param.
     * @return the output result
     */
    public R call(T t);

}
