/*
 * Shows a dialog where the user picks a region code and submits it to the server. The constructor
 * builds absolute endpoint URLs and restores the last confirmed selection from DenaBaseSpUtil;
 * initView then wires the buttons, and initData fills the labels and fetches the region list into
 * mDatas. Picking an entry in ChoseCountryCodeDialog updates the three mCurrent fields and the
 * labels. The done button uploads the code through CountryCodeUtils; only after the server answers
 * successfully are those fields and the hasAlreadyShowedCountryCodeDialog flag saved and the
 * dialog closed.
 */
package com.sydelix.lcm.base.countrycode;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtarel.BaseApplication;
import com.sydelix.lcm.base.utils.DenaBaseSpUtil;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountryCodeDialog extends Dialog {
	private Context mContext;
	/**
	 * Filled asynchronously by initData and handed as the same list to the chooser, so the
	 * chooser's positions and the setCurrent flags refer to these beans.
	 */
	private List<CountryCodeModel.CountryCodeListBean> mDatas = new ArrayList<>();
	private LCMResource mRes;
	private View dialogView;
	private TextView mDoneBtn;
	private ImageView backView;
	private View mChoseView;
	private TextView mCountryTvLocal;
	private TextView mCountryTvEnglish;
	/**
	 * The selection shown in the dialog: loaded from preferences, replaced on each pick, and
	 * written back only after a successful upload.
	 */
	private String mCurrentRegionName;
	private String mCurrentLocalRegionName;
	private String mCurrentCountryCode;

	private String listUrl = "/rest/area/list";
	private String uploadUrl = "/rest/area/record";

	public CountryCodeDialog(Context context) {
		this(context, LCMResource.getInstance(context).getStyle("LCMLoginPickerDialogTheme"));
	}

	public CountryCodeDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		mRes = LCMResource.getInstance(context);
		dialogView = mRes.getLayoutForView("dena_store_country_code_dialog");
		setContentView(dialogView);

		// Turns the relative paths into full URLs; this has to happen before initData, whose
		// request uses listUrl.
		this.listUrl = LCMBaseApi.getInstance().getSdkBaseApi() + listUrl;
		this.uploadUrl = LCMBaseApi.getInstance().getSdkBaseApi() + uploadUrl;
		// 初始化
		mCurrentCountryCode = DenaBaseSpUtil.getInstanse(mContext.getApplicationContext()).getCommonString("CurrentCountryCode");
		mCurrentLocalRegionName = DenaBaseSpUtil.getInstanse(mContext.getApplicationContext()).getCommonString("CurrentLocalRegionName");
		mCurrentRegionName = DenaBaseSpUtil.getInstanse(mContext.getApplicationContext()).getCommonString("CurrentRegionName");
		LCMLog.d("mCurrentCountryCode: " + mCurrentCountryCode);
		LCMLog.d("mCurrentLocalRegionName: " + mCurrentLocalRegionName);
		LCMLog.d("mCurrentRegionName: " + mCurrentRegionName);

		// initView must come first, because initData writes to the views that initView looks up.
		initView(context);
		initData();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// With no saved code, the English label is hidden, the local label shows the prompt, and
		// the done button stays disabled until an entry is picked.
		if (TextUtils.isEmpty(mCurrentCountryCode)) {
			mCountryTvEnglish.setVisibility(View.GONE);
			mCountryTvEnglish.setText(mCurrentRegionName);
			mCountryTvLocal.setText(mRes.getString("dena_store_country_code_chose_code"));
			mDoneBtn.setEnabled(false);
		} else {
			mCountryTvEnglish.setVisibility(View.VISIBLE);
			mCountryTvEnglish.setText(mCurrentRegionName);
			mCountryTvLocal.setText(mCurrentLocalRegionName);
		}

		Map<String, Object> param = new HashMap<>();
		param.put("bundleId", mContext.getPackageName());
		String signatureSHA1 = BaseApplication.getSignatureSHA1();
		// Falls back to reading the signature from the package when BaseApplication returns null
		// or an empty value.
		if (TextUtils.isEmpty(signatureSHA1)) {
			signatureSHA1 = LCMAppInfoUtils.getSignatureSHA1(mContext);
		}
		param.put("signatureSHA1", signatureSHA1);
		HttpHelper.obtain().get(listUrl, param, new IHttpCallBack() {
			@Override
			public void onSuccess(String result) {
				LCMLog.d("地区码： result:" + result);
				CountryCodeModel countryCodeModel = new Gson().fromJson(result, CountryCodeModel.class);
				if (countryCodeModel != null) {
					// The list is replaced only when the response has open equal to 1 and a
					// non-null list; otherwise mDatas keeps its previous contents, which start
					// empty.
					if(countryCodeModel.getOpen() == 1 && countryCodeModel.getCountryCodeList() != null){
						mDatas.clear();
						mDatas.addAll(countryCodeModel.getCountryCodeList());
						// 设置默认
						for (CountryCodeModel.CountryCodeListBean bean : mDatas) {
							// Flags the entry matching the saved code as current before the
							// chooser ever opens.
							if(bean.getRegionCode().equals(mCurrentCountryCode)) {
								bean.setCurrent(true);
							}
						}
					}
				}
			}

			@Override
			public void onFailure(HttpError httpError) {
				// A failed request is only logged; mDatas stays empty, and tapping the chooser
				// then shows the no-data toast.
				LCMLog.d(mRes.getString("dena_store_country_code_get_data_error"));
			}
		});
	}

	private void initView(Context context) {
		mDoneBtn = (TextView) findViewById(mRes.getId("id_dena_store_dialog_country_done"));
		mCountryTvLocal = (TextView) findViewById(mRes.getId("id_dena_store_country_name_local"));
		mCountryTvEnglish = (TextView) findViewById(mRes.getId("id_dena_store_country_name_english"));
		mChoseView = (View) findViewById(mRes.getId("id_dena_store_dialog_country_chose"));
		backView = (ImageView) findViewById(mRes.getId("dena_base_country_code_back"));
		// The back button is only offered once a country code has been chosen before
		boolean hasAlreadyShowedCountryCodeDialog = DenaBaseSpUtil.getInstanse(mContext).getCommonBoolean("hasAlreadyShowedCountryCodeDialog");
		if (hasAlreadyShowedCountryCodeDialog) {
			backView.setVisibility(View.VISIBLE);
			backView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} else {
			backView.setVisibility(View.INVISIBLE);
		}

		mChoseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chooser opens only after the region list has loaded.
				if (mDatas.size() > 0) {
					showChoseDialog();
				} else {
					ToastUtils.toast(mContext, mRes.getString("dena_store_country_code_no_data"));
				}
			}
		});
		// 提交
		mDoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commitCountryCode();
			}
		});
	}

	/**
	 * 提交地区码
	 */
	private void commitCountryCode() {
		// Uploads only when all three selection fields are set, which holds after a pick or when
		// preferences already held a selection; otherwise the prompt toast is shown.
		if (!TextUtils.isEmpty(mCurrentRegionName) && !TextUtils.isEmpty(mCurrentLocalRegionName) && !TextUtils.isEmpty(mCurrentCountryCode)) {
			LCMLog.d("地区码 提交：mCurrentCountryCode = " + mCurrentCountryCode);
			CountryCodeUtils.uploadCountryCode(mContext, mCurrentCountryCode, new CountryCodeUtils.OnUploadResult() {
				@Override
				public void onSuccess(String result) {
					LCMLog.d("上传地区码 result：" + result);
					// 保存地区码
					DenaBaseSpUtil.getInstanse(mContext.getApplicationContext()).setCommonString("CurrentCountryCode", mCurrentCountryCode);
					// 保存地区
					DenaBaseSpUtil.getInstanse(mContext.getApplicationContext()).setCommonString("CurrentLocalRegionName", mCurrentLocalRegionName);
					DenaBaseSpUtil.getInstanse(mContext.getApplicationContext()).setCommonString("CurrentRegionName", mCurrentRegionName);
					// Once this is set, later dialogs show the back button (see initView), so the
					// user can close them without choosing again.
					DenaBaseSpUtil.getInstanse(mContext.getApplicationContext()).setCommonBoolean("hasAlreadyShowedCountryCodeDialog", true);
					dismiss();
				}
				@Override
				public void onFailure(Exception e) {
					// Nothing is saved on failure, and the dialog stays open so the user can
					// submit again.
					ToastUtils.toast(mContext, mRes.getString("dena_store_country_code_upload_data_fail"));
					LCMLog.d("地区码： e: " + e.toString());
				}
			});
		} else {
			ToastUtils.toast(getContext().getApplicationContext(), mRes.getString("dena_store_country_code_chose_code"));
		}
	}

	private void showChoseDialog() {
		final ChoseCountryCodeDialog choseCountryCodeDialog = new ChoseCountryCodeDialog(mContext);
		choseCountryCodeDialog.setCancelable(true);
		choseCountryCodeDialog.setCanceledOnTouchOutside(true);
		choseCountryCodeDialog.setDatas(mDatas);
		choseCountryCodeDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choseCountryCodeDialog.dismiss();
				// 设置默认
				for (CountryCodeModel.CountryCodeListBean bean : mDatas) {
					bean.setCurrent(false);
				}
				// position indexes mDatas directly, which works because the chooser was given this
				// same list.
				mDatas.get(position).setCurrent(true);
				mCurrentCountryCode = mDatas.get(position).getRegionCode();
				mCurrentLocalRegionName = mDatas.get(position).getLocalRegionName();
				mCurrentRegionName = mDatas.get(position).getRegionName();
				// 刷新UI
				mCountryTvLocal.setText(mCurrentLocalRegionName);
				mCountryTvEnglish.setText(mCurrentRegionName);
				mCountryTvEnglish.setVisibility(View.VISIBLE);
				// Enabling the done button here is what lets a first-time user submit, since
				// initData disabled it.
				mDoneBtn.setEnabled(true);
				LCMLog.d("mCurrentCountryCode 2: " + mCurrentCountryCode);
				LCMLog.d("mCurrentLocalRegionName 2: " + mCurrentLocalRegionName);
				LCMLog.d("mCurrentRegionName 2: " + mCurrentRegionName);
			}
		});

		choseCountryCodeDialog.show();
	}

}
