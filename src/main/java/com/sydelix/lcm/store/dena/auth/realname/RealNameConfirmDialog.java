/*
 * Displays a confirmation dialog whose rows for ID number, name, phone and a prompt are made
 * visible through setContent, and whose submit and cancel texts are made visible by setButton when
 * a listener is given. The view tree is inflated in the constructor, so setContent and setButton
 * can be called before show. onCreate then attaches it at 80% of the device width, or of the
 * device height in landscape, with wrap-content height. Button clicks forward to the stored
 * listeners with BUTTON_POSITIVE or BUTTON_NEGATIVE; dismissing is left to those listeners.
 */
package com.sydelix.lcm.store.dena.auth.realname;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;

public class RealNameConfirmDialog extends AlertDialog {
	private static final String TAG = RealNameConfirmDialog.class.getSimpleName();
	/**
	 * Computed once in init from the screen at construction time; a later rotation does not change
	 * them.
	 */
	private int DIALOG_HEIGHT;
	private int DIALOG_WIDTH;
	/** 主layout */
	private LinearLayout rootLl;
	private LinearLayout.LayoutParams params;
	/** 身份证号item */
	private LinearLayout idcardLl;
	/** 姓名item */
	private LinearLayout nameLl;
	/** 手机号 item */
	private LinearLayout phoneLl;
	/** 标题 */
	private TextView titleTv;

	/** 身份证号申明 */
	public static final int CONTENT_IDCARD = 1;
	/** 姓名申明 */
	public static final int CONTENT_NAME = 2;
	/** 手机号申明 */
	public static final int CONTENT_PHONE = 3;
	/** 提示申明 */
	public static final int CONTENT_PROMPT = 4;

	private TextView idcardContentTv;
	private TextView nameContentTv;
	private TextView phoneContentTv;
	private TextView submitTv;
	private TextView cancelTv;
	private TextView promptTv;

	/**
	 * Null until setButton supplies one; a click on a button without a listener does nothing.
	 */
	private DialogInterface.OnClickListener positiveClickListener;
	private DialogInterface.OnClickListener negativeClickListener;
	private Context mContext;
	private LCMResource R;

	public RealNameConfirmDialog(Context context) {
		super(context);
		mContext = context;
		if (R == null) {
			R = LCMResource.getInstance(context);
		}
		init();
	}

