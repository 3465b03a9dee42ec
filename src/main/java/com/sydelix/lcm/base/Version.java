/*
 * Exposes the SDK version label as a single compile-time constant.
 */
package com.sydelix.lcm.base;

public class Version {
    public static final String SDK_VERSION = "RC9.8.0";
}
