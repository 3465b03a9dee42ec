/*
 * Wraps a push-messaging implementation chosen at runtime by a type string and reached only
 * through reflection. getInstance maps the type to a class name through
 * PushMessageProviderClassMap, constructs that class with the Activity, and caches one wrapper per
 * type in insMap. initPushNotification reads the implementation's listener interface and callback
 * method names from the same map. It builds a dynamic proxy that turns those callbacks into
 * PushMessageListener calls and passes the proxy to the implementation. Lifecycle calls are
 * forwarded by method name to the cached instance, onDestroy drops the cache entry, and exceptions
 * are caught and logged rather than thrown.
 */
package com.sydelix.lcm.pushmessageprovider;

import android.app.Activity;
import android.content.Context;

import com.sydelix.lcm.base.utils.LCMLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class PushMessageProvider {

  private static final String TAG = PushMessageProvider.class.getSimpleName();
  private String pushMessageType;
  /**
   * The loaded implementation class; methods are looked up on it and invoked on instance.
   */
  private Class<?> clazz;
  private Object instance;
  /**
   * Shared by all callers: holds one wrapper per type string, is filled by getInstance and is
   * cleared per type by onDestroy.
   */
  private static Map<String, PushMessageProvider> insMap = new HashMap<String, PushMessageProvider>();
  private static Map<String, String> pushMessageProviderClassMap;

  public interface PushMessageListener {
    void onMessageReceived(String from, String collapseKey, String data);

    void onDeletedMessages();

    void onMessageSent(String msgId);

    void onSendError(String msgId, String error);

    void onDeviceTokenRefresh(String deviceToken);
  }

  public static class ErrorCode {
    public static final int GET_DEVICE_TOKEN_ERROR = 601;
  }

  public static PushMessageProvider getInstance(Activity actvt, String pushMessageType) {

    // Logging is initialised on every call, before the cache check.
    LCMLog.init(actvt);
    if (pushMessageType != null && insMap != null && insMap.get(pushMessageType) != null) {
      return insMap.get(pushMessageType);
    }
    try {
      String className = PushMessageProvider.getPushMessageProviderClassMap().get(pushMessageType);

      LCMLog.d(TAG, "className=" + className);
      // The implementation needs a public constructor taking a single Activity, since
      // getConstructor finds only public constructors.
      Class<?> clazz = Class.forName(className);
      Constructor<?> constructor = clazz.getConstructor(Activity.class);
      PushMessageProvider pushMessageProvider = new PushMessageProvider();
      pushMessageProvider.pushMessageType = pushMessageType;
      pushMessageProvider.clazz = clazz;
      pushMessageProvider.instance = constructor.newInstance(actvt);
      // The wrapper is cached only after construction succeeds; if any step throws, nothing is
      // stored and the lookup below returns null.
      insMap.put(pushMessageType, pushMessageProvider);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return insMap.get(pushMessageType);
  }

  public String getPushMessageType() {
    return pushMessageType;
  }

  /**
   * Initial the push notification service.
   */
  public void initPushNotification(Activity activity, final PushMessageListener listener) {
    LCMLog.d(TAG, "initPushNotification()");

    try {

      // Map keys are the type string plus a fixed suffix; for a type "X", the listener interface
      // name is stored under "XCallback_PushMessageListener".
      final String callbackClassName = PushMessageProvider.getPushMessageProviderClassMap().get(pushMessageType + "Callback_PushMessageListener");

      final String callbackReceiveMessageMethodName = PushMessageProvider.getPushMessageProviderClassMap().get(pushMessageType + "PushMessageListenerMessageReceived");
      final String callbackDeletedMessagesMethodName = PushMessageProvider.getPushMessageProviderClassMap().get(pushMessageType + "PushMessageListenerDeletedMessages");
      final String callbackMessageSentMethodName = PushMessageProvider.getPushMessageProviderClassMap().get(pushMessageType + "PushMessageListenerMessageSent");
      final String callbackSendErrorMethodName = PushMessageProvider.getPushMessageProviderClassMap().get(pushMessageType + "PushMessageListenerSendError");
      final String callbackDeviceTokenRefresh = PushMessageProvider.getPushMessageProviderClassMap().get(pushMessageType + "PushMessageListenerDeviceTokenRefresh");

      ClassLoader cl = activity.getClassLoader();
      // Loaded through the activity's class loader, the same loader later given to
      // Proxy.newProxyInstance for the proxy.
      final Class<?> pushMessageListenerClass = cl.loadClass(callbackClassName);
        InvocationHandler invocationHandler = new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Dispatch compares method names only, and arguments are cast to String by position;
            // the received-message callback must pass from, collapse key and data as its first
            // three arguments.
            if (method.getName().equals(callbackReceiveMessageMethodName)) {
              LCMLog.d(TAG, callbackClassName + "." + callbackReceiveMessageMethodName);
              String from = (String) args[0];
              String collapseKey = (String) args[1];
              String data = (String) args[2];
              listener.onMessageReceived(from, collapseKey, data);
            } else if (method.getName().equals(callbackDeletedMessagesMethodName)) {
              LCMLog.d(TAG, callbackClassName + "." + callbackDeletedMessagesMethodName);
              listener.onDeletedMessages();
            } else if (method.getName().equals(callbackMessageSentMethodName)) {
              LCMLog.d(TAG, callbackClassName + "." + callbackMessageSentMethodName);
              String msgId = (String) args[0];
              listener.onMessageSent(msgId);
            } else if (method.getName().equals(callbackSendErrorMethodName)) {
              LCMLog.d(TAG, callbackClassName + "." + callbackSendErrorMethodName);
              String msgId = (String) args[0];
              String error = (String) args[1];
              listener.onSendError(msgId, error);
            } else if (method.getName().equals(callbackDeviceTokenRefresh)) {
              LCMLog.d(TAG, callbackClassName + "." + callbackDeviceTokenRefresh);
              String deviceToken = (String) args[0];
              listener.onDeviceTokenRefresh(deviceToken);
            } else if (method.getDeclaringClass() == Object.class) {
              // Object methods are answered by proxy identity for equals and hashCode; other
              // Object methods run on the handler itself.
              if (method.getName().equals("equals")) {
                return proxy == args[0];
              } else if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
              }
              return method.invoke(this, args);
            } else {
              return method.invoke(proxy, args);
            }
            // Mapped callbacks return null, which the proxy can deliver only for void or object
            // return types.
            return null;
          }
        };
        Object proxy = Proxy.newProxyInstance(cl, new Class[]{pushMessageListenerClass}, invocationHandler);
        // Resolved through the cache instead of this object's fields, so after onDestroy has
        // removed the entry the call fails and is only logged. The target must be public and take
        // exactly (Activity, listener interface).
        Method method = insMap.get(pushMessageType).clazz.getMethod("initPushNotification", new Class[]{Activity.class, pushMessageListenerClass});
        method.invoke(insMap.get(pushMessageType).instance, activity, proxy);
    } catch (Exception e) {
      LCMLog.e(TAG, "No method initPushNotification found", e);
    }
  }

  public void onCreate(Activity activity) {
    LCMLog.i(TAG, "onCreate()");
    try {
      // Each lifecycle target must be a public method on the implementation taking a single
      // Activity.
      Method method = insMap.get(pushMessageType).clazz.getMethod("onCreate", new Class[]{Activity.class});
      method.invoke(insMap.get(pushMessageType).instance, activity);
    } catch (Exception e) {
      LCMLog.e(TAG, "No method onCreate found.\n" + e.toString(), e);
    }
  }

  public void onResume(Activity activity) {
    LCMLog.i(TAG, "onResume()");
    try {
      Method method = insMap.get(pushMessageType).clazz.getMethod("onResume", new Class[]{Activity.class});
      method.invoke(insMap.get(pushMessageType).instance, activity);
    } catch (Exception e) {
      LCMLog.e(TAG, "No method onResume found.\n" + e.toString(), e);
    }
  }

  public void onDestroy(Activity activity) {
    LCMLog.i(TAG, "onDestroy()");
    try {
      Method method = insMap.get(pushMessageType).clazz.getMethod("onDestroy", new Class[]{Activity.class});
      method.invoke(insMap.get(pushMessageType).instance, activity);
    } catch (Exception e) {
      LCMLog.e(TAG, "No method onDestroy found.\n" + e.toString(), e);
    }
    // Removed even when the forwarded call failed, so the next getInstance for this type builds a
    // new implementation.
    insMap.remove(pushMessageType);
  }

  public void stopWork(Context mContext) {
    LCMLog.i(TAG, "stopWork()");
    try {
      // Takes a Context, unlike the Activity-based lifecycle calls, and leaves the cache entry in
      // place.
      Method method = insMap.get(pushMessageType).clazz.getMethod("stopWork", new Class[]{Context.class});
      method.invoke(insMap.get(pushMessageType).instance, mContext);
    } catch (Exception e) {
      LCMLog.e(TAG, "No method stopWork found.\n" + e.toString(), e);
    }
  }

  private static Map<String, String> getPushMessageProviderClassMap() {
    // Created on first use and reused afterwards.
    if(pushMessageProviderClassMap == null)
      pushMessageProviderClassMap = new PushMessageProviderClassMap();
    return pushMessageProviderClassMap;
  }
}
