/*
 * A 24dp square popup holding the skip-login button, which LoginPickerBar positions next to its
 * bar. Clicks go to the listener set through setListener. Like the bar, it ignores dismiss, so
 * forceDismiss is the way to close it.
 */
package com.sydelix.lcm.store.dena.auth.login;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.PopupWindow;

import com.sydelix.lcm.base.utils.LCMResource;

public class SkipLoginButton extends PopupWindow {
	
	public interface OnClickListener {
		public void onClick();
	}

	private Activity mActivity;
	private OnClickListener mListener;
	
	private LCMResource mRes;
	
	public SkipLoginButton(Context activity) {
		super(activity);

		mActivity = (Activity) activity;
		mRes = LCMResource.getInstance(activity);

		setView();
		setFocusable(false);
		setOutsideTouchable(false);
		setBackgroundDrawable(null);
	}
	
	public SkipLoginButton setListener(OnClickListener l) {
		mListener = l;
		return this;
	}
	
	@Override
	public void dismiss() {
		
	}
	
	public void forceDismiss() {
		super.dismiss();
	}
	
	/**
	 * x and y are offsets for the given gravity. The button's half width plus 10dp is added to x,
	 * and in landscape y is lowered by half the button's height to center it on that y.
	 */
	public void showView(View parent, int gravity, int x, int y, boolean isLandscape) {
		if (isLandscape) {
			showAtLocation(parent, gravity, x + getWidth() / 2 + dp2px(10), y - getHeight() / 2);
		} else {
			showAtLocation(parent, gravity, x + getWidth() / 2 + dp2px(10), y);
		}
	}

	private void setView() {
		final View contentView = mRes.getLayoutForView("dena_store_auth_login_skip_button");
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks before a listener is set are ignored.
				if (mListener != null) {
					mListener.onClick();
				}
			}
		});
		setContentView(contentView);
		int size = dp2px(24);
		setWidth(size);
		setHeight(size);
	}
	
	private int dp2px(float dp) {
	    return (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mActivity.getResources().getDisplayMetrics()));
	}
	
}
