/*
 * Runs the mobile-number form of real-name verification. The user enters a phone number, asks for
 * an SMS code through SettingsTask, then submits both. The send control starts a TimerManager
 * countdown, whose handler messages swap the send label for a remaining-count display and back
 * again. Submitting validates both fields, asks for confirmation in a reused dialog, and then
 * posts the data through RealNameTask. A 200 result stores the verified state in RealNameInfo and
 * finishes the hosting Activity with result code 6001; other results flag the fields at fault with
 * an error background.
 */
package com.sydelix.lcm.store.dena.auth.realname;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.common.TimerManager;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.store.dena.auth.settings.SettingsTask;

import org.json.JSONObject;

/**
 * Real name authentication by mobile number
 */
public class RealNameMobileAuthView extends LinearLayout implements IRealNameView {
	private static final String TAG = RealNameMobileAuthView.class.getSimpleName();
	/**
	 * Passed to TimerManager as its last argument. The handler works out the remaining display
	 * from a literal 60, so the two values must stay equal.
	 */
	private final static int MAX_TIMES = 60;
	/**
	 * Created on the first submit that passes validation and reused after that. The request
	 * callbacks in submitTask dismiss it.
	 */
	private RealNameConfirmDialog confirmDialog;
	private TimerManager timer;
	private EditText phoneNumEt;
	private EditText verifyCodeEt;
	private LinearLayout sendCodeLl;
	private TextView remainTv;
	private LinearLayout phoneNumberLl;
	private Activity mActivity;
	private Context mContext;
	private LCMResource R;
	private LayoutInflater inflater;

	public RealNameMobileAuthView(Context context) {
		super(context);
		mContext = context;
		// The cast means the view must be built with an Activity context; any other Context throws
		// ClassCastException here.
		mActivity = (Activity) context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		R = LCMResource.getInstance(context);
		// The views are looked up before the timer exists, so remainTv and sendCodeLl are already
		// set when the first handler message arrives.
		initView();
		initTimer();
	}

	private void initView() {
		LCMLog.d(TAG, "initView()");
		// Inflating with this as the root attaches the layout's views to this LinearLayout, so the
		// findViewById calls below search that tree.
		inflater.inflate(R.getLayoutForId("dena_store_cn_real_name_mobile_view"), this);

		phoneNumberLl = (LinearLayout) findViewById(R.getId("dena_store_cn_real_name_phone_number_ll"));
		phoneNumEt = (EditText) findViewById(R.getId("dena_store_cn_real_name_mobile_et"));
		verifyCodeEt = (EditText) findViewById(R.getId("dena_store_cn_real_name_mobile_verify_code_et"));
		sendCodeLl = (LinearLayout) findViewById(R.getId("dena_store_cn_real_name_mobile_send_code_ll"));
		remainTv = (TextView) findViewById(R.getId("dena_store_cn_real_name_mobile_remain_tv"));

		// Both fields use the activity's TextWatcher type and this class's focus listener, each
		// with its own instance.
		phoneNumEt.addTextChangedListener(new RealNameAuthenticationActivity.TextWatcher());
		phoneNumEt.setOnFocusChangeListener(new OnFocusChangeListener());
		verifyCodeEt.addTextChangedListener(new RealNameAuthenticationActivity.TextWatcher());
		verifyCodeEt.setOnFocusChangeListener(new OnFocusChangeListener());

		sendCodeLl.setOnClickListener(new SendClickListener());
	}

