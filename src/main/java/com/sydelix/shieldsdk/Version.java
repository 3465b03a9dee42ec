package com.sydelix.shieldsdk;

/**
 * Version Number
 *
 */
public class Version {

    /**
     * The version of this SDK
     */
    public static final String SHIELD_SDK_VERSION = "1.4.0";

}
