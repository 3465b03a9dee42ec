/*
 * Declares an empty public class with no fields or methods.
 */
package com.sydelix.lcm.sdk.tools;

public class LCMResourceDownloader {
}
