/*
 * Opens customer service, preferring a registered CsInterface and otherwise starting an activity
 * by intent action. The web path builds a URL carrying the page type, an AES-encrypted and
 * URL-encoded block of app and device details, and plain language and FAQ parameters. It then
 * passes that URL in the bundle under the key "url".
 */
package com.sydelix.lcm.base.utils;

import android.content.Context;
import android.os.Bundle;

import com.obtarel.BaseApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CsUtils {

  private static CsInterface sCsInterface;

  private static final String ACTION_CUSTOMER_SERVICE = "com.obtarel.lcm.customer_service";

  private static final String ACTION_CUSTOMER_SERVICE_WEB = "com.obtarel.lcm.customer_service_web";

  public static void setCsInterface(CsInterface csInterface) {
    sCsInterface = csInterface;
  }

  public static CsInterface getCsInterface() {
    return sCsInterface;
  }

  /**
   * Returns whether customer service was shown. When an interface is registered, the cs type is
   * ignored, and false means the interface reported itself unavailable.
   */
  public static boolean showCs(Context context, int pageType) {
    if (sCsInterface == null) {
      // cs type 1 is the web customer service
      if (BaseApplication.getCsType() == 1) {
        return showWebCs(context, pageType);
      } else {
        return IntentUtils.startActivity(context, ACTION_CUSTOMER_SERVICE, null);
      }
    }
    if (sCsInterface.customerServiceAvailable()) {
      sCsInterface.showCustomerService(context);
      return true;
    } else {
      return false;
    }
  }

  public static boolean showWebCs(Context context, int pageType) {
    String csUrl = BaseApplication.getCsUrl();
    if (csUrl == null || csUrl.isEmpty()) {
      return false;
    }
    // Prepares the URL for one more parameter: "a?x=1" gets "&", "a" gets "?", and "a?" is left as
    // it is.
    if (csUrl.contains("?") && !csUrl.endsWith("?")) {
      csUrl += "&";
    } else if (!csUrl.contains("?")) {
      csUrl += "?";
    }

    csUrl += "type=" + pageType;

    String language = getLanguage();
    String faqAgreementId = BaseApplication.getAgreementId();
    if (faqAgreementId == null) {
      faqAgreementId = "0";
    }
    int faqShowAgreement = BaseApplication.getFaqShowAgreement();
    String packageName = context.getPackageName();
    String content = "packageName=" + packageName
        + "&productId=" + BaseApplication.getProductId()
        + "&storeType=" + LCMAppInfoUtils.getStoreType(context)
        + "&deviceId=" + OsUtils.getAndroidIdStr(context)
        + "&lid=" + BaseApplication.getLid()
        + "&timestamp=" + System.currentTimeMillis()
        + "&lang=" + language;
    
    // If encryption throws, the empty string is sent as content and the page still opens.
    String encodeContent = "";
    try {
      encodeContent = AESOperator.getInstance(context).encrypt(content);
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    try {
      csUrl += "&content=" + URLEncoder.encode(encodeContent, "utf-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      csUrl += "&content=" + URLEncoder.encode(encodeContent);
    }

    csUrl += "&lang=" + language
            + "&faqSwitch=" + faqShowAgreement
            + "&agreementId=" + faqAgreementId
        + "&sdkVersion=RC9.8.0";

    Bundle bundle = new Bundle();
    bundle.putString("url", csUrl);
    return IntentUtils.startActivity(context, ACTION_CUSTOMER_SERVICE_WEB, bundle);
  }

  /**
   * Strips the country part from the language tag. For "zh-Hans-CN" with country "CN", the index
   * is 7, so the result is "zh-Hans". When "-country" is not found after position 0, only the bare
   * language code is returned.
   */
  private static String getLanguage() {
    String realLanguage = OsUtils.getLocale().toLanguageTag();
    String country = OsUtils.getLocale().getCountry();
    int index = realLanguage.indexOf("-" + country);
    if (index > 0) {
      return realLanguage.substring(0, index);
    } else {
      return OsUtils.getLocale().getLanguage();
    }
  }

  /**
   * Lets the host app supply its own customer service through setCsInterface in place of the
   * built-in intent actions.
   */
  public interface CsInterface {

    boolean customerServiceAvailable();

    void showCustomerService(Context context);
  }
}
