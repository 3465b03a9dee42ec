/*
 * Wraps the bank HTTP endpoints for virtual-currency bundles, order creation, transaction
 * notification, repay, balance, recovery and error tracking, and reports each outcome through a
 * listener interface declared at the bottom. Each public method builds a URL or JSON body from
 * BankApiConst and SDKApplication, sends it through HttpHelper, parses the reply, and calls
 * exactly one of onComplete or onError on the success, failure or local-exception path. Order
 * creation has one branch that can repeat: when the failed response carries a real-name or
 * anti-addiction code, a dialog is shown, and closing it successfully sends the same order again.
 * Tracking sends log entries and, on failure, keeps them in preferences under a key built from the
 * current user, so a later call with local=true can resend and then clear them.
 */
package com.sydelix.lcm.sdk.bank;

import android.content.Context;
import android.text.TextUtils;

import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LogService;
import com.sydelix.lcm.base.utils.MessageUtils;
import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.SDKApplication;
import com.sydelix.lcm.sdk.realname.RealNameAuth;
import com.sydelix.lcm.sdk.realname.RealNameAuthWebDialog;
import com.sydelix.lcm.sdk.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCMBankTask {

    public static final String TAG = LCMBankTask.class.getSimpleName();

    /**
     * Holds the single shared instance; it is set by the first getInstance call and never
     * replaced.
     */
    private static LCMBankTask mInstance;
    /**
     * The context passed on the first getInstance call; it is used for dialogs and preference
     * access.
     */
    private Context mContext;

    private LCMBankTask(Context context) {
        this.mContext = context;
    }

    /**
     * Creates the instance only on the first call, so any context passed on a later call is
     * ignored.
     */
    public static LCMBankTask getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LCMBankTask(context);
        }
        return mInstance;
    }


    /**
     * 获取 VC 套餐信息
     *
     * @param callback 回调
     */
    public void getVCBundles(final OnGetVCBundles callback) {
        try {
            String api = BankApiConst.getGetAsListApi();
            // The store type from SDKApplication's store info map is appended as the only query
            // parameter.
            String url = api + "?storeType=" + SDKApplication.getStoreInfoMap().get("storeType");
            LCMLog.i(TAG, "getVCBundles request/url=" + url);
            HttpHelper.obtain().get(url, null, new IHttpCallBack() {
                @Override
                public void onSuccess(String response) {
                    LCMLog.i(TAG, "getVCBundles success. response=" + response);
                    try {
                        JSONObject jo = new JSONObject(response);
                        // getJSONArray throws when "bundles" is missing or is not an array, so
                        // such a reply is reported as LCM_ERROR instead of an empty list.
                        JSONArray ja = jo.getJSONArray("bundles");
                        List<VCBundle> bundles = new ArrayList<>();
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject cell = ja.getJSONObject(i);
                            // Missing fields fall back to org.json defaults: "" for strings, 0 for
                            // ints and NaN for price4Show.
                            VCBundle bundle = new VCBundle(cell.optString("sku"),
                                    cell.optString("itemName"),
                                    cell.optString("bundleDesc"),
                                    cell.optString("pricetier"),
                                    cell.optInt("lnum"),
                                    cell.optDouble("price4Show") + " " + cell.optString("unit4Show"),
                                    cell.optDouble("price4Show"),
                                    cell.optString("priceCurrencies"),
                                    cell.optString("unit4Show"),
                                    cell.optInt("type")
                            );
                            bundles.add(bundle);
                        }

                        callback.onComplete(bundles);
                    } catch (JSONException e) {
                        LCMLog.e(TAG, "can not parse json", e);
                        callback.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
                    }
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "getVCBundles error", error);
                    callback.onError(new LCMError(error, LCMError.ErrorType.BANK_GET_VCBUNDLE_ERROR));
                }
            });

        } catch (LCMException e) {
            LCMLog.e(TAG, e.getMessage(), e);
            callback.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
        }
    }

    /**
     * 防沉迷检查
     * 检查创建订单失败的响应是否带有实名认证/防沉迷错误码;
     * 若是，则弹出对应的对话框，并按情况重新创建订单或回调错误。
     *
     * @param response   response 错误信息
     * @param sku        购买的套餐ID
     * @param quantity   购买数量
     * @param memo       第三方传入的透传参数
     * @param callback   OnCreateOrder的回调
     * @return 命中实名认证/防沉迷错误码时return true,否则return false
     */
    private boolean checkRealNameAuth(JSONObject response,
                                      final String sku, final String quantity,
                                      final String memo, final OnCreateOrder callback) {
        // optInt returns 0 when "code" is absent, and an unmatched code falls to the default
        // branch and returns false.
        int code = response.optInt("code");
        JSONObject message;
        boolean hasRealNameCode = false;
        switch (code) {
            // The two real-name cases differ only in the dialog flags. Both delay the callback
            // until the dialog closes: a true result resends the order with the original
            // arguments, and a false result reports BANK_CREATE_ORDER_ERROR.
            case RealNameAuth.GOV_CODE_NEED_REAL_NAME_AUTH_CANCELABLE:
                hasRealNameCode = true;
                LCMSDK.showRealNameAuthDialog(mContext, true, false, true, code, new RealNameAuthWebDialog.OnDialogDismiss() {
                    @Override
                    public void onDismiss(boolean result) {
                        if (result) {
                            createOrder(sku, quantity, memo, callback);
                        } else {
                            callback.onError(new LCMError(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR.getErrorCode(),
                                    "Create order failed, user hasn't do name registering", LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                        }
                    }
                });
                break;
            case RealNameAuth.GOV_CODE_NEED_REAL_NAME_AUTH:
                hasRealNameCode = true;
                LCMSDK.showRealNameAuthDialog(mContext, false, true, true, code, new RealNameAuthWebDialog.OnDialogDismiss() {
                    @Override
                    public void onDismiss(boolean result) {
                        if (result) {
                            createOrder(sku, quantity, memo, callback);
                        } else {
                            callback.onError(new LCMError(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR.getErrorCode(),
                                    "Create order failed, user hasn't do name registering", LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                        }
                    }
                });
                break;
            // The remaining five cases show an anti-addiction dialog and report the error at once
            // without waiting for the dialog. Each gets its own button labels and flags, so the
            // player is not offered a retry.
            case RealNameAuth.GOV_CODE_ALMOST_REACHING_TRIAL_TIME_LIMIT:
                hasRealNameCode = true;
                // 未实名认证的玩家，体验时间即将达上限
                message = RealNameAuth.getMessage(response);
                RealNameAuth.addBtnText(message, "去实名认证", "关闭提醒");
                RealNameAuth.showAntiAddictionDialog(mContext, 1, message, true, true, code);
                String errorMsg = "Create order failed, almost reaching TRIAL time limit for players haven't do name registering";
                LCMLog.e(TAG, errorMsg);
                callback.onError(new LCMError(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR.getErrorCode(), errorMsg, LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                break;
            case RealNameAuth.GOV_CODE_NOT_AVAILABLE_TIME_FOR_MINOR:
                hasRealNameCode = true;
                // 未满18岁，当前不在可游戏时间内
                message = RealNameAuth.getMessage(response);
                RealNameAuth.addBtnText(message, "关闭游戏");
                RealNameAuth.showAntiAddictionDialog(mContext, 0, message, false, true, code);
                errorMsg = "Create order failed, not available time for underage players";
                LCMLog.e(TAG, errorMsg);
                callback.onError(new LCMError(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR.getErrorCode(), errorMsg, LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                break;
            case RealNameAuth.GOV_CODE_REACHING_PLAY_TIME_LIMIT:
                hasRealNameCode = true;
                // 未满18岁，且游戏时间已达上限
                message = RealNameAuth.getMessage(response);
                RealNameAuth.addBtnText(message, "关闭游戏");
                RealNameAuth.showAntiAddictionDialog(mContext, 0, message, false, true, code);
                errorMsg = "Create order failed, reaching play time limit for underage players";
                LCMLog.e(TAG, errorMsg);
                callback.onError(new LCMError(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR.getErrorCode(), errorMsg, LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                break;
            case RealNameAuth.GOV_CODE_ALMOST_REACHING_PLAY_TIME_LIMIT:
                hasRealNameCode = true;
                // 未满18岁，且游戏时间即将达上限
                message = RealNameAuth.getMessage(response);
                RealNameAuth.addBtnText(message, "关闭提醒");
                RealNameAuth.showAntiAddictionDialog(mContext, 0, message, true, true, code);
                errorMsg = "Create order failed, almost reaching play time limit for underage players";
                LCMLog.e(TAG, errorMsg);
                callback.onError(new LCMError(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR.getErrorCode(), errorMsg, LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                break;
            case RealNameAuth.GOV_CODE_REACHING_DEPOSIT_LIMIT:
                hasRealNameCode = true;
                // 未满18岁，且充值达限
                message = RealNameAuth.getMessage(response);
                RealNameAuth.addBtnText(message, "返回");
                RealNameAuth.showAntiAddictionDialog(mContext, 0, message, true, true, code);
                errorMsg = "Create order failed, reaching deposit limit for underage players";
                LCMLog.e(TAG, errorMsg);
                callback.onError(new LCMError(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR.getErrorCode(), errorMsg, LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                break;
            default:
                break;
        }
        // A true result tells createOrder that the callback has already been answered or will be
        // answered by a dialog, so it must not report a second error.
        return hasRealNameCode;
    }

    /**
     * 创建订单
     *
     * @param sku      购买的套餐ID
     * @param quantity 购买数量
     * @param memo     第三方传入的透传参数
     * @param callback OnCreateOrder的回调
     */
    public void createOrder(final String sku, final String quantity, final String memo, final OnCreateOrder callback) {
        try {
            String api = BankApiConst.getGetCreateOrderApi();
            // The body ends up as {"item":{"sku":...,"quantity":...}} plus "memo" when one is
            // given. Quantity is sent as the string it was passed as.
            Map<String, Object> param = new HashMap<>();
            JSONObject value = new JSONObject();
            value.put("sku", sku);
            value.put("quantity", quantity);
            param.put("item", value);
            // An empty memo is left out of the body rather than sent as an empty value.
            if (!Utils.isEmpty(memo)) {
                param.put("memo", memo);
            }
            final JSONObject jo = new JSONObject(param);
            LCMLog.i(TAG, "createOrder request/url=" + api);
            HttpHelper.obtain().post(api, jo, new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    LCMLog.i(TAG, "createOrder success. response=" + response);
                    // The raw server reply goes to the caller unparsed; extracting the order
                    // fields is the caller's job.
                    callback.onComplete(response);
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "createOrder error", error);
                    //检查防沉迷信息
                    if (error.hasNetworkResponse()) {
                        try {
                            LCMLog.d(TAG, error.networkResponse());
                            JSONObject response = new JSONObject(error.networkResponse());
                            // Returning here is what keeps a second onError from firing after
                            // checkRealNameAuth has already handled the callback.
                            if (checkRealNameAuth(response, sku, quantity, memo, callback)) {
                                return;
                            }
                        } catch (Exception e) {
                            LCMLog.e(TAG, e.getMessage(), e);
                        }

                        // HTTP 406 becomes a purchase-intercept error and 410 a payment-off error.
                        // Any other status, such as 500, becomes the generic create-order error.
                        switch (error.networkCode()) {
                            case 406:
                                callback.onError(new LCMError(error, LCMError.ErrorType.BANK_CREATE_ORDER_PURCHASE_INTERCEPT));
                                break;
                            case 410:
                                callback.onError(new LCMError(error, LCMError.ErrorType.BANK_CREATE_ORDER_PAYMENT_OFF_ERROR));
                                break;
                            default:
                                callback.onError(new LCMError(error, LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                        }

                    } else {
                        callback.onError(new LCMError(error, LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                    }
                }
            });

        } catch (Exception e) {
            LCMLog.e(TAG, e.getMessage(), e);
            callback.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
        }

    }

    /**
     * notify:通知交易状态
     *
     * @param transactionId 交易ID
     * @param status        交易状态
     * @param payInfo       sdk返回的交易信息
     * @param listener      支付状态通知回调
     */
    public void notify(final String transactionId, int status, JSONObject payInfo, final OnNotifyListener listener) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("transactionId", transactionId);
            jo.put("status", status);
            // Under org.json, putting a null payInfo removes the key, so the body then has only
            // transactionId and status.
            jo.put("payInfo", payInfo);

            String api = BankApiConst.getNotifyApi();
            String log = TAG;
            LCMLog.i(log, "notify request/url=" + api);
            LCMLog.i(log, "params" + jo.toString());
            HttpHelper.obtain().post(api, jo, new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    LCMLog.d(TAG, "notify success. response=" + response);
                    // Missing balances read as 0. The two state fields default to 0 explicitly.
                    int paidBalance = response.optInt("paidBalance");
                    int freeBalance = response.optInt("freeBalance");
                    String orderStatus = response.optString("orderStatus");
                    String memo = response.optString("memo");
                    int consumeState = response.optInt("consumptionState", 0);
                    int ackState = response.optInt("acknowledgementState", 0);
                    // The transactionId handed back is the one this call sent, not a value read
                    // from the response.
                    listener.onComplete(paidBalance, freeBalance, orderStatus, memo, transactionId, consumeState, ackState);
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "notify error.", error);
                    listener.onError(new LCMError(error, LCMError.ErrorType.BANK_NOTIFY_ERROR));
                }
            });

        } catch (Exception e) {
            LCMLog.e(TAG, e.getMessage(), e);
            listener.onError(new LCMError(LCMError.ErrorType.BANK_NOTIFY_ERROR));
        }
    }

    /**
     * 调用补单接口
     *
     * @param jo       参数
     * @param listener 回调
     */
    public void repay(JSONObject jo, final OnNotifyListener listener) {
        try {
            String api = BankApiConst.getRepayApi();
            String log = TAG;
            LCMLog.i(log, "repay request/url=" + api);
            LCMLog.i(log, "params:" + jo.toString());
            HttpHelper.obtain().post(api, jo, new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    LCMLog.d(TAG, "repay returned. response=" + response);
                    String orderStatus = response.optString("orderStatus");
                    // Only the exact orderStatus string "0200" counts as success. A successful
                    // HTTP reply with any other status, or with none, is turned into a
                    // BANK_REPAY_ERROR wrapping a message that includes the status.
                    if ("0200".equals(orderStatus)) {
                        LCMLog.d(TAG, "repay succeed.");
                        int paidBalance = response.optInt("paidBalance");
                        int freeBalance = response.optInt("freeBalance");
                        String memo = response.optString("memo");
                        // Unlike notify, repay takes the transaction id from the response, because
                        // the caller's request object is passed through unread.
                        String transId = response.optString("transactionId");
                        int consumeState = response.optInt("consumptionState", 0);
                        int ackState = response.optInt("acknowledgementState", 0);
                        listener.onComplete(paidBalance, freeBalance, orderStatus, memo, transId, consumeState, ackState);
                    } else {
                        String msg = "repay failed. status:" + orderStatus;
                        LCMLog.e(TAG, msg);
                        listener.onError(new LCMError(new HttpError(msg), LCMError.ErrorType.BANK_REPAY_ERROR));
                    }
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, error.getMessage(), error);
                    listener.onError(new LCMError(error, LCMError.ErrorType.BANK_REPAY_ERROR));
                }
            });
        } catch (Exception e) {
            LCMLog.e(TAG, e.getMessage(), e);
            listener.onError(new LCMError(LCMError.ErrorType.BANK_NOTIFY_ERROR));
        }

    }

    /**
     * 获取当前余额
     *
     * @param listener 回调
     */
    public void getCurrentBalance(final OnGetCurrentBalance listener) {
        try {
            // If no user is available, getUserId throws a NullPointerException. The catch below
            // turns it into BANK_GET_CURRENT_BALANCE_ERROR without sending anything.
            User user = SDKApplication.getUser_2();
            long userId = user.getUserId();
            // The user id is appended directly to the balance API path, and storeType is then
            // added as a query parameter.
            String getCurrentBalanceApi = BankApiConst.getGetCurrentBalanceApi() + userId;
            String api = getCurrentBalanceApi + "?storeType=" + SDKApplication.getStoreInfoMap().get("storeType");
            // A request event is logged through LogService before the balance request is sent.
            LogService.logRequestEvent("bank/balance");
            LCMLog.i(TAG, "getCurrentBalance request/url=" + api);
            HttpHelper.obtain().get(api, null, new IHttpCallBack() {
                @Override
                public void onSuccess(String response) {
                    LCMLog.i(TAG, "getCurrentBalance success. response=" + response);
                    try {
                        JSONObject jo = new JSONObject(response);
                        jo.optString("lid");
                        int paidBalance = jo.optInt("paidBalance");
                        int freeBalance = jo.optInt("freeBalance");
                        // Balances default to 0 and currency defaults to "" when the fields are
                        // missing.
                        String currency = jo.optString("currency");
                        listener.onComplete(paidBalance, freeBalance, currency);
                    } catch (JSONException e) {
                        LCMLog.e(TAG, "can not parse json", e);
                        listener.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
                    }
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "getCurrentBalance error", error);
                    listener.onError(new LCMError(error, LCMError.ErrorType.BANK_GET_CURRENT_BALANCE_ERROR));
                }
            }, false);
        } catch (Exception e) {
            LCMLog.e(TAG, e.getMessage(), e);
            listener.onError(new LCMError(LCMError.ErrorType.BANK_GET_CURRENT_BALANCE_ERROR));
        }
    }


    /**
     * 补单请求
     *
     * @param recoveryList 待补单的列表
     * @param listener     回调
     */
    public void recovery(JSONObject recoveryList, final OnRecovery listener) {
        try {

            String api = BankApiConst.getRecoveryApi();
            LCMLog.i(TAG, "recovery request/url=" + api);
            // The caller's JSON is posted unchanged as the request body.
            HttpHelper.obtain().post(api, recoveryList, new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    LCMLog.d(TAG, "recovery success. response=" + response);
                    listener.onComplete(response);
                }

                @Override
                public void onFailure(final HttpError error) {
                    LCMLog.e(TAG, "recovery error.", error);
                    // Unlike the other failure paths, recovery reports a plain message string
                    // built from the HttpError by MessageUtils, not an LCMError.
                    listener.onError(MessageUtils.getErrorMsgFromHttpError(error));
                }
            });

        } catch (Exception e) {
            LCMLog.e(TAG, e.getMessage(), e);
            // The exception message can be null, and it is passed to the listener as is.
            listener.onError(e.getMessage());
        }
    }

    /**
     * 发送错误日志给后台
     *
     * @param local  日志是否来自本地存储
     * @param tracks 日志集合
     */
    public void track(final boolean local, final Set<String> tracks) {
        try {
            String api = BankApiConst.getTrackApi();
            JSONObject params = new JSONObject();
            // A null or empty set still posts, but with an empty body that has no "tracks" key.
            if (tracks != null && tracks.size() > 0) {
                LCMLog.d(TAG, "track(). local: " + local + ", size of tracks: " + tracks.size());
                JSONArray jsonArray = new JSONArray();
                for (String track : tracks) {
                    // Each entry must be the text of a JSON object. One malformed entry throws,
                    // nothing is sent, and a non-local batch is then stored locally by the catch
                    // below.
                    jsonArray.put(new JSONObject(track));
                }
                params.put("tracks", jsonArray);
            }
            LCMLog.i(TAG, "track request/url=" + api);
            HttpHelper.obtain().post(api, params, new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    LCMLog.d(TAG, "track success. response=" + response);
                    // This clears every stored entry under the current user's key, not just the
                    // entries sent in this call.
                    if (local) delLocalErrorTracks();
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "track error.", error);
                    // Local entries are not written back on failure because they are still stored
                    // in preferences.
                    if (!local) storeErrorTracksLocally(tracks);
                }
            });

        } catch (Exception e) {
            LCMLog.e(TAG, e.getMessage(), e);
            if (!local) storeErrorTracksLocally(tracks);
        }
    }

    /**
     * Adds timeStamp, event and, when given, error directly into the caller's info object. It then
     * wraps that object as a string, together with the transaction id, into a one-entry batch sent
     * as non-local. A null info sends nothing.
     */
    public void trackOnGoingPurchase(String event, String errorMsg, String transactionId, JSONObject info) {
        LCMLog.d(TAG, "=======>trackOnGoingPurchase(). event: " + event);
        if (info != null) {
            try {
                info.put("timeStamp", System.currentTimeMillis());
                info.put("event", event);
                if (!TextUtils.isEmpty(errorMsg)) {
                    info.put("error", errorMsg);
                }
                JSONObject track = new JSONObject();
                track.put("transactionId", transactionId);
                // info is embedded as a JSON string, not as a nested object, so the receiver must
                // parse it a second time.
                track.put("info", info.toString());
                Set<String> tracks = new HashSet<>();
                tracks.add(track.toString());
                track(false, tracks);
            } catch (JSONException e) {
                LCMLog.e(TAG, "track on-going purchase error", e);
            }
        }
    }

    /**
     * Merges the given entries into the preference string set for the current user. Because it is
     * a Set, an identical entry stored twice is kept only once.
     */
    private void storeErrorTracksLocally(Set<String> tracks) {
        if (tracks == null || tracks.size() <= 0) return;
        User curUser = LCMSDK.getCurrentUser();
        // With no current user the id is 0, so anonymous entries share the key "lcm_track0". User
        // 12345 would get "lcm_track12345".
        long lid = (curUser == null) ? 0 : curUser.getUserId();
        PreferencesUtils pUtil = new PreferencesUtils(mContext);
        String name = "lcm_track" + lid;
        // The preference helper can return null when nothing has been stored yet, so a new set is
        // started in that case.
        Set<String> trackSet = pUtil.getCommonStringSet(name);
        if (trackSet == null) trackSet = new HashSet<>();
        LCMLog.d(TAG, "=======>Store error tracks locally. lid: " + lid);
        LCMLog.d(TAG, "============================ Stored tracks START ============================");
        for (String track : tracks) {
            LCMLog.d(TAG, "tracks: " + track);
            trackSet.add(track);
        }
        LCMLog.d(TAG, "============================ Stored tracks END ============================");
        pUtil.setCommonStringSet(name, trackSet);
    }

    /**
     * The key is built from whoever is the current user when the delete runs, so the entries
     * removed are those stored under that user's id.
     */
    private void delLocalErrorTracks() {
        User curUser = LCMSDK.getCurrentUser();
        long lid = (curUser == null) ? 0 : curUser.getUserId();
        LCMLog.d(TAG, "=======>Delete error tracks stored in SharedPreferences. lid: " + lid);
        PreferencesUtils pUtil = new PreferencesUtils(mContext);
        String name = "lcm_track" + lid;
        // Writing null through the preference helper is how the stored set for this key is
        // cleared.
        pUtil.setCommonStringSet(name, null);
    }

    public interface OnGetVCBundles {
        void onComplete(List<VCBundle> resultBeans);

        void onError(LCMError error);
    }

    /**
     * The success path receives the raw order JSON. The error path is used both for HTTP failures
     * and for real-name or anti-addiction outcomes.
     */
    public interface OnCreateOrder {
        void onComplete(JSONObject response);

        void onError(LCMError error);
    }

    public interface OnGetPayWay {
        void onComplete(JSONObject jo);

        void onError(LCMError error);
    }

    /**
     * notify and repay both report through this listener. For notify the transactionId is the one
     * the caller sent, and for repay it is the one read from the response.
     */
    public interface OnNotifyListener {
        void onComplete(int paidBalance, int freeBalance, String orderStatus, String memo,
                        String transactionId, int consumeState, int ackState);

        void onError(LCMError error);
    }

    public interface OnGetCurrentBalance {
        void onComplete(int paidBalance, int freeBalance, String currency);

        void onError(LCMError error);
    }

    /**
     * Errors arrive as plain strings, and a string may be null when it comes from an exception
     * that has no message.
     */
    public interface OnRecovery {
        void onComplete(JSONObject jsonObject);

        void onError(String error);
    }
}
