/*
 * Builds a signed JSON body for the chosen region code and posts it to the base API's
 * /rest/area/record endpoint. The server's answer, or any error, is passed to an OnUploadResult.
 */
package com.sydelix.lcm.base.countrycode;

import android.content.Context;

import com.obtarel.BaseApplication;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.exception.HttpError;

import org.json.JSONObject;

public class CountryCodeUtils
{
	/**
	 * Appended last to the signature input in uploadCountryCode.
	 */
	public static final String SDK_TRACK_DATA_TYPE_APIKEY = "YOUR_API_KEY";

	/**
	 * 上传 地区码信息
	 * @param context 上下文
	 * @param currentCountryCode 地区码信息
	 */
	public static void uploadCountryCode(final Context context,String currentCountryCode,final OnUploadResult onUploadResult) {
		String uploadUrl = LCMBaseApi.getInstance().getSdkBaseApi()+"/rest/area/record";
		try {
			JSONObject jsonObject = new JSONObject();
			String productId = LCMAppInfoUtils.getProductId(context);
			jsonObject.put("productId",productId);
			jsonObject.put("countryCode",currentCountryCode);
			String lid = BaseApplication.getLid();
			jsonObject.put("lid",lid);
			jsonObject.put("storeType",LCMAppInfoUtils.getStoreType(context));
			String language = OsUtils.getLanguage();
			jsonObject.put("deviceLanguage",language);
			// The signature input is countryCode, language, lid, productId and storeType
			// concatenated in that order, followed by the key constant. For example, "JP", "ja",
			// "42", "7" and "GOOGLE" give "JPja427GOOGLE" plus the key, which is then MD5
			// hex-encoded. Any change in order or value changes the digest.
			String sign = currentCountryCode.concat(language).concat(lid).concat(productId).concat(LCMAppInfoUtils.getStoreType(context)).concat(SDK_TRACK_DATA_TYPE_APIKEY);
			sign = MD5.encode2Hex(sign);
			jsonObject.put("sign",sign);
			LCMLog.d("地区码 提交： " + jsonObject);
			HttpHelper.obtain().post(uploadUrl, jsonObject, new IHttpCallBack() {
				@Override
				public void onSuccess(String result) {
					LCMLog.d("地区码 Success： " + result);
					if (onUploadResult != null) {
						onUploadResult.onSuccess(result);
					}
				}

				@Override
				public void onFailure(HttpError httpError) {
					LCMLog.d("地区码 onFailure： " + httpError);
					if (onUploadResult != null) {
						onUploadResult.onFailure(httpError);
					}
				}
			});
		} catch (Exception e) {
			// Any exception while building the body, such as a null lid or code reaching concat,
			// is reported through onFailure instead of being thrown to the caller.
			e.printStackTrace();
			LCMLog.d("地区码 Exception： " + e);
			if (onUploadResult != null) {
				onUploadResult.onFailure(e);
			}
		}
	}
	/**
	 * The callback may be null; every call site in uploadCountryCode checks for that first.
	 */
	public interface OnUploadResult{
		void onSuccess(String result);
		void onFailure(Exception e);
	}
}
