/*
 * Supplies a device-identifier helper whose methods do no work: initSdk and onCertUpdated are
 * empty, the certificate lookups return null, and sdkAvailable reports false.
 */
package com.sydelix.lcm.application;

import android.content.Context;

public class MiitHelper {

  public interface AppIdsUpdater {
	  void OnIdsValid(String oaid);
  }
  private AppIdsUpdater _listener;

  public MiitHelper(AppIdsUpdater callback) {
    _listener = callback;
  }

  public static void initSdk(Context context) {
  }

  /**
   * The callback fires synchronously with an empty string, and only if a non-null listener was
   * given.
   */
  public void getDeviceIds(Context cxt) {
	  if (_listener != null) {
		  _listener.OnIdsValid("");
	  }
  }

  public static  String getCertLocalPath(Context context) {
	  return null;
  }

  public static String getCertFileName(Context context) {
	  return null;
  }

  public static String getCertAssetName(Context context) {
	  return null;
  }

  public static void onCertUpdated() {
  }

  public static boolean sdkAvailable() {
	  return false;
  }

}
