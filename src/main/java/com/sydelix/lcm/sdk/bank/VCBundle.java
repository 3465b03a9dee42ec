/*
 * Models one purchasable bundle of in-game virtual currency and runs its whole purchase flow.
 * getAsList fetches the bundle list through LCMBankTask and keeps it in a static cache shared by
 * all instances. To buy, purchase (or buy, which first checks the wallet balance) asks the bank to
 * create an order. The order then goes either to a test dialog for sandbox or whitelisted users,
 * or to StoreProvider for a real store purchase. Every store outcome reaches doNotify, which
 * reports it to the bank, reads the four-character orderStatus and may retry through
 * recallIfNecessary_DoNotify until pollTimes is reached. The per-instance polledTimes counter and
 * the storeInfoMap and isFakePurchase fields are shared by all of these callbacks, so one instance
 * carries one order's state at a time.
 */
package com.sydelix.lcm.sdk.bank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.sydelix.lcm.advertisementprovider.AdvertisementProvider;
import com.sydelix.lcm.base.callback.OnConsume;
import com.sydelix.lcm.base.callback.OnLogEvent;
import com.sydelix.lcm.base.callback.OnPurchase;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.LogEvent;
import com.sydelix.lcm.base.utils.LogService;
import com.sydelix.lcm.base.utils.TrackManager;
import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.common.TimerManager;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.SDKApplication;
import com.sydelix.lcm.store.StoreProvider;
import com.sydelix.lcm.store.StoreProviderException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This calss represents a VC bundle item
 * VC表示游戏虚拟币,用户购买VC后，存在游戏内部的一个VC账户中，可以用于后续的消费。VCBundle其实表示后台为用户配的套餐，即用户一次可以购买多个VC。
 */
public class VCBundle {
    /**
     * Log tag used by every LCMLog call in this class.
     */
    public static final String TAG = VCBundle.class.getSimpleName();
    /**
     * Product type codes passed to StoreProvider through productInfo. Of these three, only
     * BUNDLE_TYPE_INAPP makes needSpend return true.
     */
    public static final int BUNDLE_TYPE_INAPP = 0;
    public static final int BUNDLE_TYPE_SUBS = 1;
    public static final int BUNDLE_TYPE_TOP_UP = 2;

    public static final int PURCHASE_UNACKNOWLEDGED = 0;
    public static final int PURCHASE_ACKNOWLEDGED = 1;

    //INAPP_purchase
    private static final int PURCHASE_STATE_SUCCESS = 0;
    /**
     * Client-side purchase states sent to the bank as clientPurchaseStatus. The value also becomes
     * the leading digit of genFinalNotifyErrorCode, and only state 0 (success) can lead to a
     * notify retry.
     */
    private static final int PURCHASE_STATE_FAILURE = 1;
    private static final int PURCHASE_STATE_CANCEL = 2;

    /**
     * Static cache shared by all instances. getAsList fills it and clearBundles drops it, so a
     * later getAsList fetches again.
     */
    private static List<VCBundle> mBundles;
    /**
     * Store configuration taken from SDKApplication when purchase or buy starts. Later callbacks
     * read its "apiProvider" entry for the sandbox check and for tracking, and it is handed to
     * StoreProvider for purchase and consume.
     */
    private Map<String, String> storeInfoMap;

    private String sku;
    private String itemName;
    private String bundleDesc;
    private String priceTier;
    private int value;
    private String displayPrice;
    private double price;
    private String priceCurrencies;
    private String currency;
    private int type;
    /**
     * Set in the order-creation callback to sandbox-or-whitelisted. doNotify reads this field, not
     * its own flag parameter, to decide whether a server success is logged and consumed as a real
     * sale.
     */
    private boolean isFakePurchase;
    /**
     * Counts doNotify calls for the current order. It is incremented before each bank request and
     * reset to 0 on every final outcome, so the next order starts from zero.
     */
    private int polledTimes = 0;


    /**
     * Stores each value as given, with no checks. Instances come from LCMBankTask when the bundle
     * list is fetched.
     */
    public VCBundle(String sku, String itemName, String bundleDesc, String priceTier, int value, String displayPrice, double price,
                    String priceCurrencies, String currency, int type) {
        this.sku = sku;
        this.itemName = itemName;
        this.bundleDesc = bundleDesc;
        this.priceTier = priceTier;
        this.value = value;
        this.displayPrice = displayPrice;
        this.price = price;
        this.priceCurrencies = priceCurrencies;
        this.currency = currency;
        this.type = type;
    }

