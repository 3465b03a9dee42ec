/*
 * Sends a real-name submission to the endpoint from AuthApi and turns the HTTP result into an
 * OnRealNameSubmit callback. The request holds the type and a credential object with phone, code,
 * ID number and name. A body that parses as JSON goes to onSuccess; transport failures and parse
 * errors both reach onError with SETTING_REAL_NAME_SUBMIT_ERROR.
 */
package com.sydelix.lcm.store.dena.auth.realname;

import com.sydelix.lcm.base.store.utils.AuthApi;
import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.exception.HttpError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameTask {
	private static final String TAG = RealNameTask.class.getSimpleName();

	public static void realNameSubmit(String phoneNum, String verifyCode, String IDNum, String name,
									  int type, final OnRealNameSubmit callback) {
		String api = AuthApi.getRealNameSubmitApi();
		Map<String, Object> params = new HashMap<>();
		Map<String, Object> credentialMap = new HashMap<>();
		credentialMap.put("phone", phoneNum);
		credentialMap.put("verifyCode", verifyCode);
		credentialMap.put("realNameCode", IDNum);
		credentialMap.put("realName", name);
		params.put("type", type);
		// The four credential fields travel as one JSONObject under "credential", next to "type",
		// and empty strings are still included.
		params.put("credential", new JSONObject(credentialMap));
		LCMLog.i(TAG, "realNameSubmit request/url=" + api);
		HttpHelper.obtain().post(api,
				params, new IHttpCallBack() {
					@Override
					public void onSuccess(String result) {
						LCMLog.i(TAG, "real name submit response success. response=" + result);
						// If the body is not valid JSON, the caller is told through onError.
						JSONObject response;
						try {
							response = new JSONObject(result);
						} catch (JSONException e) {
							e.printStackTrace();
							callback.onError(new DStoreError((HttpError) null, DStoreError.DErrorType.SETTING_REAL_NAME_SUBMIT_ERROR));
							return;
						}
						// Only HTTP-level success reaches here; the server's own code field is
						// left for the caller to check.
						callback.onSuccess(response);
					}

					@Override
					public void onFailure(HttpError error) {
						LCMLog.e(TAG, "real name submit error", error);
						callback.onError(new DStoreError(error, DStoreError.DErrorType.SETTING_REAL_NAME_SUBMIT_ERROR));
					}
				});
	}

	public interface OnRealNameSubmit {
		void onError(DStoreError dStoreError);

		void onSuccess(JSONObject response);
	}
}
