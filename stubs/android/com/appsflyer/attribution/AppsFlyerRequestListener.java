// Stand-in for the AppsFlyer SDK's AppsFlyerRequestListener: told whether start succeeded.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int errorCode, String errorMessage);
}
