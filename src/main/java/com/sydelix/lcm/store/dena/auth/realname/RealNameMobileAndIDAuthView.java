/*
 * Drives a real-name form with four inputs: name, ID number, mobile number and an SMS verification
 * code. Tapping the send area checks the mobile number, starts a 60-tick countdown whose handler
 * swaps the send label for a remaining-count display, and asks SettingsTask to send a code;
 * request errors and some response statuses close the timer early. doSubmit checks all inputs in a
 * fixed order, highlights the failing field, and otherwise opens a confirmation dialog whose
 * positive button calls submitTask. submitTask locks the inputs, sends the data through
 * RealNameTask, and on code 200 stores the outcome in RealNameInfo and finishes the host activity
 * with result 6001.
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
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.store.dena.auth.settings.SettingsTask;

import org.json.JSONObject;

/**
 * Form view for the mobile-plus-ID variant of the IRealNameView contract: the host calls doSubmit
 * to validate and submit, and checkNotEmpty to ask whether every field holds text.
 */
public class RealNameMobileAndIDAuthView extends LinearLayout implements IRealNameView {
	
	private static final String TAG = RealNameMobileAndIDAuthView.class.getSimpleName();
	private Context mContext;
	/**
	 * Same object as mContext, cast once in the constructor; every toast, background change, task
	 * call and the final setResult/finish goes through it.
	 */
	private Activity mActivity;
	private LayoutInflater inflater;
	/**
	 * Looks up layouts, view ids and strings by their resource names, so each findViewById and
	 * toast text here depends on those names existing in the package.
	 */
	private LCMResource R;
	private EditText nameEt;
	private EditText idNumEt;
	private EditText phoneNumEt;
	/**
	 * Container around the mobile EditText; validation and focus highlighting are applied to this
	 * container, not to phoneNumEt itself.
	 */
	private LinearLayout phoneNumberLl;
	private EditText verifyCodeEt;
	/**
	 * Clickable send area whose child 0 is the send label and child 1 the countdown group;
	 * sendVerifyBtnSwitcher relies on that child order.
	 */
	private LinearLayout sendCodeLl;
	private TextView remainTv;
	private TimerManager timer;
	/**
	 * Created lazily on the first successful doSubmit and reused afterwards, so later submits only
	 * refresh its content and buttons.
	 */
	private RealNameConfirmDialog confirmDialog;
	/**
	 * Countdown length in ticks; with the 1000 ms period given to the timer it spans about one
	 * minute, and the displayed remainder is MAX_TIMES minus the tick index.
	 */
	private static final int MAX_TIMES = 60;
	
