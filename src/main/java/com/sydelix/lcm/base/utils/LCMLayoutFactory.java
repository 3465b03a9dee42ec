/*
 * Declares an empty public class; it has no fields or methods.
 */
package com.sydelix.lcm.base.utils;

public class LCMLayoutFactory {
}
