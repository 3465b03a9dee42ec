/*
 * Builds the payment endpoint URLs by appending fixed paths to base addresses from LCMBaseApi.
 * Only the payway URL switches base: it uses the store base while isUseDstorePayWay is set and the
 * SDK base otherwise.
 */
package com.sydelix.lcm.store.dena.pay.utils;

import android.app.Activity;

import com.sydelix.lcm.base.utils.LCMBaseApi;

public class ApiConst {

	/**
	 * Read on every getPayWayAPI call, so changing it affects later lookups.
	 */
	public static boolean isUseDstorePayWay = false;


	public static String getPayWayAPI(Activity activity) {
		if (isUseDstorePayWay) {
			return LCMBaseApi.getInstance().getStoreBaseApi() + "/payment/payway";
		}
		return LCMBaseApi.getInstance().getSdkBaseApi() + "/bank/payway";
	}


	public static String getOrderCreateAPI(Activity activity) {
		return LCMBaseApi.getInstance().getStoreBaseApi() + "/payment/order/create";
	}


	public static String getPurchaseInfoAPI(Activity activity) {
		return LCMBaseApi.getInstance().getStoreBaseApi() + "/payment/purchaseinfo";
	}


	public static String getStoreNotifyAPI(Activity activity) {
		return LCMBaseApi.getInstance().getStoreBaseApi() + "/payment/order/notify";
	}


}