	public RealNameMobileAndIDAuthView(Context context) {
		super(context);
		mContext = context;
		// The cast makes an Activity context a precondition: any other Context throws
		// ClassCastException here, before any view is built.
		mActivity = (Activity) mContext;
        R = LCMResource.getInstance(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // initView must run before any timer message arrives, because the handler writes to
        // remainTv and sendCodeLl, which stay null until the layout is inflated.
        initView();
        initTimer();
	}
	
	private void initTimer() {
		// The no-argument Handler binds to the Looper of the constructing thread, so the
		// constructor must run on a thread with a Looper, normally the UI thread, where the view
		// updates below then take place.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message what 0 is treated as a tick carrying its index in arg1, and what 1 as
				// the end of the countdown; other values are ignored.
				switch (msg.what) {
					case 0:
						int timerId = msg.arg1;
						LCMLog.d(TAG, "Timer in processing. timerId: " + timerId);
						// On the first tick, switch from "send" to the countdown display
						if (timerId == 1) {sendVerifyBtnSwitcher();}
						// Worked example: tick 1 shows "(59)", tick 30 shows "(30)", and a tick
						// index of 60 would show "(0)".
						int remain = MAX_TIMES - timerId;
						String resendDisp = "(" + remain + ")";
						if (remainTv != null) {
							remainTv.setText(resendDisp);
						}
						break;
					case 1:
						LCMLog.d(TAG, "Timer closed.");
						// Flips the send area back to the send label and re-enables it, undoing
						// the switch made on tick 1.
						sendVerifyBtnSwitcher();
						break;
					default:
						break;	
				}
				super.handleMessage(msg);
			}
			
		};
		// Create timer
		timer = new TimerManager(handler, 0, 1000, MAX_TIMES);
	}
	
	private void initView() { 
		LCMLog.d(TAG, "initView()");
		// Inflates the layout straight into this LinearLayout, so the findViewById calls that
		// follow search this view's own children.
		inflater.inflate(R.getLayoutForId("dena_store_cn_real_name_mobile_and_id_view"), this);

		// Init UI
		nameEt = (EditText) findViewById(R.getId("dena_store_cn_real_name_name_et"));
        idNumEt = (EditText) findViewById(R.getId("dena_store_cn_real_name_id_et"));
        phoneNumberLl = (LinearLayout) findViewById(R.getId("dena_store_cn_real_name_phone_number_ll"));
        phoneNumEt = (EditText) findViewById(R.getId("dena_store_cn_real_name_mobile_et"));
        verifyCodeEt = (EditText) findViewById(R.getId("dena_store_cn_real_name_mobile_verify_code_et"));
        sendCodeLl = (LinearLayout) findViewById(R.getId("dena_store_cn_real_name_mobile_send_code_ll"));
        remainTv = (TextView) findViewById(R.getId("dena_store_cn_real_name_mobile_remain_tv"));
        
        // Monitor EditText changed. TextWatcher is defined in RealNameAuthenticationActivity
        nameEt.addTextChangedListener(new RealNameAuthenticationActivity.TextWatcher());
        nameEt.setOnFocusChangeListener(new OnFocusChangeListener());
        idNumEt.addTextChangedListener(new RealNameAuthenticationActivity.TextWatcher());
        idNumEt.setOnFocusChangeListener(new OnFocusChangeListener());
        phoneNumEt.addTextChangedListener(new RealNameAuthenticationActivity.TextWatcher());
        phoneNumEt.setOnFocusChangeListener(new OnFocusChangeListener());
        verifyCodeEt.addTextChangedListener(new RealNameAuthenticationActivity.TextWatcher());
        verifyCodeEt.setOnFocusChangeListener(new OnFocusChangeListener());

        // Monitor click event
        sendCodeLl.setOnClickListener(new SendClickListener());
	}
	
	/**
	 * Sets the background state to 1 when a field gains focus and 0 when it loses it; a focus
	 * change on the mobile field is redirected to its container so the highlight matches the one
	 * used by validation.
	 */
	private class OnFocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v == phoneNumEt) {
				v = phoneNumberLl;
			}
			if (hasFocus) {
				DenaStoreUtils.changeBackgroundRes(mActivity, v, 1);
			} else {
				DenaStoreUtils.changeBackgroundRes(mActivity, v, 0);
			}
		}
		
	}

	/**
	 * Validates only the mobile number, then starts the countdown and requests an SMS code; name,
	 * ID and verification code are not checked here.
	 */
	private class SendClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
            
            // Check editTexts value
            LCMLog.d(TAG, "Start to check inputs!");
            // Empty mobile: show a toast, mark the container with state 2, reset the code field to
            // 0, and return without starting the timer or sending a request.
            if (DenaStoreUtils.isEditTextEmpty(phoneNumEt)) {
            	// Set toast
            	ToastUtils.showShortToast(mActivity,
            			R.getString("dena_store_cn_real_name_error_empty_mobile"));
            	// Set background: phoneNumberLl(empty_insight)
            	//              : verifyCodeEt(normal_normal)
            	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
            	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
                return;
            }
            
            // The number is trimmed before the format check, and the same trimmed text is what
            // gets sent below, so leading or trailing spaces never reach the request.
            if (!DenaStoreUtils.isPhoneNumberInCN(phoneNumEt.getText().toString().trim())) {
            	// Set background: phoneNumberLl(empty_insight)
            	//              : verifyCodeEt(normal_normal)
				ToastUtils.showShortToast(mActivity,
						R.getString("dena_store_cn_real_name_error_invalid_mobile"));
            	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
            	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
				return;
			}
            
            // Pass check
            // Set background: phoneNumberLl(normal_normal)
            //              : verifyCodeEt(normal_normal)
            DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
            DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
            
            // Disable the phone number field until the response is received
            DenaStoreUtils.componentsEnable(false,
            		phoneNumEt);
			// Start timer
			timer.startTimer();
            
            // Send verify
            LCMLog.d(TAG, "All checks OK, send request!");
			String phoneNum = phoneNumEt.getText().toString().trim();
			SettingsTask.getInstance(mActivity).sendVerifyCode(
					phoneNum,
					String.valueOf(DenaStoreUtils.AREA_CODE_ARR[0]),
					6,
					new SettingsTask.OnSendVerifyCode() {

						@Override
						public void onSuccess(JSONObject response) {

							LCMLog.d(TAG, "sendVerifyCode response: " + response);
							// A null response skips every toast but still falls through to
							// re-enable the phone field, leaving the countdown running.
							if (response != null) {
								
								// Parse response
								String status = response.optString("status");
								response.optString("verifyCode");
								response.optString("message");
								
								// Status is read as a string: "1" keeps the countdown running, "2"
								// and "3" close it early so the user can retry, and any other
								// value shows the raw status in the toast without closing the
								// timer.
								if ("2".equals(status)) {
									timer.closeTimer();
									LCMLog.d(TAG, "Interval not reached");
									// Show toast
									ToastUtils.showShortToast(mActivity,
											R.getString("dena_store_cn_real_name_error_send_verify_interval_not_reached"));
								} else if ("1".equals(status)) {
									LCMLog.d(TAG, "Send verify code success");
									// Show toast
									ToastUtils.showShortToast(mActivity,
											R.getString("dena_store_cn_common_send_verify_msg_success"));
								} else if ("3".equals(status)) {
									timer.closeTimer();
									LCMLog.d(TAG, "Server response: Send failed");
									// Show toast
									ToastUtils.showShortToast(mActivity,
											R.getString("dena_store_cn_real_name_error_send_verify_failed"));
								} else {
									LCMLog.d(TAG, "Send verify unknown status. status=" + status);
									// Show toast
									ToastUtils.showShortToast(mActivity,
											R.getString("settings_common_error_unknown_error") + "\n"
											+ R.getString("settings_common_error_status_code") + status);
								}
							}
							// Re-enable the phone number field
							DenaStoreUtils.componentsEnable(true,
									phoneNumEt);
						}

						@Override
						public void onError(DStoreError dError) {
							// Show toast
							ToastUtils.showShortToast(mActivity,
									R.getString("dena_store_cn_common_error_request_error") + "\n"
									+ R.getString("settings_common_error_status_code") + dError.getErrorCode());
							// Closing the timer on a transport error lets the user request a new
							// code right away instead of waiting out the countdown.
							timer.closeTimer();
							DenaStoreUtils.componentsEnable(true,
									phoneNumEt);
						}
					});
		}

	}
	
	/**
	 * Decides direction from the visibility of child 0: VISIBLE means switch to the countdown and
	 * disable the area, GONE means switch back and enable it. Missing children, or a label that is
	 * INVISIBLE, only produce the warning log.
	 */
	private void sendVerifyBtnSwitcher() {
		if (sendCodeLl != null) {
			View sendTv = sendCodeLl.getChildAt(0);
			View resendLl = sendCodeLl.getChildAt(1);
			if (sendTv != null && resendLl != null 
					&& sendTv.getVisibility() == View.VISIBLE) {
				// change from send to resend
				sendTv.setVisibility(View.GONE);
				resendLl.setVisibility(View.VISIBLE);
				// Disabling the whole send area is what stops a second tap from launching another
				// request while the countdown is shown.
				DenaStoreUtils.componentsEnable(false, sendCodeLl);
				
			} else if (sendTv != null && resendLl != null 
					&& sendTv.getVisibility() == View.GONE){
				// change from resend to send
				sendTv.setVisibility(View.VISIBLE);
				resendLl.setVisibility(View.GONE);
				DenaStoreUtils.componentsEnable(true, sendCodeLl);
				
			} else {
				LCMLog.w(TAG, "sendTv or resendLl not found, check it!");
			}
		}
	}
	
	/**
	 * Checks run in this order: mobile empty, code empty, mobile format, code format, name empty,
	 * ID empty. The first failure shows a toast, marks only that field with state 2, resets the
	 * other three to 0 and returns.
	 */
	@Override
	public void doSubmit() {
		
        LCMLog.d(TAG, "doSubmit()");
        
        // Check editTexts value
        if (DenaStoreUtils.isEditTextEmpty(phoneNumEt)) {
        	// Set toast
        	ToastUtils.showShortToast(mActivity,
        			R.getString("dena_store_cn_real_name_error_empty_mobile"));
        	// Set background: phoneNumberLl(empty_insight)
        	//              : verifyCodeEt(normal_normal)
        	//              : nameEt(normal_normal)
        	//              : idNumEt(normal_normal)
        	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
        	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
        	DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
        	DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);
            return;
        }

        if (DenaStoreUtils.isEditTextEmpty(verifyCodeEt)) {
        	// Set toast
        	ToastUtils.showShortToast(mActivity,
        			R.getString("dena_store_cn_real_name_error_empty_verify_code"));
        	// Set background: phoneNumberLl(normal_normal)
        	//              : verifyCodeEt(empty_insight)
        	//              : nameEt(normal_normal)
        	//              : idNumEt(normal_normal)
        	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
        	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 2);
        	DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
        	DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);
            return;
        }
        
        // Emptiness of both mobile and code is checked before either format, so an empty code is
        // reported ahead of a malformed mobile number.
        if (!DenaStoreUtils.isPhoneNumberInCN(phoneNumEt.getText().toString().trim())) {
        	// Set background: phoneNumberLl(empty_insight)
        	//              : verifyCodeEt(normal_normal)
        	//              : nameEt(normal_normal)
        	//              : idNumEt(normal_normal)
			ToastUtils.showShortToast(mActivity,
					R.getString("dena_store_cn_real_name_error_invalid_mobile"));
        	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
        	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
        	DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
        	DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);
			return;
		}

        if (!DenaStoreUtils.isValidVerifyCode(verifyCodeEt.getText().toString().trim())) {
        	// Set background: phoneNumberLl(normal_normal)
        	//              : verifyCodeEt(empty_insight)
        	//              : nameEt(normal_normal)
        	//              : idNumEt(normal_normal)
			ToastUtils.showShortToast(mActivity,
					R.getString("dena_store_cn_real_name_error_invalid_verify_code"));
        	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
        	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 2);
        	DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
        	DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);
			return;
		}
        
        if (DenaStoreUtils.isEditTextEmpty(nameEt)) {
        	// Set toast
        	ToastUtils.showShortToast(mActivity,
        			R.getString("dena_store_cn_real_name_error_empty_name"));
        	// Set background: nameEt(empty_insight)
        	//              : idNumEt(normal_normal)
        	//              : phoneNumberLl(normal_normal)
        	//              : verifyCodeEt(normal_normal)
        	DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 2);
        	DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);
        	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
        	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
            return;
        }

        if (DenaStoreUtils.isEditTextEmpty(idNumEt)) {
        	// Set toast
        	ToastUtils.showShortToast(mActivity,
        			R.getString("dena_store_cn_real_name_error_empty_id_number"));
        	// Set background: nameEt(normal_normal)
        	//              : idNumEt(empty_insight)
        	//              : phoneNumberLl(normal_normal)
        	//              : verifyCodeEt(normal_normal)
        	DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
        	DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 2);
        	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
        	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
            return;
        }
        
        // Pass check
        // Set background: nameEt(normal_normal)
        //              : idNumEt(normal_normal)
        //              : phoneNumberLl(normal_normal)
        //              : verifyCodeEt(normal_normal)
        DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
        DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
        DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
        DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);
        
        // Popup a dialog
        if (confirmDialog == null) {
			confirmDialog = new RealNameConfirmDialog(mContext);
		}
        // Slots 1, 2 and 3 receive the trimmed ID number, name and mobile number respectively.
        confirmDialog.setContent(1, idNumEt.getText().toString().trim());
        confirmDialog.setContent(2, nameEt.getText().toString().trim());
        confirmDialog.setContent(3, phoneNumEt.getText().toString().trim());
        // A null label is passed for both buttons, so the button text must come from the dialog
        // itself; the positive button starts the network submit and leaves the dialog open until a
        // callback dismisses it.
        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, null, new DialogInterface.OnClickListener() {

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
	
	/**
	 * Locks the four fields and the activity's shared submit button, sends the request, and relies
	 * on its callbacks to unlock them; only doSubmit's positive dialog button calls this.
	 */
	private void submitTask() {
		
        // Disable all editTexts, until response message received
        DenaStoreUtils.componentsEnable(false,
        		phoneNumEt,
        		verifyCodeEt,
        		nameEt,
        		idNumEt,
        		RealNameAuthenticationActivity.submitBtn);
        
        // Send verify
        LCMLog.d(TAG, "All checks OK, send request!");
        String phoneNum = phoneNumEt.getText().toString().trim();
		String verifyCode = verifyCodeEt.getText().toString().trim();
		// Name and ID number are passed through MD5.encode2Base64 after trimming, while the mobile
		// number and verification code are sent as typed, trimmed.
		String nameStrBase64 = MD5.encode2Base64(nameEt.getText().toString().trim());
		String idNumBase64 = MD5.encode2Base64(idNumEt.getText().toString().trim());
		RealNameTask.realNameSubmit(
				phoneNum,
				verifyCode,
				idNumBase64,
				nameStrBase64,
				3,
				new RealNameTask.OnRealNameSubmit() {

					@Override
					public void onSuccess(JSONObject response) {
						// Unlocking and dismissing happen before the response is inspected, so
						// they occur for every code and for a null response alike.
						DenaStoreUtils.componentsEnable(true,
								phoneNumEt,
				        		verifyCodeEt,
				        		nameEt,
				        		idNumEt,
				        		RealNameAuthenticationActivity.submitBtn);
						if (confirmDialog != null) {
							confirmDialog.dismiss();
						}
						// A null response ends here with the form unlocked and no toast shown.
						if (response != null) {
							LCMLog.d(TAG, "real name submit success, response:" + response.toString());
							// A missing code field reads as 0, which lands in the default branch
							// and is shown in the toast as an unknown error code.
							int code = response.optInt("code", 0);
							switch (code) {
							case 200:
								// Show toast
								ToastUtils.showShortToast(mActivity,
										R.getString("dena_store_cn_real_name_auth_success"));
								// Set flag and info
								RealNameInfo.getInstanse(mActivity).setHasRealName(true);
								RealNameInfo.getInstanse(mActivity).setRealNameType(response.optInt("type", 0));
								RealNameInfo.getInstanse(mActivity).setStoreUserId(response.optString("userId", ""));
								
								// Check and set activity's result
						        if (mActivity != null) {
						        	Intent i = new Intent();
						        	// The whole JSON response is passed back to the caller under
						        	// the "result" extra together with result code 6001, and
						        	// finish closes the host activity.
						        	i.putExtra("result", response.toString());
						        	mActivity.setResult(6001, i);
						        	mActivity.finish();
						        } else {
						        	LCMLog.d(TAG, "mActivity is null.");
						        }
								break;
							// Codes 401 and 409 mark all four fields as faulty, while 402 to 405
							// each mark a single field; 500 and unknown codes reset all fields to
							// normal.
							case 401:
								// Show toast
								ToastUtils.showShortToast(mActivity,
										R.getString("dena_store_cn_real_name_auth_error_credential_null"));
								// Set background
					        	DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 2);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 2);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 2);
								break;
							case 402:
								// Show toast
								ToastUtils.showShortToast(mActivity,
										R.getString("dena_store_cn_real_name_auth_error_invalid_phone"));
								// Set background
					        	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);
								break;
							case 403:
								// Show toast
								ToastUtils.showShortToast(mActivity,
										R.getString("dena_store_cn_real_name_auth_error_invalid_verify_code"));
								// Set background
					        	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 2);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);
							    break;
							case 404:
								// Show toast
								ToastUtils.showShortToast(mActivity,
										R.getString("dena_store_cn_real_name_auth_error_invalid_id"));
								// Set background
					        	DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 2);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
								break;
							case 405:
								// Show toast
								ToastUtils.showShortToast(mActivity,
										R.getString("dena_store_cn_real_name_auth_error_invalid_name"));
								// Set background
					        	DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 2);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
								break;
							case 409:
								// Show toast
								ToastUtils.showShortToast(mActivity,
										R.getString("dena_store_cn_real_name_auth_error_times_limits"));
								// Set background
					        	DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 2);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 2);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 2);
								break;
							case 500:
								// Show toast
								ToastUtils.showShortToast(mActivity,
										R.getString("dena_store_cn_real_name_auth_error_server_error"));
								// Set background
					        	DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
								break;
							default:
								// Show toast
								ToastUtils.showShortToast(mActivity,
										R.getString("dena_store_cn_real_name_auth_error_unknown_error") + "\n"
										+ R.getString("dena_store_cn_real_name_auth_error_unknown_error_code") + code);
								// Set background
					        	DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
					        	DenaStoreUtils.changeBackgroundRes(mActivity, verifyCodeEt, 0);
								break;
							}
						}
					}

					@Override
					public void onError(DStoreError dError) {
						// Dismiss dialog
						if (confirmDialog != null) {
							confirmDialog.dismiss();
						}
						
						DenaStoreUtils.componentsEnable(true,
				        		phoneNumEt,
				        		verifyCodeEt,
				        		nameEt,
				        		idNumEt,
				        		RealNameAuthenticationActivity.submitBtn);
						// Show toast
						ToastUtils.showShortToast(mActivity,
								R.getString("dena_store_cn_common_error_request_error") + "\n"
								+ R.getString("settings_common_error_status_code") + dError.getErrorCode());
					}
		});
	}


	/**
	 * Returns true only when all four fields hold text; it does no format checking, so a true
	 * result does not mean doSubmit will pass validation.
	 */
	@Override
	public boolean checkNotEmpty() {
		boolean isNotEmpty = false;
		if (!DenaStoreUtils.isEditTextEmpty(nameEt) && !DenaStoreUtils.isEditTextEmpty(idNumEt)
				&& !DenaStoreUtils.isEditTextEmpty(phoneNumEt) && !DenaStoreUtils.isEditTextEmpty(verifyCodeEt)) {
			isNotEmpty = true;
		}
		return isNotEmpty;
	}
	
}