	private void initTimer() {
		// The no-argument Handler binds to the looper of the thread running the constructor, so
		// the view updates below run on that thread.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// timer in processing
					case 0:
						// arg1 carries the tick value, and the display shows 60 minus it: arg1 = 1
						// shows "(59)", and arg1 = 59 shows "(1)".
						int timerId = msg.arg1;
						LCMLog.d(TAG, "Timer in processing. timerId: " + timerId);
						// Only the first tick toggles the send control. Later ticks just rewrite
						// the count.
						if (timerId == 1) {
							sendVerifyBtnSwitcher();
						}
						int remain = 60 - timerId;
						String resendDisp = "(" + remain + ")";
						if (remainTv != null) {
							remainTv.setText(resendDisp);
						}
						break;

					// timer closed
					case 1:
						LCMLog.d(TAG, "Timer closed.");
						// The toggle flips whichever state is showing, so this brings back the
						// send label that tick 1 replaced.
						sendVerifyBtnSwitcher();
						break;
				}
				super.handleMessage(msg);
			}
		};
		timer = new TimerManager(handler, 0, 1000,
				MAX_TIMES);
	}

	/**
	 * Flips the send control by reading the visibility of its first child. If that child is
	 * visible, the countdown child is shown and the whole control is disabled; if it is gone, the
	 * send label returns and the control is enabled. This depends on child 0 being the send label
	 * and child 1 the countdown layout. A missing child, or an INVISIBLE state, only logs a
	 * warning.
	 */
	private void sendVerifyBtnSwitcher() {
		if (sendCodeLl != null) {
			View sendTv = sendCodeLl.getChildAt(0);
			View resendLl = sendCodeLl.getChildAt(1);
			if (sendTv != null && resendLl != null && sendTv.getVisibility() == View.VISIBLE) {
				sendTv.setVisibility(View.GONE);
				resendLl.setVisibility(View.VISIBLE);
				DenaStoreUtils.componentsEnable(false, sendCodeLl);
			} else if (sendTv != null && resendLl != null && sendTv.getVisibility() == View.GONE) {
				sendTv.setVisibility(View.VISIBLE);
				resendLl.setVisibility(View.GONE);
				DenaStoreUtils.componentsEnable(true, sendCodeLl);
			} else {
				LCMLog.w(TAG, "sendTv or resendLl not found, check it!");
			}
		}
	}

	@Override
	public void doSubmit() {
		LCMLog.d(TAG, "doSubmit()");
		// Checks run in a fixed order and stop at the first failure: first each field is tested
		// for emptiness, then each for format. The failing field gets background state 2 and the
		// other is reset to 0, so only one field is flagged at a time.
		if (DenaStoreUtils.isEditTextEmpty(phoneNumEt)) {
			ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_real_name_error_empty_mobile"));
			DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
			DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
			return;
		}

		if (DenaStoreUtils.isEditTextEmpty(verifyCodeEt)) {
			ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_real_name_error_empty_verify_code"));
			DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
			DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 2);
			return;
		}

		// Validates against the first entry of AREA_CODE_ARR, whereas the send button checks the
		// number with isPhoneNumberInCN.
		if (!DenaStoreUtils.validatePhoneNumber(DenaStoreUtils.AREA_CODE_ARR[0], phoneNumEt.getText().toString().trim())) {
			ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_real_name_error_invalid_mobile"));
			DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
			DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
			return;
		}

		if (!DenaStoreUtils.isValidVerifyCode(verifyCodeEt.getText().toString().trim())) {
			ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_real_name_error_invalid_verify_code"));
			DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
			DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 2);
			return;
		}

		DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
		DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
		if (confirmDialog == null) {
			confirmDialog = new RealNameConfirmDialog(mContext);
		}
		// The listeners are set again on every submit, so the reused dialog always acts on the
		// current input. This positive listener does not dismiss the dialog; submitTask's
		// callbacks do.
		confirmDialog.setContent(3, phoneNumEt.getText().toString().trim());
		confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, null, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submitTask();
			}
		});
		confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		confirmDialog.show();
	}

	private void submitTask() {
		// Both inputs stay disabled while the request is in flight, and both callbacks enable them
		// again.
		DenaStoreUtils.componentsEnable(false, phoneNumEt, verifyCodeEt);

		LCMLog.d(TAG, "All checks OK, send request!");
		String phoneNum = phoneNumEt.getText().toString().trim();
		String verifyCode = verifyCodeEt.getText().toString().trim();
		// Passes empty strings for the ID number and name, with type 1; RealNameTask still puts
		// all four values into the credential.
		RealNameTask.realNameSubmit(phoneNum, verifyCode, "", "", 1, new RealNameTask.OnRealNameSubmit() {

			@Override
			public void onSuccess(JSONObject response) {
				DenaStoreUtils.componentsEnable(true, phoneNumEt, verifyCodeEt);
				if (confirmDialog != null) {
					confirmDialog.dismiss();
				}
				// A null response only re-enables the inputs and closes the dialog, with no
				// message shown.
				if (response != null) {
					LCMLog.d(TAG, "real name submit success, response:" + response.toString());
					// A missing or non-numeric code becomes 0 and falls to the default branch,
					// which appends that code to the message.
					int code = response.optInt("code", 0);
					switch (code) {
						case 200:
							ToastUtils.showShortToast(mActivity,
									R.getString("dena_store_cn_real_name_auth_success"));
							// The verified flag, type and store user id are saved before the
							// Activity finishes.
							RealNameInfo.getInstanse(mActivity).setHasRealName(true);
							RealNameInfo.getInstanse(mActivity).setRealNameType(response.optInt("type", 0));
							RealNameInfo.getInstanse(mActivity).setStoreUserId(response.optString("userId", ""));
							if (mActivity != null) {
								Intent i = new Intent();
								i.putExtra("result", response.toString());
								// The whole response JSON goes back to the Activity's caller under
								// the extra "result", with result code 6001.
								mActivity.setResult(6001, i);
								mActivity.finish();
							} else {
								LCMLog.d(TAG, "mActivity is null.");
							}
							break;
						case 401:
							ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_real_name_auth_error_credential_null"));
							DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
							DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 2);
							break;
						case 402:
							ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_real_name_auth_error_invalid_phone"));
							DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
							DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
							break;
						case 403:
							ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_real_name_auth_error_invalid_verify_code"));
							DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
							DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 2);
							break;
						case 409:
							ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_real_name_auth_error_times_limits"));
							DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
							DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 2);
							break;
						case 500:
							ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_real_name_auth_error_server_error"));
							DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
							DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
							break;
						default:
							ToastUtils.showShortToast(mActivity, R.getString(
									"dena_store_cn_real_name_auth_error_unknown_error") +
									"\n" +
									R.getString("dena_store_cn_real_name_auth_error_unknown_error_code") +
									code);
							DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
							DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
							break;
					}
				}
			}

			@Override
			public void onError(DStoreError dStoreError) {
				if (confirmDialog != null) {
					confirmDialog.dismiss();
				}
				DenaStoreUtils.componentsEnable(true, phoneNumEt, verifyCodeEt);
				// Parse failures from RealNameTask arrive here as well as request failures; the
				// DStoreError code is appended after the status-code label.
				ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_common_error_request_error") +
						"\n" +
						R.getString("settings_common_error_status_code") + dStoreError.getErrorCode());
			}
		});

	}

	@Override
	public boolean checkNotEmpty() {
		// True only when both fields hold text; formats are not checked here.
		return !DenaStoreUtils.isEditTextEmpty(phoneNumEt) &&
				!DenaStoreUtils.isEditTextEmpty(verifyCodeEt);
	}

	/**
	 * Checks only the phone number, then disables the phone field and starts the countdown before
	 * the request is sent. Status "2", status "3" and request errors close the timer early. Status
	 * "1", any other status and a null response leave it running.
	 */
	private class SendClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			LCMLog.d(TAG, "Start to check inputs!");

			if (DenaStoreUtils.isEditTextEmpty(phoneNumEt)) {
				ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_real_name_error_empty_mobile"));
				DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl,
						2);
				DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt,
						0);
				return;
			}

			// A different check from the validatePhoneNumber call in doSubmit; the verify-code
			// field is not required here.
			if (!DenaStoreUtils.isPhoneNumberInCN(phoneNumEt.getText().toString().trim())) {
				ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_real_name_error_invalid_mobile"));
				DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl,
						2);
				DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt,
						0);
				return;
			}

			DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl,
					0);
			DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt,
					0);

			DenaStoreUtils.componentsEnable(false, phoneNumEt);
			timer.startTimer();
			LCMLog.d(TAG, "All checks OK, send request!");
			String phoneNum = phoneNumEt.getText().toString().trim();
			SettingsTask.getInstance(mActivity).sendVerifyCode(phoneNum,
					String.valueOf(DenaStoreUtils.AREA_CODE_ARR[0]),
					6, new SettingsTask.OnSendVerifyCode() {
						@Override
						public void onSuccess(JSONObject response) {
							if (response != null) {
								String status = response.optString("status");
								response.optString("verifyCode");
								response.optString("message");

								if ("2".equals(status)) {
									timer.closeTimer();
									LCMLog.d(TAG, "Interval not reached");
									ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_real_name_error_send_verify_interval_not_reached"));
								} else if ("1".equals(status)) {
									LCMLog.d(TAG, "Send verify code success");
									ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_common_send_verify_msg_success"));
								} else if ("3".equals(status)) {
									timer.closeTimer();
									LCMLog.d(TAG, "Server response: Send failed");
									ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_real_name_error_send_verify_failed"));
								} else {
									LCMLog.d(TAG, "Send verify unknown status. status=" + status);
									ToastUtils.showShortToast(mActivity,
											R.getString("dena_store_base_mobile_err_msg_unknow_error") +
													"\n" +
													R.getString("settings_common_error_status_code") + status);
								}
							}
							// Reached on every success, including a null response, so the phone
							// field is always enabled again.
							DenaStoreUtils.componentsEnable(true, phoneNumEt);
						}

						@Override
						public void onError(DStoreError dError) {
							ToastUtils.showShortToast(mActivity,
									R.getString("dena_store_cn_common_error_request_error") +
											"\n" +
											R.getString("settings_common_error_status_code") + dError.getErrorCode());
							timer.closeTimer();
							DenaStoreUtils.componentsEnable(true, phoneNumEt);
						}
					});
		}
	}

	/**
	 * Shared by both inputs. The phone EditText is swapped for phoneNumberLl so the highlight goes
	 * on that layout, while the code field gets the background itself. Focus sets state 1 and
	 * losing focus resets it to 0.
	 */
	private class OnFocusChangeListener implements android.view.View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v == phoneNumEt) {
				v = phoneNumberLl;
			}
			if (hasFocus) {
				DenaStoreUtils.changeBackgroundRes(mActivity, v,
						1);
			} else {
				DenaStoreUtils.changeBackgroundRes(mActivity, v,
						0);
			}
		}
	}
}
