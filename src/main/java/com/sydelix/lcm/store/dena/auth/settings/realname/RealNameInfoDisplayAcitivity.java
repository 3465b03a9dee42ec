/*
 * Shows a user's stored real-name details by choosing one of three display views from the
 * realNameType extra and adding it to a container in the layout. The credential bean from the
 * extras goes unchanged to the chosen view, which does its own decoding and masking. Any type
 * other than 1, 2 or 3 closes the screen right after the layout is shown.
 */
package com.sydelix.lcm.store.dena.auth.settings.realname;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.store.dena.auth.user.AccountInfo;

public class RealNameInfoDisplayAcitivity extends Activity {

	private static final String TAG = RealNameInfoDisplayAcitivity.class.getSimpleName();

	private RealNameInfoDisplayAcitivity mActivity;

	private LCMResource R;

	private ImageView backIv;

	private LinearLayout realNameLl;

	private AccountInfo.RealNameCredentialBean realNameCredential;

	private int realNameType;

	boolean hasRealName = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			// With no extras at all, realNameType stays 0, and a missing key gives -1; both cases
			// fall to the default branch and finish.
			realNameType = extras.getInt("realNameType", -1);
			hasRealName = extras.getBoolean("hasRealName");
			// This may be null; each display view checks for null and then shows empty text.
			realNameCredential = (AccountInfo.RealNameCredentialBean) extras.getSerializable("realNameCredential");
		}

		mActivity = this;
		R = LCMResource.getInstance(this);
		this.setContentView(R.getLayoutForId("dena_store_cn_real_name_info_display"));
		initView();
	}

	private void initView() {
		LCMLog.d(TAG, "initView()");
		backIv = (ImageView) findViewById(R.getId("dena_store_cn_real_name_back_iv"));
		backIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back icon finishes without setting a result code, unlike the system back key
				// below, which sets -9.
				finish();
			}
		});
		realNameLl = (LinearLayout) findViewById(R.getId("real_name_way_2_display"));
		switch (realNameType) {
			case 1: // 手机号
				RealNameInfoMobileView realNameInfoMobileView = new RealNameInfoMobileView(this, realNameCredential);
				realNameLl.addView(realNameInfoMobileView);
				break;
			case 2: // 身份证
				RealNameInfoIDView realNameInfoIDView = new RealNameInfoIDView(this, realNameCredential);
				realNameLl.addView(realNameInfoIDView);
				break;
			case 3: // 手机号和身份证号
				RealNameInfoMobileAndIDView realNameInfoMobileAndIDView = new RealNameInfoMobileAndIDView(this, realNameCredential);
				realNameLl.addView(realNameInfoMobileAndIDView);
				break;
			default:
				finish();
				break;
		}

	}

	@Override
	public void onBackPressed() {
		RealNameInfoDisplayAcitivity.this.setResult(-9);
		finish();
	}
}
