package com.sydelix.lcm.exception;

/**
 * An SDK-side failure, such as an API address that cannot be built.
 */
public class LCMException extends Exception {

    public LCMException(String message) {
        super(message);
    }
}