    /**
     * 获取充值的vc套餐列表
     *
     * @param activity see {@link Activity}
     * @param callback A callback invoked when getting bundle list information
     */
    public static void getAsList(Activity activity, final VCBundleCallback callback) {
        LCMLog.d(TAG, "Invoke getAsList()");

        // Both arguments are required, and the call throws instead of reporting through the
        // callback, since a null callback gives nowhere to report.
        if (activity == null || callback == null) {
            String errorMsg = "activity & callback could not be null";
            LCMLog.e(TAG, errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        // On a cache hit the callback runs at once on the calling thread, with no network call. An
        // empty cached list counts as a miss and triggers a new fetch.
        if (mBundles != null && !mBundles.isEmpty()) {
            callback.onComplete(mBundles, null);
            return;
        }

        // Cache miss: the list is requested asynchronously and the result arrives in one of the
        // two callbacks below.
        LCMBankTask.getInstance(activity).getVCBundles(new LCMBankTask.OnGetVCBundles() {
            @Override
            public void onComplete(List<VCBundle> bundles) {
                LCMLog.d(TAG, "getAsList success. Bundle list size :" + bundles.size());
                LCMLog.d(TAG, "====================== bundles START ======================");
                for (VCBundle bundle : bundles) {
                    LCMLog.d(TAG, "bundle: " + bundle);
                }
                LCMLog.d(TAG, "====================== bundles END ======================");

                // The fetched list replaces the cache, and the same reference is handed to the
                // caller.
                mBundles = bundles;
                callback.onComplete(mBundles, null);
            }

            @Override
            public void onError(LCMError error) {
                LCMLog.e(TAG, "getAsList error. errorMsg=" + error.getErrorMsg());
                // On error the caller gets a null list and the error, and the cache is left
                // unchanged.
                callback.onComplete(null, error);
            }
        });
    }


    /**
     * 购买VCBundle
     *
     * @param activity see {@link Activity}
     * @param memo     Custom information, such as event type used for funnel analysis. It returns to SDK when callback
     * @param callback A callback invoked when the user purchase VCBundle.
     */
    public void purchase(final Activity activity, final String memo, final PurchaseCallback callback) {
        // Unlike buy, this path never checks the wallet balance and always creates a store order.
        LCMLog.d(TAG, "Invoke purchase()");

        // A null callback throws because there is no way to report the error. A null activity is
        // reported through the callback as PARAMETER_ERROR.
        if (callback == null) {
            throw new IllegalArgumentException("PurchaseCallback could not be null.");
        }

        if (activity == null) {
            String errorMsg = "activity & callback could not be null";
            LCMLog.e(TAG, errorMsg);
            callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
            return;
        }
        // Refreshed before the order request so that the asynchronous callbacks below read the
        // current store configuration.
        storeInfoMap = SDKApplication.getStoreInfoMap();

        // Quantity is always sent as "1". The same value 1 is passed to the dialog and to
        // doPurchase as the quantity.
        LCMBankTask.getInstance(activity).createOrder(getSku(), String.valueOf(1), memo, new LCMBankTask.OnCreateOrder() {
            @Override
            public void onComplete(JSONObject result) {
                String transactionId = result.optString("transactionId");
                // Missing fields default to 0. With pollTimes 0 the first failed notify is final,
                // because polledTimes is already 1 when recallIfNecessary_DoNotify compares it.
                int pollTimes = result.optInt("pollTimes", 0);
                // The server sends the interval in seconds; for example, a value of 3 becomes 3000
                // ms after the conversion below.
                int pollInterval = result.optInt("pollInterval", 0);
                // Only the value 1 marks the user as whitelisted. Any other value, or a missing
                // field, means a normal user.
                int lidWhiteFlag = result.optInt("lidWhite", 0);
                boolean mIsWhite = 1 == lidWhiteFlag;
                // May be null when the response has no such object. It is then left out of
                // productInfo, because org.json put with a null value removes the key.
                JSONObject purchaseInfo = result.optJSONObject("purchaseInfo");

                //服务器端返回的pollInterval单位是秒，转换成毫秒
                pollInterval = pollInterval * 1000;
                LCMLog.d(TAG, "Convert seconds-measured pollInterval into milliseconds-measured pollInterval. pollInterval=" + pollInterval);

                boolean mIsSandbox = false;
                try {
                    //判断是否为sandbox服务器
                    mIsSandbox = SDKApplication.getSandbox();
                    // Throws NullPointerException if storeInfoMap is null. The catch below then
                    // reports BANK_CREATE_ORDER_ERROR.
                    LCMLog.i(TAG, "===storeType===>" + storeInfoMap.get("apiProvider"));
                    //如果是sandbox服务器或者发布版本的 LID 白名单用户，弹出忽略dialog
                    isFakePurchase = mIsSandbox || mIsWhite;
                    LCMLog.d(TAG, "isSandbox: " + mIsSandbox);
                    LCMLog.d(TAG, "isWhite: " + mIsWhite);
                    LCMLog.d(TAG, "isFakePurchase: " + isFakePurchase);
                    // Sandbox or whitelisted users get the test dialog instead of a real store,
                    // except when apiProvider is "YYB", which always runs the real flow. If the
                    // map has no apiProvider entry, equals is called on null and the catch below
                    // reports BANK_CREATE_ORDER_ERROR.
                    if (isFakePurchase && !storeInfoMap.get("apiProvider").equals("YYB")) {
                        LCMLog.e(TAG, "Current environment is sandbox or lid is in white list, do not run real purchasing flow!");
                        showIgnoreRealPurchaseDialog(activity, callback, transactionId, pollTimes, pollInterval, 1, mIsSandbox);
                    } else {
                        doPurchase(activity, callback, storeInfoMap, transactionId, purchaseInfo, pollTimes, pollInterval, 1);
                    }
                } catch (Exception exception) {
                    // Catches JSONException or StoreProviderException thrown while doPurchase
                    // builds or sends the request, and anything thrown by the checks above. The
                    // caller then gets BANK_CREATE_ORDER_ERROR.
                    LCMLog.e(TAG, exception.getMessage(), exception);
                    callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                } finally {
                    // The finally block tracks the created order however the step above ended.
                    // pollInterval is recorded here already converted to milliseconds.
                    try {
                        JSONObject jo = new JSONObject();

                        jo.put("storeType", storeInfoMap.get("apiProvider"));
                        jo.put("pollTimes", pollTimes);
                        jo.put("pollInterval", pollInterval);
                        jo.put("isFakePurchase", isFakePurchase);
                        jo.put("sku", getSku());
                        jo.put("quantity", 1);
                        jo.put("memo", memo);
                        jo.put("purchaseInfo", purchaseInfo);
                        // The L-createOrder event is keyed by the server transactionId so it can
                        // be matched with the later L-notify events.
                        TrackManager.track(activity, "L-createOrder", null, transactionId, jo);
                    } catch (JSONException exception) {
                        LCMLog.e(TAG, "Track order status failed", exception);
                    }
                }
            }

            @Override
            public void onError(LCMError error) {
                // Order creation failed. No transaction exists, so tracking uses an empty
                // transactionId, and the caller gets the bank's error unchanged.
                String errorMsg = error.getErrorMsg();
                LCMLog.e(TAG, "createOrder error. errorMsg=" + errorMsg);

                try {
                    JSONObject jo = new JSONObject();

                    jo.put("storeType", storeInfoMap.get("apiProvider"));
                    jo.put("sku", getSku());
                    jo.put("quantity", 1);
                    jo.put("memo", memo);
                    TrackManager.track(activity, "L-createOrder", errorMsg, "", jo);
                } catch (JSONException exception) {
                    LCMLog.e(TAG, "Track order status failed", exception);
                }

                callback.onComplete(null, null, null, error);
            }
        });
    }

    /**
     * 购买VCBundle
     *
     * @param activity see {@link Activity}
     * @param memo     Custom information, such as event type used for funnel analysis. It returns to SDK when callback
     * @param callback A callback invoked when the user purchase VCBundle.
     */
    public void buy(final Activity activity, final String memo, final PurchaseCallback callback) {
        // Same entry checks as purchase, but the order is created only when the wallet cannot
        // cover the bundle or the bundle type always needs a store purchase.
        LCMLog.d(TAG, "Invoke purchase()");

        if (callback == null) {
            throw new IllegalArgumentException("PurchaseCallback could not be null.");
        }

        if (activity == null) {
            String errorMsg = "activity & callback could not be null";
            LCMLog.e(TAG, errorMsg);
            callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
            return;
        }
        // Must be set before checkBalance, because createOrder's callbacks read storeInfoMap.
        storeInfoMap = SDKApplication.getStoreInfoMap();
        checkBalance(activity, memo, callback);
    }


    /**
     * 去检查当前账户的VC余额是否具备购买需要VC
     *
     * @param activity see {@link Activity}
     * @param memo     Custom information, such as event type used for funnel analysis. It returns to SDK when callback
     * @param callback A callback invoked when the user purchase VCBundle.
     */
    private void checkBalance(final Activity activity, final String memo, final PurchaseCallback callback) {
        // Asynchronous balance lookup. The decision below is made only after the Wallet arrives.
        Wallet.getCurrentBalance(activity, new Wallet.WalletCallback() {
            @Override
            public void onComplete(Wallet wallet, LCMError error) {
                // When the lookup returns an error, this callback neither creates an order nor
                // invokes the caller's callback.
                if (error == null) {
                    int totalVCBalance = wallet.getPaidBalance() + wallet.getFreeBalance();
                    // Example: paid 30 plus free 20 makes 50. For an INAPP bundle of value 100, 50
                    // < 100, so a store order is created. For a value of 40 the balance covers it,
                    // and the caller gets the wallet, a null purchase and its own memo. A value of
                    // 0, or a TOP_UP or SUBS type, always goes to the store.
                    if (totalVCBalance < getValue() || getValue() == 0 || !needSpend()) {
                        //创建商店订单
                        createOrder(activity, memo, callback);
                    } else {
                        //直接通过
                        callback.onComplete(wallet, null, memo, null);
                    }
                }
            }
        });
    }

    /**
     * 创建订单
     *
     * @param activity see {@link Activity}
     * @param memo     Custom information, such as event type used for funnel analysis. It returns to SDK when callback
     * @param callback A callback invoked when the user purchase VCBundle.
     */
    private void createOrder(final Activity activity, final String memo, final PurchaseCallback callback) {
        // Same order-creation handling as purchase: parse polling settings, pick the dialog or the
        // real store, then track L-createOrder.
        LCMBankTask.getInstance(activity).createOrder(getSku(), String.valueOf(1), memo, new LCMBankTask.OnCreateOrder() {
            @Override
            public void onComplete(JSONObject result) {
                String transactionId = result.optString("transactionId");
                int pollTimes = result.optInt("pollTimes", 0);
                // Seconds from the server, multiplied by 1000 below before any use; the default 0
                // means retries are not delayed.
                int pollInterval = result.optInt("pollInterval", 0);
                int lidWhiteFlag = result.optInt("lidWhite", 0);
                boolean mIsWhite = 1 == lidWhiteFlag;
                JSONObject purchaseInfo = result.optJSONObject("purchaseInfo");

                //服务器端返回的pollInterval单位是秒，转换成毫秒
                pollInterval = pollInterval * 1000;
                LCMLog.d(TAG, "Convert seconds-measured pollInterval into milliseconds-measured pollInterval. pollInterval=" + pollInterval);

                boolean mIsSandbox = false;
                try {
                    //判断是否为sandbox服务器
                    mIsSandbox = SDKApplication.getSandbox();
                    LCMLog.i(TAG, "===storeType===>" + storeInfoMap.get("apiProvider"));
                    //如果是sandbox服务器或者发布版本的 LID 白名单用户，弹出忽略dialog
                    isFakePurchase = mIsSandbox || mIsWhite;
                    LCMLog.d(TAG, "isSandbox: " + mIsSandbox);
                    LCMLog.d(TAG, "isWhite: " + mIsWhite);
                    LCMLog.d(TAG, "isFakePurchase: " + isFakePurchase);
                    // The "YYB" store skips the test dialog even for sandbox or whitelisted users,
                    // and its order goes through doPurchase.
                    if (isFakePurchase && !storeInfoMap.get("apiProvider").equals("YYB")) {
                        LCMLog.e(TAG, "Current environment is sandbox or lid is in white list, do not run real purchasing flow!");
                        showIgnoreRealPurchaseDialog(activity, callback, transactionId, pollTimes, pollInterval, 1, mIsSandbox);
                    } else {
                        doPurchase(activity, callback, storeInfoMap, transactionId, purchaseInfo, pollTimes, pollInterval, 1);
                    }
                } catch (Exception exception) {
                    LCMLog.e(TAG, exception.getMessage(), exception);
                    // Any exception thrown while starting the purchase ends the flow with
                    // BANK_CREATE_ORDER_ERROR. The finally block still tracks the order.
                    callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                } finally {
                    // Tracking runs after the dialog or store has been started, not after its
                    // result. Those results are tracked later in doNotify.
                    try {
                        JSONObject jo = new JSONObject();

                        jo.put("storeType", storeInfoMap.get("apiProvider"));
                        jo.put("pollTimes", pollTimes);
                        jo.put("pollInterval", pollInterval);
                        jo.put("isFakePurchase", isFakePurchase);
                        jo.put("sku", getSku());
                        jo.put("quantity", 1);
                        jo.put("memo", memo);
                        jo.put("purchaseInfo", purchaseInfo);
                        TrackManager.track(activity, "L-createOrder", null, transactionId, jo);
                    } catch (JSONException exception) {
                        LCMLog.e(TAG, "Track order status failed", exception);
                    }
                }
            }

            @Override
            public void onError(LCMError error) {
                String errorMsg = error.getErrorMsg();
                LCMLog.e(TAG, "createOrder error. errorMsg=" + errorMsg);

                try {
                    JSONObject jo = new JSONObject();

                    jo.put("storeType", storeInfoMap.get("apiProvider"));
                    jo.put("sku", getSku());
                    jo.put("quantity", 1);
                    jo.put("memo", memo);
                    TrackManager.track(activity, "L-createOrder", errorMsg, "", jo);
                } catch (JSONException exception) {
                    LCMLog.e(TAG, "Track order status failed", exception);
                }

                // The caller receives the bank's own LCMError after the failure has been tracked.
                callback.onComplete(null, null, null, error);
            }
        });
    }

    /**
     * 检查VCBundle是否需要兑换 {@useage 针对特定虚拟币充值的商品，不需要用户提前兑换}
     *
     * @return Returns true if you need to pay, otherwise returns false.
     */
    public boolean needSpend() {
        // Returns false for TOP_UP (2) and SUBS (1), and true for INAPP (0) or any other code.
        // checkBalance uses false to skip the balance shortcut and always buy from the store.
        return type != BUNDLE_TYPE_TOP_UP && type != BUNDLE_TYPE_SUBS;
    }

    /**
     * 执行真正的商店购买逻辑
     *
     * @param activity     see {@link Activity}
     * @param callback     A callback invoked when the user purchase VCBundle.
     * @param storeInfoMap A map which contains store information
     */
    private void doPurchase(final Activity activity, final PurchaseCallback callback,
                                   final Map<String, String> storeInfoMap, final String transactionId, final JSONObject purchaseInfo,
                            final int pollTimes, final int pollInterval, final int quantity)
            throws JSONException, IllegalArgumentException, StoreProviderException {
        LCMLog.d(TAG, "Begin to invoke real purchase, set mBlockResume to 'TRUE'");

        // Logs PAY_INIT with sku, price and lcm_order_id as a JSON memo. If sending fails, the
        // event is cached against the activity instead of being lost.
        Map<String, Object> initParams = new HashMap<>();
        initParams.put("sku", getSku());
        initParams.put("price", getPrice());
        initParams.put("lcm_order_id", transactionId);
        final String memo = new JSONObject(initParams).toString();
        LogService.logEvent(LogEvent.PAY_INIT, memo, new OnLogEvent() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String errorMessage) {
                LogService.cacheEvent(LogEvent.PAY_INIT, memo, activity);
            }
        });

        //拉起商店期间阻止resume
        LCMSDK.shouldBlockResume(true);
        // The store receives transactionId both as transactionId and as developerPayLoad, which
        // ties the store receipt to this bank order.
        JSONObject productInfo = new JSONObject();
        productInfo.put("transactionId", transactionId);
        productInfo.put("sku", getSku());
        productInfo.put("price", getPrice());
        productInfo.put("priceCurrencies", getPriceCurrencies());
        productInfo.put("description", getBundleDesc());
        productInfo.put("itemName", getItemName());
        productInfo.put("currency", getCurrency());
        //游戏侧透传字段，值是订单号
        productInfo.put("developerPayLoad", transactionId);
        productInfo.put("purchaseInfo", purchaseInfo);
        // The type decides how StoreProvider treats the product, for example as a consumable or as
        // a subscription.
        productInfo.put("type", getType());
        try {
            // StoreProvider.getInstance may throw StoreProviderException. The catch at the end
            // then reports a client failure to the bank through doNotify.
            StoreProvider.getInstance(activity, storeInfoMap, LCMBaseApi.getInstance().getSdkBaseApi()).purchase(activity, productInfo, new OnPurchase() {
                @Override
                public void onSuccess(JSONObject response) {
                    LCMLog.d(TAG, "Purchase success. response:" + response.toString());
                    LCMLog.d(TAG, "Retrieve purchase success response, set mBlockResume to 'FALSE'");
                    // The store has returned, so resume blocking set before the purchase is lifted
                    // before the bank is notified.
                    LCMSDK.shouldBlockResume(false);
                    Map<String, Object> finishParams = new HashMap<>();
                    finishParams.put("sku", getSku());
                    finishParams.put("price", getPrice());
                    finishParams.put("store_order_id", response.optString("orderId"));
                    finishParams.put("lcm_order_id", transactionId);
                    finishParams.put("currency_code", response.optString("priceCurrencyCode"));
                    // Builds the PAY_SUCCESS memo from the store response. orderId and
                    // priceCurrencyCode become empty strings when the response lacks them.
                    final String memo = new JSONObject(finishParams).toString();
                    LogService.logEvent(LogEvent.PAY_SUCCESS, memo, new OnLogEvent() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            LogService.cacheEvent(LogEvent.PAY_SUCCESS, memo, activity);
                        }
                    });
                    // errorCode 0 and state SUCCESS. The raw store response is sent to the bank as
                    // purchaseResult.
                    doNotify(activity, callback, 0, transactionId, PURCHASE_STATE_SUCCESS, null, pollTimes, pollInterval, response, quantity, isFakePurchase);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    LCMLog.e(TAG, "Purchase failed/canceled. errorCode: " + errorCode + "; errorMsg: " + errorMsg);
                    // Only store code 1002 counts as a user cancel. Every other code is reported
                    // to the bank as a failure.
                    int purchaseStatus = 0;
                    if (errorCode == 1002) {
                        LCMLog.d(TAG, "Retrieve purchase CANCELED response, set mBlockResume to 'FALSE'");
                        purchaseStatus = PURCHASE_STATE_CANCEL;
                    } else {
                        LCMLog.d(TAG, "Retrieve purchase FAILED response, set mBlockResume to 'FALSE'");
                        purchaseStatus = PURCHASE_STATE_FAILURE;
                    }
                    LCMSDK.shouldBlockResume(false);
                    JSONObject responseObj = new JSONObject();
                    // The store error text is sent as JSON when it parses as JSON. Otherwise it is
                    // wrapped as {"errorMsg": text}, and null or empty text leaves an empty
                    // object.
                    try {
                        responseObj = new JSONObject(errorMsg);
                    } catch (Exception exception) {
                        if (errorMsg != null && errorMsg.length() > 0) {
                            try {
                                responseObj.put("errorMsg", errorMsg);
                            } catch (JSONException e) {
                                LCMLog.w(TAG, "put errorMsg error.", e);
                            }
                        }
                        LCMLog.w(TAG, "Parse errorMsg to JSONObject error(purchase maybe canceled by user)," +
                                "invoke 'notify()' without passing 'type' and 'subtype'.");
                    }

                    // Label for tracking only. The bank gets purchaseStatus, while the raw
                    // errorCode goes to doNotify, which uses 5555 and 1005 to choose the caller's
                    // error type.
                    String errorTypeOfStorePurchase = "";
                    if (errorCode == 1002) {
                        errorTypeOfStorePurchase = "PURCHASE_CANCEL";
                    } else if (errorCode == 1003) {
                        errorTypeOfStorePurchase = "PURCHASE_CONSUME_FAILURE";
                    } else if (errorCode == 1004) {
                        errorTypeOfStorePurchase = "PURCHASE_QUERY_INVENTORY_FAILURE";
                    } else if (errorCode == 5555) {
                        errorTypeOfStorePurchase = "PURCHASE_NO_GOOGLE_ACCOUNT";
                    } else if (errorCode == 1005) {
                        errorTypeOfStorePurchase = "PURCHASE_PENDING";
                    } else {
                        errorTypeOfStorePurchase = "PURCHASE_FAILURE";
                    }
                    try {
                        JSONObject jo = new JSONObject();

                        jo.put("storeType", storeInfoMap.get("apiProvider"));
                        jo.put("isFakePurchase", isFakePurchase);
                        jo.put("sku", getSku());
                        jo.put("quantity", quantity);
                        jo.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                        TrackManager.track(activity, "Store-purchase", errorMsg, transactionId, jo);
                    } catch (JSONException exception) {
                        LCMLog.e(TAG, "Track order status failed", exception);
                    }
                    doNotify(activity, callback, errorCode, transactionId, purchaseStatus, errorTypeOfStorePurchase, pollTimes, pollInterval, responseObj, quantity, isFakePurchase);
                }
            });
        } catch (Exception exception) {
            // Reached when the store cannot be obtained or the purchase call throws. The bank is
            // told the purchase failed, with an empty result.
            LCMLog.e(TAG, exception.getMessage(), exception);
            JSONObject responseObj = new JSONObject();
            doNotify(activity, callback, 0, transactionId, PURCHASE_STATE_FAILURE, null, pollTimes, pollInterval, responseObj, quantity, isFakePurchase);
        }
    }

    /**
     * Reports a client purchase state to the bank and turns its reply into one caller callback. On
     * a 0201 reply or a failed request after a client success, it may call itself again through
     * recallIfNecessary_DoNotify.
     */
    private void doNotify(final Activity activity,
                          final PurchaseCallback callback,
                          final int errorCode, final String transactionId,
                          final int clientPurchaseStatus, final String errorTypeOfStorePurchase,
                          final int pollTimes, final int pollInterval, final JSONObject purchaseResult, final int quantity, final boolean mIsFakePurchase) {
        // Incremented before the request, so the first call makes it 1. recallIfNecessary_DoNotify
        // compares this count with pollTimes.
        polledTimes++;
        LCMLog.d(TAG, "Start to call doNotify() for the " + polledTimes + " times!");
        // Start time of this request. The retry delay subtracts the time the request already took
        // from pollInterval.
        final long requestTime = System.currentTimeMillis();
        LCMLog.d(TAG, "transactionId: " + transactionId);
        LCMLog.d(TAG, "clientPurchaseStatus: " + clientPurchaseStatus);
        LCMLog.d(TAG, "purchaseResult: " + purchaseResult);
        LCMBankTask.getInstance(activity).notify(transactionId, clientPurchaseStatus, purchaseResult, new LCMBankTask.OnNotifyListener() {
            @Override
            public void onComplete(final int paidBalance, final int freeBalance, final String orderStatus, final String memo, final String transId, final int consumeState, final int ackState) {
                LCMLog.d(TAG, "notify retrieve 'onComplete' callback. paidBalance:" + paidBalance + "; freeBalance: " + freeBalance + "; orderStatus: " + orderStatus + "; memo: " + memo);
                // Appended to every error message below so the caller can see the store result.
                String errorMsg = "\npurchaseResult: " + String.valueOf(purchaseResult);
                String payType = "";
                if(null != purchaseResult){
                    payType = purchaseResult.optString("payType");
                }
                // orderStatus is four characters: leading "0" means client success, "1" client
                // failure, "2" client cancel. The rest picks the server outcome, for example
                // "0200" is success and "0201" is not yet credited.
                if (orderStatus != null && orderStatus.length() == 4 && orderStatus.startsWith("0")) {
                    //支付成功
                    if ("0200".equals(orderStatus)) {
                        LCMLog.d(TAG, "0200\t客户端成功 服务器端订单成功");
                        // Real purchases log PAY_SERVER_SUCCESS and may need a store consume. Fake
                        // purchases go straight to the final success path.
                        if(!isFakePurchase) {
                            Map<String, Object> finishParams = new HashMap<>();
                            finishParams.put("sku", getSku());
                            finishParams.put("price", getPrice());
                            finishParams.put("store_order_id", (purchaseResult == null)? "":purchaseResult.optString("orderId"));
                            finishParams.put("lcm_order_id", transactionId);
                            finishParams.put("currency_code", (purchaseResult == null)? "":purchaseResult.optString("priceCurrencyCode"));
                            final String serverSuccessMemo = new JSONObject(finishParams).toString();
                            LogService.logEvent(LogEvent.PAY_SERVER_SUCCESS, serverSuccessMemo, new OnLogEvent() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onFailure(String errorMessage) {
                                    LogService.cacheEvent(LogEvent.PAY_SERVER_SUCCESS, serverSuccessMemo, activity);
                                }
                            });
                            // Consume is done only for store type ONESTORE2 or HUAWEI, or payType
                            // samsung. payType is "" when absent, so equalsIgnoreCase is never
                            // called on null.
                            String storeType = LCMAppInfoUtils.getStoreType(activity);
                            boolean onestorePay2 = (storeType != null && storeType.equalsIgnoreCase("ONESTORE2"));
                            boolean samsungPay = payType.equalsIgnoreCase("samsung");
                            boolean huaweiPay = (storeType != null && storeType.equalsIgnoreCase("HUAWEI"));
                            if (onestorePay2 || samsungPay || huaweiPay) {
                                try {
                                    LCMLog.d("consume");
                                    // Rewrites payType so that StoreProvider.consume can tell
                                    // which store issued the purchase.
                                    if(null != purchaseResult){
                                        if (onestorePay2){
                                            purchaseResult.put("payType", "onestore");
                                        }else if(huaweiPay){
                                            purchaseResult.put("payType", "huawei");
                                        }
                                    }
                                    StoreProvider.getInstance(activity, storeInfoMap, LCMBaseApi.getInstance().getSdkBaseApi()).consume(activity, purchaseResult, transactionId, new OnConsume() {
                                        @Override
                                        public void onSuccess(JSONObject jsonObject) {
                                            LCMLog.d(TAG, "consume success");
                                            // Success reaches the caller only after consume
                                            // succeeds. Consume failure is reported as an error
                                            // even though the bank already credited the order.
                                            onConsumeFinished(paidBalance, freeBalance, orderStatus, memo, activity, transactionId, quantity, purchaseResult, pollTimes, callback);
                                        }

                                        @Override
                                        public void onError(int consumeErrorCode, String consumeErrorMsg) {
                                            LCMLog.e(TAG, "consume error");
                                            // The code is orderStatus as a number: "0200" parses
                                            // to 200.
                                            LCMError finalError = new LCMError(Integer.parseInt(orderStatus), "consume error", LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR);
                                            callback.onComplete(null, null, null, finalError);
                                        }
                                    });
                                } catch (Exception e) {
                                    // If the store provider or the payType update throws, this
                                    // path only logs, and the callback is not invoked.
                                    LCMLog.e(TAG, "store provider not exists");
                                }
                            } else {
                                LCMLog.d("onConsumeFinished");
                                onConsumeFinished(paidBalance, freeBalance, orderStatus, memo, activity, transactionId, quantity, purchaseResult, pollTimes, callback);
                            }
                        }else{
                            LCMLog.w(TAG, "FakePurchase is true, purchase success and notify success, so track this purchase event!");
                            onConsumeFinished(paidBalance, freeBalance, orderStatus, memo, activity, transactionId, quantity, purchaseResult, pollTimes, callback);
                        }
                    } else if ("0201".equals(orderStatus)) {
                        //0201	客户端成功 服务器端订单未到账
                        LCMLog.d(TAG, "0201\t客户端成功 服务器端订单未到账");
                        // Client success with no server credit yet: this is the one orderStatus
                        // that may trigger another notify. The error built here is handed to the
                        // caller only when retries run out.
                        LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_UNKNOWN;
                        LCMError finalError = new LCMError(Integer.parseInt(orderStatus), errorType.getErrorMsg() + errorMsg, errorType);

                        recallIfNecessary_DoNotify(activity, callback, transactionId, clientPurchaseStatus, errorTypeOfStorePurchase, pollTimes, pollInterval, purchaseResult, quantity, mIsFakePurchase, requestTime, finalError);
                    } else {
                        //0202	客户端成功 服务器端订单取消
                        //0203-9	客户端成功 服务器端订单失败
                        LCMError.ErrorType errorType;
                        // Because orderStatus has four characters, "0202".endsWith(orderStatus) is
                        // true only when it equals "0202". Every other 0-prefixed code except 0200
                        // and 0201 maps to a server failure.
                        if ("0202".endsWith(orderStatus)) {
                            LCMLog.d(TAG, "0202\t客户端成功 服务器端订单取消");
                            errorType = LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_CANCEL;
                        } else {
                            LCMLog.d(TAG, "0203-9\t客户端成功 服务器端订单失败");
                            errorType = LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_FAILURE;
                        }
                        // Final outcome with no retry. For example, "0203" gives error code 203
                        // and the server-failure type.
                        LCMError finalError = new LCMError(Integer.parseInt(orderStatus), errorType.getErrorMsg() + errorMsg, errorType);
                        callback.onComplete(null, null, null, finalError);

                        LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                        polledTimes = 0;
                    }
                } else if (orderStatus != null && orderStatus.length() == 4 && orderStatus.startsWith("1")) {
                    //支付失败
                    LCMLog.d(TAG, orderStatus + "\t客户端失败 服务器端订单不关心");
                    LCMError finalError;
                    LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_FAILURE;
                    // The store's raw errorCode refines a client failure: 5555 means no Google
                    // account and 1005 means pending. Otherwise the type is a generic failure.
                    if (errorCode == 5555) {
                        errorType = LCMError.ErrorType.BANK_PURCHASE_NO_GOOGLE_ACCOUNT;
                    } else if (errorCode == 1005) {
                        errorType = LCMError.ErrorType.BANK_PURCHASE_PENDING;
                    }
                    // For example, orderStatus "1001" becomes error code 1001.
                    finalError = new LCMError(Integer.parseInt(orderStatus), errorType.getErrorMsg() + errorMsg, errorType);
                    callback.onComplete(null, null, null, finalError);

                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                    polledTimes = 0;
                } else if (orderStatus != null && orderStatus.length() == 4 && orderStatus.startsWith("2")) {
                    //取消
                    LCMLog.d(TAG, orderStatus + "\t客户端取消 服务器端订单不关心");
                    // Client cancel, whatever the server says. For example, "2000" gives code 2000
                    // and the type BANK_PURCHASE_CANCEL.
                    LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_CANCEL;
                    LCMError finalError = new LCMError(Integer.parseInt(orderStatus), errorType.getErrorMsg() + errorMsg, errorType);
                    callback.onComplete(null, null, null, finalError);
                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                    polledTimes = 0;
                } else {
                    //不可能出现，错误的用户IAP交易结果
                    LCMLog.e(TAG, "Client purchase result unknown , impossible case");
                    // Any other orderStatus, one not four characters long or not starting with 0,
                    // 1 or 2. The store errorCode still picks NO_GOOGLE_ACCOUNT or PENDING when it
                    // matches.
                    LCMError finalError;
                    if (errorCode == 5555) {
                        LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_NO_GOOGLE_ACCOUNT;
                        finalError = new LCMError(Integer.parseInt(orderStatus), errorType.getErrorMsg(), errorType);
                    } else if (errorCode == 1005) {
                        LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_PENDING;
                        finalError = new LCMError(Integer.parseInt(orderStatus), errorType.getErrorMsg(), errorType);
                    } else {
                        LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_RESULT_UNKNOWN;
                        finalError = new LCMError(Integer.parseInt(orderStatus), errorType.getErrorMsg() + errorMsg, errorType);
                    }
                    callback.onComplete(null, null, null, finalError);
                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                    polledTimes = 0;
                }
                // Each bank reply is tracked as L-notify, retries included. polledTimes is read
                // after the branch above, so it shows 0 once an outcome has reset it and the
                // running count while a retry is pending.
                try {
                    JSONObject map = new JSONObject();
                    map.put("storeType", storeInfoMap.get("apiProvider"));
                    map.put("pollTimes", pollTimes);
                    map.put("polledTimes", polledTimes);
                    map.put("pollInterval", pollInterval);
                    map.put("memo", memo);
                    map.put("isFakePurchase", mIsFakePurchase);
                    map.put("clientPurchaseStatus", clientPurchaseStatus);
                    map.put("orderStatus", orderStatus);
                    if(!TextUtils.isEmpty(errorTypeOfStorePurchase)){
                        map.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                    }
                    map.put("purchaseResult", purchaseResult);
                    TrackManager.track(activity, "L-notify", null, transactionId, map);
                } catch (JSONException exception) {
                    LCMLog.e(TAG, "Track order status failed", exception);
                }
            }

            @Override
            public void onError(LCMError error) {
                // The notify request itself failed, so no orderStatus is available and the client
                // state alone decides.
                LCMLog.e(TAG, "notify error. LCMError: " + error);

                String errorMsg = error.getErrorMsg() + "\npurchaseResult: " + String.valueOf(purchaseResult);
                LCMError finalError;
                // Only a client success is retried, so a paid order can still be confirmed.
                // Failure and cancel are final after one failed notify.
                if (clientPurchaseStatus == 0) {
                    LCMLog.d(TAG, "notify.onError(). status:0\t支付成功");
                    //支付成功
                    int finalErrorCode = genFinalNotifyErrorCode(clientPurchaseStatus, error.getErrorCode());
                    LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR;
                    // Example: client state 0 and server error 500 give genFinalNotifyErrorCode
                    // 500.
                    finalError = new LCMError(finalErrorCode, errorMsg, errorType);
                    //notify失败时按需重新上报
                    recallIfNecessary_DoNotify(activity, callback, transactionId, clientPurchaseStatus, errorTypeOfStorePurchase, pollTimes, pollInterval, purchaseResult, quantity, mIsFakePurchase, requestTime, finalError);
                } else {
                    //支付失败或取消
                    if (errorCode == 5555) {
                        // Example: client state 1 and server error 500 give code 1500.
                        int finalErrorCode = genFinalNotifyErrorCode(clientPurchaseStatus, error.getErrorCode());
                        LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_NO_GOOGLE_ACCOUNT;
                        finalError = new LCMError(finalErrorCode, errorMsg, errorType);
                    } else if (errorCode == 1005) {
                        int finalErrorCode = genFinalNotifyErrorCode(clientPurchaseStatus, error.getErrorCode());
                        LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_PENDING;
                        finalError = new LCMError(finalErrorCode, errorMsg, errorType);
                    } else {
                        //通知失败
                        int finalErrorCode = genFinalNotifyErrorCode(clientPurchaseStatus, error.getErrorCode());
                        LCMError.ErrorType errorType;
                        // State 2 (cancel) and state 1 (failure) differ only in the error type.
                        // Both keep the combined code from genFinalNotifyErrorCode.
                        if (clientPurchaseStatus == PURCHASE_STATE_CANCEL) {
                            errorType = LCMError.ErrorType.BANK_PURCHASE_CANCEL_WITH_NOTIFY_ERROR;
                        } else {
                            errorType = LCMError.ErrorType.BANK_PURCHASE_FAILURE_WITH_NOTIFY_ERROR;
                        }
                        finalError = new LCMError(finalErrorCode, errorMsg, errorType);
                    }
                    callback.onComplete(null, null, null, finalError);

                    LCMLog.d(TAG, "Notify failed and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                    polledTimes = 0;
                }

                // Tracks both the error given to the caller and the bank's original error, so the
                // two can be compared.
                try {
                    JSONObject map = new JSONObject();
                    map.put("storeType", storeInfoMap.get("apiProvider"));
                    map.put("pollTimes", pollTimes);
                    map.put("polledTimes", polledTimes);
                    map.put("pollInterval", pollInterval);
                    map.put("isFakePurchase", mIsFakePurchase);
                    map.put("clientPurchaseStatus", clientPurchaseStatus);
                    map.put("lcmError", finalError.toString());
                    map.put("serverError", error.toString());
                    if(!TextUtils.isEmpty(errorTypeOfStorePurchase)){
                        map.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                    }
                    map.put("purchaseResult", purchaseResult);
                    TrackManager.track(activity, "L-notify", null, transactionId, map);
                } catch (JSONException exception) {
                    LCMLog.e(TAG, "Track order status failed", exception);
                }
            }
        });
    }

    /**
     * Final success path: sends trackPurchase to each advertising provider, builds the Wallet and
     * purchase info, calls the callback with no error, then resets polledTimes for the next order.
     */
    private void onConsumeFinished(final int paidBalance, final int freeBalance, final String orderStatus, final String memo, final Activity activity, final String transactionId,
                                   final int quantity, final JSONObject purchaseResult, final int pollTimes, final PurchaseCallback callback) {
        Wallet wallet;
        JSONObject purchaseInfo;
        // 埋点 trackPurchase
        for (String advType : LCMSDK.advTypeList) {
            // Reads the "storeType" entry of the store map, not the "apiProvider" entry used by
            // the other tracking events.
            String storeType = SDKApplication.getStoreInfoMap().get("storeType");
            String productId = SDKApplication.getProductId();
            String affcode = LCMAppInfoUtils.loadAppInfo(activity).get(LCMSDK.AppInfoKeyEnum.AFFCODE);
            try {
                JSONObject trackInfo = new JSONObject();
                trackInfo.put("revenue", String.valueOf(getPrice()));
                trackInfo.put("sku", getSku());
                trackInfo.put("orderId", transactionId);
                trackInfo.put("quantity", quantity);
                trackInfo.put("currency", getCurrency());
                trackInfo.put("storeType", storeType);
                trackInfo.put("productId", productId);
                trackInfo.put("affcode", affcode);
                trackInfo.put("itemName", getItemName());
                trackInfo.put("itemDesc", getBundleDesc());
                trackInfo.put("userId", SDKApplication.getLid());
                AdvertisementProvider.getInstance(activity, advType).trackEvent(activity, "trackPurchase", trackInfo);
            } catch (JSONException e) {
                // A JSON failure skips only this provider's event, and the loop goes on with the
                // next type.
                LCMLog.e(TAG, "Generate JSONObject error, can not track this purchase by AppsFlyer", e);
            }
        }
        // Balances come from the bank's notify reply. The currency is this bundle's own.
        wallet = new Wallet(paidBalance, freeBalance, currency);
        purchaseInfo = new JSONObject();
        try {
            purchaseInfo.put("orderId", transactionId);
            // When purchaseResult is null, put with a null value removes the key, so the caller
            // gets no payType entry at all.
            purchaseInfo.put("payType", purchaseResult == null ? null : purchaseResult.optString("payType"));
        } catch (JSONException e) {
            LCMLog.e(TAG, "Json error", e);
        }
        LCMLog.d(TAG, "polledTimes=" + polledTimes + ", pollTimes=" + pollTimes);
        // memo is the value returned by the bank's notify reply, not the memo argument given to
        // purchase or buy.
        callback.onComplete(wallet, purchaseInfo, memo, null);

        LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
        // Reset after the callback so the next purchase on this instance counts notify attempts
        // from zero.
        polledTimes = 0;
    }

    /**
     * 检查是否要重新上报notify通知
     *
     * @param activity                 see {@link Activity}
     * @param callback                 A callback invoked when the user purchase VCBundle.
     * @param transactionId            Order id returned by createOrder
     * @param status                   Indicate whether the payment is successful or not by typing
     * @param errorTypeOfStorePurchase Store Provider购买失败的错误类型
     * @param pollTimes                notify最多上报的次数
     * @param pollInterval             多次上报之间的间隔（ms）
     * @param purchaseResult           Store Provider中的result
     */
    private void recallIfNecessary_DoNotify(final Activity activity, final PurchaseCallback callback,
                                            final String transactionId, final int status, final String errorTypeOfStorePurchase,
                                            final int pollTimes, final int pollInterval, final JSONObject purchaseResult,
                                            final int quantity, final boolean sandbox, final long requestTime,
                                            LCMError lcmError) {
        // Example with pollTimes 3: the first and second doNotify leave polledTimes at 1 and 2,
        // which are below 3, so each is retried. The third makes it 3, so the order is stored
        // locally and lcmError is returned. At most pollTimes notify requests are sent in total.
        if (polledTimes < pollTimes) {
            LCMLog.d(TAG, "polledTimes=" + polledTimes + ", pollTimes=" + pollTimes + ", pollInterval=" + pollInterval);
            LCMLog.d(TAG, "PollTimes not reached, recall doNotifyAfterPurchaseSuccess()");
            //判断当前时间与上次notify请求时间差与pollInterval的大小
            final long responseTime = System.currentTimeMillis();
            // Time the last request took. For example, a reply after 1200 ms with pollInterval
            // 3000 waits another 1800 ms, while a reply after 3500 ms retries at once.
            final int responseInterval = (int) (responseTime - requestTime);
            LCMLog.d(TAG, "responseInterval=" + responseInterval + ", pollInterval=" + pollInterval);
            if (responseInterval >= pollInterval) {
                //若时间差大于pollInterval，那么立刻去重新请求一次
                LCMLog.d(TAG, "Response interval already over, call doNotifyAfterPurchaseSuccess() right now!");
                // errorCode is passed as 0 on a retry, because only client successes are retried
                // and the store error code no longer matters.
                doNotify(activity, callback, 0, transactionId, status, errorTypeOfStorePurchase, pollTimes, pollInterval, purchaseResult, quantity, sandbox);
            } else {
                //否则至少延迟pollInterval - responseInterval ms再去请求
                LCMLog.d(TAG, "Response interval has not reached pollInterval, wait (" + pollInterval + " - " + responseInterval + ")= " + (pollInterval - responseInterval) + " ms to recall doNotifyAfterPurchaseSuccess()!");
                // The no-argument Handler binds to the Looper of the thread running this callback.
                // The timer delivers message 0 after pollInterval minus the elapsed time.
                final TimerManager timer = new TimerManager(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Only message 0 starts the retry. Other message codes are ignored.
                        switch (msg.what) {
                            case 0:
                                LCMLog.d(TAG, "Response interval reaches pollInterval, call doNotifyAfterPurchaseSuccess() right now!");
                                doNotify(activity, callback, 0, transactionId, status, errorTypeOfStorePurchase, pollTimes, pollInterval, purchaseResult, quantity, sandbox);
                                break;
                            default:
                                break;
                        }
                        super.handleMessage(msg);
                    }
                }, pollInterval - responseInterval, 1, 1);
                timer.startTimer();
            }
        } else {
            //最后一次notify还是没有拿到正确的结果，把这笔订单记录到sp中
            storeNotifyErrorPurchase(activity, transactionId, purchaseResult);
            // By this point the order has been saved for a later retry, and the caller gets the
            // error stored from the last attempt.
            LCMLog.d(TAG, "polledTimes=" + polledTimes + ", pollTimes=" + pollTimes);
            LCMLog.d(TAG, "PollTimes already reached, return the final result to client");
            callback.onComplete(null, null, null, lcmError);

            LCMLog.d(TAG, "Notify limit reached and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
            polledTimes = 0;
        }
    }

    /**
     * Appends {transactionId, purchaseResult} as a JSON string to the string set under
     * "lcm_notify_error_purchases". Since it is a set, an identical entry is kept once, and a null
     * purchaseResult leaves that key out.
     */
    private void storeNotifyErrorPurchase(final Activity activity, String transactionId, final JSONObject purchaseResult) {
        LCMLog.d(TAG, "=======>Store notify-error purchase into SharedPreferences.");
        JSONObject errorNotifyPurchase = new JSONObject();
        try {
            errorNotifyPurchase.put("transactionId", transactionId);
            errorNotifyPurchase.put("purchaseResult", purchaseResult);

            PreferencesUtils pUtil = new PreferencesUtils(activity);
            Set<String> purchasesSet = pUtil.getCommonStringSet("lcm_notify_error_purchases");
            // A missing or empty stored set is replaced by a new HashSet. Otherwise the new entry
            // is added to the set that was returned and written back.
            if (purchasesSet == null || purchasesSet.isEmpty()) {
                purchasesSet = new HashSet<String>();
            }
            purchasesSet.add(errorNotifyPurchase.toString());
            LCMLog.d(TAG, "Store the following purchases into SharedPreferences: ");
            outputStringSet(purchasesSet);
            pUtil.setCommonStringSet("lcm_notify_error_purchases", purchasesSet);
        } catch (JSONException exception) {
            String errorMsg = "Store notify-error purchase locally error.";
            LCMLog.e(TAG, errorMsg, exception);
        }
    }

    /**
     * Logs each stored entry between markers. A null or empty set logs only the markers.
     */
    private void outputStringSet(Set<String> set) {
        LCMLog.d(TAG, "====================== SP_NOTIFY_ERROR_PURCHASES START ======================");
        if (set != null && !set.isEmpty()) {
            for (String str : set) {
                LCMLog.d(TAG, str);
            }
        }
        LCMLog.d(TAG, "====================== SP_NOTIFY_ERROR_PURCHASES END ======================");
    }

    /**
     * Returns the sku name
     *
     * @return sku name
     */
    public String getSku() {
        return sku;
    }

    /**
     * Returns the item name
     */
    public String getItemName() {
        return itemName;
    }

    /**
     * Returns the description of VCBundle
     */
    public String getBundleDesc() {
        return bundleDesc;
    }

    public String getPriceTier() {
        return priceTier;
    }

    /**
     * Returns VC total numbers form VCBundle
     */
    public int getValue() {
        return value;
    }

    /**
     * Returns display price with currency symbol
     */
    public String getDisplayPrice() {
        return displayPrice;
    }

    /**
     * Return the price of VC bundle as double
     */
    public double getPrice() {
        return price;
    }

    public String getPriceCurrencies() {
        return priceCurrencies;
    }

    /**
     * Return the isoCode of currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Returns product type
     * {@link VCBundle#BUNDLE_TYPE_INAPP} is consumables(INAPP),
     * {@link VCBundle#BUNDLE_TYPE_SUBS}  is Google IAB subscriptions(SUBS)
     */
    public int getType() {
        return type;
    }

    /**
     * Used when getAsList logs each fetched bundle. Null fields print as "null".
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("{");
        result.append("sku:").append(sku).append(", ");
        result.append("itemName:").append(itemName).append(", ");
        result.append("bundleDesc:").append(bundleDesc).append(", ");
        result.append("priceTier:").append(priceTier).append(", ");
        result.append("value:").append(value).append(", ");
        result.append("displayPrice:").append(displayPrice).append(", ");
        result.append("price:").append(price).append(", ");
        result.append("currency:").append(currency).append(", ");
        result.append("priceCurrencies:").append(priceCurrencies).append(", ");
        result.append("type:").append(type);
        result.append("}");

        return result.toString();
    }

    /**
     * Concatenates the two numbers as decimal text and parses the result. For example, state 2 and
     * notify code 404 make "2404", or 2404, while state 0 drops the leading zero, so "0404"
     * becomes 404.
     */
    private int genFinalNotifyErrorCode(int purchaseState, int notifyErrorCode) {
        String strFinalErrorCode = "" + purchaseState + notifyErrorCode;
        LCMLog.i(TAG, "final notify errorCode = " + strFinalErrorCode);
        int finalErrorCode = Integer.parseInt(strFinalErrorCode);
        if (purchaseState == 0) {
            LCMLog.i(TAG, "The first code is 0, so purchase succeeded, but final notify errorCode returned to client will be " + finalErrorCode);
        }
        return finalErrorCode;
    }

    /**
     * Test flow for sandbox or whitelisted users: no store is opened, and the chosen item is
     * reported to the bank as if the store had returned it. The dialog cannot be dismissed, so the
     * user must pick an item.
     */
    private void showIgnoreRealPurchaseDialog(final Activity activity, final PurchaseCallback callback, final String transactionId,
                                              final int pollTimes, final int pollInterval, final int quantity, boolean isSandbox) {
        LCMResource resource = LCMResource.getInstance(activity);
        String dialogMsg = "";
        // Sandbox takes precedence in the message. A user who is both sandbox and whitelisted sees
        // the sandbox text.
        if (isSandbox) {
            dialogMsg = resource.getString("lcm_sandbox_purchase_dialog_message");
        } else {
            dialogMsg = resource.getString("lcm_white_purchase_dialog_message");
        }
        AlertDialog.Builder purchaseDialog = new AlertDialog.Builder(activity);
        purchaseDialog.setTitle(dialogMsg);
        purchaseDialog.setItems(resource.getStringArray("lcm_sandbox_purchase_dialog_button_items"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A random UUID receipt gives each test purchase a distinct result object for the
                // bank.
                JSONObject purchaseResult = new JSONObject();
                try {
                    purchaseResult.put("receipt", UUID.randomUUID().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Item 0 reports success, 1 failure and 2 cancel. Any other index sends nothing,
                // and the caller's callback is never invoked.
                switch (which) {
                    case 0:
                        // The fake flag is passed as true, so tracking marks these notify events
                        // as fake purchases.
                        doNotify(activity, callback, 0, transactionId, PURCHASE_STATE_SUCCESS, null, pollTimes, pollInterval, purchaseResult, quantity, true);
                        break;
                    case 1:
                        doNotify(activity, callback, 0, transactionId, PURCHASE_STATE_FAILURE, null, pollTimes, pollInterval, purchaseResult, quantity, true);
                        break;
                    case 2:
                        doNotify(activity, callback, 0, transactionId, PURCHASE_STATE_CANCEL, null, pollTimes, pollInterval, purchaseResult, quantity, true);
                        break;
                }
            }
        });
        purchaseDialog.setCancelable(false);
        purchaseDialog.create().show();
    }

    /**
     * 重置VC bundles 列表内容
     */
    public static void clearBundles() {
        // Only drops the static cache. The next getAsList fetches the list from the bank again.
        if (mBundles != null) {
            mBundles = null;
        }
    }

    /**
     * 获取VCBundles 回调
     */
    public interface VCBundleCallback {
        /**
         * Invoked when the user request bundle list
         *
         * @param bundles {@link List} of {@link VCBundle}
         * @param error   LCM error. You can handle error by checking it is null or not.
         */
        void onComplete(List<VCBundle> bundles, LCMError error);
    }

    /**
     * 购买VC bundles回调
     */
    public interface PurchaseCallback {
        /**
         * @param wallet   A wallet is vc account,it has consisted bought vc and free vc
         * @param purchase IAP purchase information, such as order ID
         * @param memo     This is a custom parameter and will return when purchase success
         * @param error    LCM error. You can handle error by checking it is null or not.
         */
        void onComplete(Wallet wallet, JSONObject purchase, String memo, LCMError error);
    }


}
