/*
 * Loads an anti-fraud provider by class name through reflection, so the provider is used only if
 * its class is present at runtime, and forwards data requests to it. init must run first. Until an
 * init succeeds, getReportingData does nothing and the callback is never invoked.
 */
package com.sydelix.lcm.base.utils;

import android.app.Activity;
import android.content.Context;

import com.sydelix.lcm.base.interfaces.AntiFraudInterface;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

public class AntiFraudService {
    private static final String ANTI_FRAUD_SERVICE_CLASS_NAME = "com.sydelix.lcm.antifraud.fraudmetrix.FraudMetrixProvider";
    
    private static AntiFraudInterface mInterface;
    
    public static void init(Context context, JSONObject config, boolean isProduct) {
        try {
            Class clazz = Class.forName(ANTI_FRAUD_SERVICE_CLASS_NAME); 
            // The provider class needs a public constructor that takes exactly Context, JSONObject
            // and boolean, in that order.
            Constructor constructor = clazz.getConstructor(Context.class, JSONObject.class, boolean.class); 
            mInterface = (AntiFraudInterface) constructor.newInstance(context, config, isProduct);
        } catch (Exception ex) {
            ex.printStackTrace();
            // A missing class or a failing constructor also clears any provider set by an earlier
            // init.
            mInterface = null;
        }
    }

    public static void getReportingData(Activity context, AntiFraudInterface.GetDataCallback callback) {
        if (mInterface != null) {
            mInterface.getReportingData(context, callback);
        }
    }
}