	public RealNameConfirmDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		if (R == null) {
			R = LCMResource.getInstance(context);
		}
		init();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The width chosen at construction is applied here, when the dialog is first created.
		params = new LinearLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
		setContentView(rootLl, params);
	}

	/**
	 * 设置按钮
	 */
	@Override
	public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
		// Uses the layout's own TextViews instead of AlertDialog's buttons. A null listener leaves
		// the button's visibility and text unchanged, and BUTTON_NEUTRAL or any other id only logs
		// an error.
		switch (whichButton) {
		case AlertDialog.BUTTON_NEGATIVE:
			if (listener != null) {
				setComponentsVisibility(View.VISIBLE, cancelTv);
				// text不为空时设置
				if (!TextUtils.isEmpty(text)) {
					cancelTv.setText(text);
				}
				negativeClickListener = listener;
			}
			break;
		case AlertDialog.BUTTON_POSITIVE:
			if (listener != null) {
				setComponentsVisibility(View.VISIBLE, submitTv);
				// text不为空时设置
				if (!TextUtils.isEmpty(text)) {
					submitTv.setText(text);
				}
				positiveClickListener = listener;
			}
			break;
		default:
			LCMLog.e(TAG, "invalid button id, please check.");
			break;
		}
	}

	/**
	 * 设置对话框的textView内容
	 * @param which  CONTENT_*
	 * @param content  文本
	 */
	public void setContent(int which, String content) {
		// Each case checks its views for null because initView leaves them all null when the
		// layout cannot be inflated; in that case the call only logs.
		switch (which) {
		case CONTENT_IDCARD:
			if (idcardLl != null && idcardContentTv != null) {
				setComponentsVisibility(View.VISIBLE, idcardLl);
				idcardContentTv.setText(content);
			} else {
				LCMLog.e(TAG, "View [idcardContentTv] not initialized.");
			}
			break;
		case CONTENT_NAME:
			if (nameLl != null && nameContentTv != null) {
				setComponentsVisibility(View.VISIBLE, nameLl);
				nameContentTv.setText(content);
			} else {
				LCMLog.e(TAG, "View [nameContentTv] not initialized.");
			}
			break;
		case CONTENT_PHONE:
			if (phoneLl != null && phoneContentTv != null) {
				setComponentsVisibility(View.VISIBLE, phoneLl);
				phoneContentTv.setText(content);
			} else {
				LCMLog.e(TAG, "View [phoneContentTv] not initialized.");
			}
			break;
		case CONTENT_PROMPT:
			// The prompt text sits inside the ID-number row, so CONTENT_PROMPT makes idcardLl
			// visible rather than a row of its own.
			if (idcardLl != null && promptTv != null) {
				setComponentsVisibility(View.VISIBLE, idcardLl);
				promptTv.setText(content);
			} else {
				LCMLog.e(TAG, "View [promptTv] not initialized.");
			}
			break;
		default:
			LCMLog.e(TAG, "Unknown View. which= " + which);
			break;
		}
	}

	/**
	 * init
	 */
	private void init() {
		int deviceWidth = DenaStoreUtils.getDeviceWidth(mContext);
		int deviceOrientation = DenaStoreUtils.getDeviceOrientation(mContext);
		// In landscape, the device height replaces the width as the base for the dialog width.
		if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
			deviceWidth = DenaStoreUtils.getDeviceHeight(mContext);
		}
		// The cast truncates: a base of 1080 gives 864.0, so 864, and a base of 1001 gives 800.8,
		// so 800.
		DIALOG_WIDTH = (int) (deviceWidth * 0.80);
		// WRAP_CONTENT lets the height follow whichever rows have been made visible.
		DIALOG_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;
		//屏幕外点击不会取消窗口
		setCanceledOnTouchOutside(false);
		initView();
	}

	/**
	 * init View
	 */
	private void initView() {
		rootLl = (LinearLayout) R.getLayoutForView("dena_store_cn_realname_confirm_dialog");
		if (rootLl != null) {
			idcardLl = (LinearLayout) rootLl.findViewById(R.getId("id_dena_store_cn_realname_confirm_dialog_idcard_Ll"));
			nameLl = (LinearLayout) rootLl.findViewById(R.getId("id_dena_store_cn_realname_confirm_dialog_name_Ll"));
			phoneLl = (LinearLayout) rootLl.findViewById(R.getId("id_dena_store_cn_realname_confirm_dialog_phone_Ll"));
			titleTv = (TextView) rootLl.findViewById(R.getId("id_dena_store_cn_realname_confirm_dialog_title_tv"));
			idcardContentTv = (TextView) rootLl.findViewById(R.getId("id_dena_store_cn_realname_confirm_dialog_idcard_content_tv"));
			nameContentTv = (TextView) rootLl.findViewById(R.getId("id_dena_store_cn_realname_confirm_dialog_name_content_tv"));
			phoneContentTv = (TextView) rootLl.findViewById(R.getId("id_dena_store_cn_realname_confirm_dialog_phone_content_tv"));
			submitTv = (TextView) rootLl.findViewById(R.getId("id_dena_store_cn_real_name_confirm_dialog_submit_tv"));
			cancelTv = (TextView) rootLl.findViewById(R.getId("id_dena_store_cn_real_name_confirm_dialog_cancel_tv"));
			promptTv = (TextView) rootLl.findViewById(R.getId("id_dena_store_cn_realname_confirm_dialog_idcard_Ll_prompt_tv"));
			// The listener receives this dialog and BUTTON_POSITIVE, as
			// DialogInterface.OnClickListener expects, but the dialog stays open unless the
			// listener dismisses it.
			submitTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (positiveClickListener != null) {
						positiveClickListener.onClick(RealNameConfirmDialog.this, AlertDialog.BUTTON_POSITIVE);
					}
				}
			});
			cancelTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (negativeClickListener != null) {
						negativeClickListener.onClick(RealNameConfirmDialog.this, AlertDialog.BUTTON_NEGATIVE);
					}
				}
			});
		} else {
			LCMLog.e(TAG, "Can not get layout [dena_store_cn_realname_confirm_dialog.xml]");
		}
	}

	/**
	 * A null varargs array is skipped; otherwise every view passed gets the same visibility.
	 */
	private void setComponentsVisibility(int visibility, View... views) {
		if (views != null) {
			for (View v : views) {
				v.setVisibility(visibility);
			}
		}
	}

}
