/*
 * Hosts one real-name verification form, chosen by the realNameType int extra, inside a fixed
 * layout with a close icon and a submit button. The chosen form is kept in the static
 * iRealNameView so the static TextWatcher can enable or disable submitBtn as text changes. The
 * submit button delegates to that form's doSubmit. Closing by the icon or the back key sets result
 * 6002 when RealNameInfo says the step can be skipped, otherwise 6003, and then finishes.
 */
package com.sydelix.lcm.store.dena.auth.realname;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;

/**
 * 实名认证界面
 */
public class RealNameAuthenticationActivity extends Activity {

	private static final String TAG = RealNameAuthenticationActivity.class.getSimpleName();

	private RealNameAuthenticationActivity mActivity;
	private LCMResource R;

	private LinearLayout realNameLl;

	/**
	 * Static so the static TextWatcher can reach the button and the current input view. onDestroy
	 * sets both back to null while they still belong to the instance being destroyed.
	 */
	static Button submitBtn;
	private ImageView closeIv;
	private static IRealNameView iRealNameView;

	/**
	 * -1 means no extra was supplied; it matches no case in initView, so no form is added.
	 */
	private int realNameType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			realNameType = bundle.getInt("realNameType", -1);
		}
		mActivity = this;
		R = LCMResource.getInstance(this);
		setContentView(R.getLayoutForId("dena_store_cn_real_name_authentication"));
		initView();
	}

	private void initView() {
		LCMLog.d(TAG, "initView()");
		closeIv = (ImageView) findViewById(R.getId("dena_store_cn_real_name_back_iv"));
		closeIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 判断是否可以跳过实名认证界面
				if(RealNameInfo.getInstanse(mActivity).getRealNameCanSkip()){
					setResult(6002);
				}else{
					setResult(6003);
				}
				finish();
			}
		});

		submitBtn = (Button) findViewById(R.getId("dena_store_cn_real_name_confirm_btn"));
		submitBtn.setOnClickListener(new ConfirmClickListener());

		realNameLl = (LinearLayout) findViewById(R.getId("real_name_way_2_auth"));
		// Each form is both an IRealNameView and a View subclass, hence the casts for addView. Any
		// value other than 1, 2 or 3 leaves iRealNameView as it was.
		switch (realNameType){
			case 1:
				iRealNameView = new RealNameMobileAuthView(this);
				realNameLl.addView((RealNameMobileAuthView) iRealNameView);
				break;
			case 2:
				iRealNameView = new RealNameIDAuthView(this);
				realNameLl.addView((RealNameIDAuthView) iRealNameView);
				break;
			case 3:
				iRealNameView = new RealNameMobileAndIDAuthView(this);
				realNameLl.addView((RealNameMobileAndIDAuthView) iRealNameView);
				break;
		}
	}

	private class ConfirmClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			iRealNameView.doSubmit();
		}
	}

	@Override
	protected void onDestroy() {
		LCMLog.d(TAG, "onDestroy()");
		super.onDestroy();
		if (submitBtn == findViewById(R.getId("dena_store_cn_real_name_confirm_btn"))) {
			submitBtn = null;
			iRealNameView = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode== KeyEvent.KEYCODE_BACK){
			LCMLog.d(TAG, "onKeyDown Back");
			// 判断是否可以跳过实名认证界面
			if(RealNameInfo.getInstanse(mActivity).getRealNameCanSkip()){
				setResult(6002);
			}else{
				setResult(6003);
			}
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Static so a form can attach it without holding the activity. It reads the static fields, so
	 * it relies on an activity having set them before text changes.
	 */
	public static class TextWatcher implements android.text.TextWatcher{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// 输入不为空时提交按钮可用，否则不可用
			if(iRealNameView.checkNotEmpty()){
				DenaStoreUtils.componentsEnable(true, submitBtn);
			}else{
				DenaStoreUtils.componentsEnable(false, submitBtn);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

}
