/*
 * Collects a new password twice, checks it locally, sends it to the server through SettingsTask,
 * and reports the outcome to the calling activity. onCreate sets the layout and initView looks up
 * views by name through LCMResource. From then on the listeners drive the flow. The text watchers
 * enable the confirm button only when both fields are filled, and the focus listener and each
 * error path set the field backgrounds. The confirm listener runs its checks in order before
 * making the request. While the request is pending all inputs are disabled; the callback
 * re-enables them, parses the JSON reply into SettingResultBean, and maps its code to a toast, a
 * highlighted field, or a finished activity carrying the new level.
 */
package com.sydelix.lcm.store.dena.auth.settings.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.store.utils.StoreConst;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.store.dena.auth.DenaAuthProvider;
import com.sydelix.lcm.store.dena.auth.settings.SettingCallBack;
import com.sydelix.lcm.store.dena.auth.settings.SettingResultBean;
import com.sydelix.lcm.store.dena.auth.settings.SettingsTask;
import com.sydelix.lcm.store.dena.auth.user.AccountActivity;
import com.google.gson.Gson;

public class SetPasswordActivity extends Activity {

	private static final String TAG = SetPasswordActivity.class.getSimpleName();

	/**
	 * Points at this activity and is used as the Context inside listeners and the server callback,
	 * where a bare this would refer to the inner object.
	 */
	private SetPasswordActivity mActivity;

	/**
	 * Named R so lookups read like the generated resource class, but every layout, id and string
	 * here is resolved from its name string at runtime.
	 */
	private LCMResource R;

