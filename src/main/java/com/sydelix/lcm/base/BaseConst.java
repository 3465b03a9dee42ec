/*
 * Holds fully qualified class-name strings assembled at compile time from package prefixes, so
 * editing a prefix changes every name built on it.
 */
package com.sydelix.lcm.base;

public class BaseConst {

    // Class name prefix
    public static final String CLASS_NAME_PREFIX_STORE = "com.sydelix.lcm.store.";
    /**
     * Written out in full rather than built from CLASS_NAME_PREFIX_LCM, like
     * CLASS_NAME_PREFIX_ANTI_FRAUD_SERVICE, so changing that prefix leaves these unchanged.
     */
    public static final String CLASS_NAME_PREFIX_LOG_SERVICE = "com.sydelix.lcm.logservice.";
    public static final String CLASS_NAME_PREFIX_LCM = "com.sydelix.lcm.";
    /**
     * For example, CLASS_NAME_DENA_PAY_PROVIDER resolves to
     * "com.sydelix.lcm.store.dena.pay.DenaPayProvider".
     */
    public static final String CLASS_NAME_PREFIX_DENA_SHARE = CLASS_NAME_PREFIX_STORE + "dena.share.";
    public static final String CLASS_NAME_PREFIX_DENA_STORE = CLASS_NAME_PREFIX_STORE + "dena.";
    /**
     * Nested on the dena store prefix, giving "com.sydelix.lcm.store.dena.pay.".
     */
    public static final String CLASS_NAME_PREFIX_DENA_PAY = CLASS_NAME_PREFIX_DENA_STORE + "pay.";
    public static final String CLASS_NAME_PREFIX_DENA_AUTH = CLASS_NAME_PREFIX_DENA_STORE + "auth.";
    public static final String CLASS_NAME_PREFIX_ANTI_FRAUD_SERVICE = "com.sydelix.lcm.antifraud.";
    public static final String CLASS_NAME_PREFIX_ALLIANCE_STORE = CLASS_NAME_PREFIX_STORE + "alliance.";

    // Full class names
    public static final String CLASS_NAME_DENA_AUTH_PROVIDER = CLASS_NAME_PREFIX_DENA_AUTH + "DenaAuthProvider";
    public static final String CLASS_NAME_DENA_SHARE_PROVIDER = CLASS_NAME_PREFIX_DENA_SHARE + "DenaShareProvider";
    public static final String CLASS_NAME_DENA_PAY_PROVIDER = CLASS_NAME_PREFIX_DENA_PAY + "DenaPayProvider";
    /**
     * LinkManager sits under the auth prefix: "com.sydelix.lcm.store.dena.auth.LinkManager".
     */
    public static final String CLASS_NAME_DENA_LINK_MANAGER = CLASS_NAME_PREFIX_DENA_AUTH + "LinkManager";
    public static final String CLASS_NAME_DENA_STORE_PROVIDER = CLASS_NAME_PREFIX_DENA_STORE + "DenaStoreProvider";

    /**
     * Resolves to "com.sydelix.lcm.store.alliance.DeNAAllianceStoreProvider".
     */
    public static final String CLASS_NAME_ALLIANCE_STORE_PROVIDER = CLASS_NAME_PREFIX_ALLIANCE_STORE + "DeNAAllianceStoreProvider";


}