	private EditText inputEt;
	private EditText confirmEt;
	private Button confirmBtn;
	private ImageView backIv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		R = LCMResource.getInstance(this);
		// The layout must be set before initView, because findViewById searches the content set
		// here.
		this.setContentView(R.getLayoutForId("dena_store_tw_settings_set_password"));
		initView();
	}

	private void initView() {
		inputEt = (EditText) findViewById(R.getId("id_settings_set_pwd_input_et"));
		confirmEt = (EditText) findViewById(R.getId("id_settings_set_pwd_confirm_et"));
		confirmBtn = (Button) findViewById(R.getId("id_settings_set_pwd_confirm_btn"));
		backIv = (ImageView) findViewById(R.getId("id_settings_set_pwd_back_iv"));

		// Set focus changed listener and text changed listener
		inputEt.addTextChangedListener(new TextWatcher());
		inputEt.setOnFocusChangeListener(new OnFocusChangeListener());

		// Both fields get a separate watcher with the same logic, so typing in either one
		// re-evaluates the button from the contents of both.
		confirmEt.addTextChangedListener(new TextWatcher());
		confirmEt.setOnFocusChangeListener(new OnFocusChangeListener());

		confirmBtn.setOnClickListener(new ConfirmClickListener());
		backIv.setOnClickListener(new BackClickListener());
	}

	/**
	 * Called around the network request: disabling both fields and the button blocks edits and a
	 * second submit while a request is in flight.
	 */
	private void componentsEnable(boolean isEnabled) {
		inputEt.setEnabled(isEnabled);
		confirmEt.setEnabled(isEnabled);
		confirmBtn.setEnabled(isEnabled);
	}

	@Override
	public void onBackPressed() {
		// -9 is the result code this screen reports when the user leaves without setting a
		// password; the back icon also routes here.
		SetPasswordActivity.this.setResult(-9);
		finish();
	};

	private class BackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	private class ConfirmClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// When click confirm button, check if the inputted passwords are valid.
			if (DenaStoreUtils.isEditTextEmpty(inputEt)) {
				ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_empty_pwd"));
				DenaStoreUtils.changeBackgroundRes(mActivity, inputEt, 2);
				DenaStoreUtils.changeBackgroundRes(mActivity, confirmEt, 0);
				return;
			} else if (DenaStoreUtils.isEditTextEmpty(confirmEt)) {
				ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_empty_pwd"));
				DenaStoreUtils.changeBackgroundRes(mActivity, inputEt, 0);
				DenaStoreUtils.changeBackgroundRes(mActivity, confirmEt, 2);
				return;
			} else if (!inputEt.getText().toString().trim().equals(confirmEt.getText().toString().trim())) {
				ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_not_equal"));
				DenaStoreUtils.changeBackgroundRes(mActivity, inputEt, 0);
				DenaStoreUtils.changeBackgroundRes(mActivity, confirmEt, 2);
				return;
			} else if (!DenaStoreUtils.isPwdValid(DenaAuthProvider.isMigration, inputEt.getText().toString().trim())) {
				ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_invalid_pwd"));
				DenaStoreUtils.changeBackgroundRes(mActivity, inputEt, 2);
				DenaStoreUtils.changeBackgroundRes(mActivity, confirmEt, 0);
				return;
			}

			// All checks are ok, send request to server
			DenaStoreUtils.changeBackgroundRes(mActivity, inputEt, 0);
			// Any earlier error highlight is cleared on both fields now that the local checks have
			// passed.
			DenaStoreUtils.changeBackgroundRes(mActivity, confirmEt, 0);
			// The inputs stay disabled until onSuccess or onError re-enables them.
			componentsEnable(false);
			LCMLog.d(TAG, "All checks OK, send request!");

			SettingsTask.getInstance(mActivity).setPassword(
					0,
					null,
					inputEt.getText().toString().trim(), new SettingCallBack() {

						@Override
						public void onSuccess(String result) {

							LCMLog.d("result: " + result);
							// Inputs are re-enabled before parsing, so the form stays usable even
							// when the reply gives a null bean and the method returns early.
							componentsEnable(true);
							SettingResultBean bean = new Gson().fromJson(result, SettingResultBean.class);

							if (bean == null) {
								LCMLog.e("SettingResultBean is null reference ");
								return;
							}

							int code = bean.getCode();
							String message = bean.getMessage();

							LCMLog.d("code: " + code + " ::: message: " + message);
							switch (code) {
							// The intent names AccountActivity but is only passed to setResult, so
							// the caller receives it as result data with
							// StoreConst.CODE_ACCOUNT_INFO; level and levelType are added only
							// when the reply carries userInfo.
							case 200:
								ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_msg_success"));

								// Return the updated level info to the caller
								Intent intent = new Intent(mActivity, AccountActivity.class);
								SettingResultBean.UserInfoBean userInfo = bean.getUserInfo();
								if (userInfo != null) {
									int level = userInfo.getLevel();
									int levelType = userInfo.getLevelType();

									intent.putExtra(StoreConst.key_level, level);
									intent.putExtra(StoreConst.key_level_type, levelType);
								}
								SetPasswordActivity.this.setResult(StoreConst.CODE_ACCOUNT_INFO, intent);
								finish();
								break;

							// Server rejections keep the screen open and mark the field tied to
							// the code, so the user can correct it and resubmit.
							case 401:
								ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_duplicate_pwd"));
								DenaStoreUtils.changeBackgroundRes(mActivity, confirmEt, 2);
								break;

							case 402:
								ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_invalid_pwd"));
								DenaStoreUtils.changeBackgroundRes(mActivity, inputEt, 2);
								break;

							case 403:
								ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_wrong_old_pwd"));
								DenaStoreUtils.changeBackgroundRes(mActivity, inputEt, 2);
								break;

							case 409:
								ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_already_set"));
								DenaStoreUtils.changeBackgroundRes(mActivity, inputEt, 2);
								DenaStoreUtils.changeBackgroundRes(mActivity, confirmEt, 0);
								break;

							case 500:
								ToastUtils.showShortToast(mActivity, R.getString("dena_store_base_mobile_err_msg_server_error_500"));
								break;

							default:
								// Unlisted codes show a generic message with the numeric code
								// appended. A 404 reply, for example, ends the toast with the
								// status-code label followed by 404.
								ToastUtils.showShortToast(mActivity, R.getString("dena_store_base_mobile_err_msg_unknow_error") + "\n" + R.getString("settings_common_error_status_code") + code);
								break;
							}
						}

						@Override
						public void onError(DStoreError dError) {
							// Every DStoreError gets the same no-network message, whatever its
							// cause.
							componentsEnable(true);
							ToastUtils.showShortToast(mActivity, R.getString("dena_store_base_common_error_without_net"));
						}
					});

		}
	}

	/**
	 * This name shadows android.text.TextWatcher inside the activity, so the new TextWatcher()
	 * calls in initView create this class.
	 */
	private class TextWatcher implements android.text.TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The button is enabled only when both fields are non-empty; the input field goes
			// through isEditTextEmpty, while the confirm field is checked with TextUtils on its
			// trimmed text.
			if (!DenaStoreUtils.isEditTextEmpty(inputEt) && !TextUtils.isEmpty(confirmEt.getText().toString().trim())) {
				confirmBtn.setEnabled(true);
			} else {
				confirmBtn.setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	private class OnFocusChangeListener implements android.view.View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// A focused field gets background state 1, and losing focus resets it to 0, which also
			// clears an error state 2 left by the confirm checks.
			if (hasFocus) {
				DenaStoreUtils.changeBackgroundRes(mActivity, v, 1);
			} else {
				DenaStoreUtils.changeBackgroundRes(mActivity, v, 0);
			}
		}

	}
}
