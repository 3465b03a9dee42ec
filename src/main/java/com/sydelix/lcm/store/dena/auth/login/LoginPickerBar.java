/*
 * Shows the login-method picker as a non-focusable popup at the bottom center of the activity's
 * window, optionally with a skip-button popup beside it. The layout depends on orientation:
 * landscape uses a paged row with arrow buttons, and portrait uses a vertical list. Both may carry
 * an agreement row, and while its box is unchecked, choosing a login method only shows a toast. A
 * chosen method is reported through OnLoginItemClickListener. The skip button reports a
 * STORE_AUTH_CANCEL error to the credential callback and closes both popups. Because dismiss does
 * nothing, forceDismiss is the way to close it, and showView rebuilds the content each time.
 */
package com.sydelix.lcm.store.dena.auth.login;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.sydelix.lcm.base.callback.OnGetCredential;
import com.sydelix.lcm.base.store.utils.DStoreError;
import android.support.v4.view.ViewPager;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.store.dena.auth.login.adapter.LoginPagerAdapter;
import com.sydelix.lcm.store.dena.auth.login.adapter.LoginPickerAdapter;
import com.sydelix.lcm.store.dena.auth.login.bean.LoginTypeBean;

import java.util.List;

public class LoginPickerBar extends PopupWindow {
	
	public interface OnLoginItemClickListener {
		public void onClick(LoginPickerBar lpb, View v, String loginType);
	}

	private static final int MAX_ITEM_NUM = 3;
	private static final int ITEM_HEIGHT = 44;	// height = 24 + 10 * (n-1) + 44 * n
	private static final int ITEM_WIDTH = 162;  // width = 24 + 9 * (n-1) + 162 * n
	private static final int DIVIDER_HEIGHT = 10;
	private static final int DIVIDER_WIDTH = 9;
	private static final int HORIZONTAL_MARGIN = 12;
	private static final int VERTICAL_MARGIN = 12;
	
	private Activity mActivity;
	private OnLoginItemClickListener mListener;

	private List<LoginTypeBean> mData;
	private LCMResource mRes;
	private boolean mLandscape;
	
	private SkipLoginButton mSkipButton;

	private AgreementController mAgreementController;

	/**
	 * activity must be an Activity, because it is cast and its window, resources and orientation
	 * are used later. The skip button is created only when the app metadata "canSkipLogin" is
	 * true.
	 */
	public LoginPickerBar(Context activity, final List<LoginTypeBean> data, final OnGetCredential onGetCredential) {
		super(activity);
		mActivity = (Activity) activity;
		mRes = LCMResource.getInstance(activity);
		mData = data;
		setOrientation(activity.getResources().getConfiguration());
		setView();
		setFocusable(false);
		setOutsideTouchable(false);
		setBackgroundDrawable(null);
		setAnimationStyle(mRes.getStyle("LCMLoginPickerBarAnimation"));
		
		boolean skipLogin = LCMAppInfoUtils.getMetaDataBoolean(activity, "canSkipLogin", false);
		if (skipLogin) {
			mSkipButton = new SkipLoginButton(activity)
				.setListener(new SkipLoginButton.OnClickListener() {
					@Override
					public void onClick() {
						if (onGetCredential != null) {
							onGetCredential.onError(DStoreError.DErrorType.STORE_AUTH_CANCEL.getErrorCode(), "User has skipped login");
						}
						forceDismiss();
					}
			});
		} else {
			mSkipButton = null;
		}
	}
	
	/**
	 * Re-reads the orientation and rebuilds the content before showing. Each show therefore
	 * reflects the current configuration and creates a fresh agreement row that starts unchecked.
	 */
	public void showView() {
		setOrientation(mActivity.getResources().getConfiguration());
		setView();
		View parent = mActivity.getWindow().getDecorView();
		int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		int xoff = 0;
		int yoff = mLandscape ? dp2px(33) : dp2px(41);
		showAtLocation(parent, gravity, xoff, yoff);
		
		if (mSkipButton != null) {
			// x points at the bar's right edge, half its width right of center, and
			// SkipLoginButton adds its own half width plus 10dp, leaving a 10dp gap. In landscape,
			// y moves to the bar's vertical middle so the button is centered against it. In
			// portrait, the two bottoms line up.
			mSkipButton.showView(parent, gravity, xoff + getWidth() / 2, mLandscape ? (yoff + getHeight() / 2) : yoff, mLandscape);
		}
	}

	/**
	 * Dismiss requests, including PopupWindow's own, are ignored; forceDismiss performs the real
	 * close.
	 */
	@Override
	public void dismiss() {}
	
	/**
	 * Closes the skip button first, then the bar itself through the real PopupWindow dismiss.
	 */
	public void forceDismiss() {
		if (mSkipButton != null) {
			mSkipButton.forceDismiss();
		}
		super.dismiss();
	}

	public LoginPickerBar setListener(OnLoginItemClickListener l) {
		mListener = l;
		return this;
	}

	private void setView() {
		LCMLog.d("isLandscape: " + mLandscape);
		if (mLandscape) {
			final View contentView = mRes.getLayoutForView("dena_store_auth_login_picker");

			if (AgreementController.canShow(mActivity)) {
                LinearLayout agreementView = (LinearLayout)contentView.findViewById(mRes.getId("login_picker_agreement_landscape"));
                mAgreementController = new AgreementController(mActivity, agreementView);
            }

            final ViewPager pager = (ViewPager) contentView.findViewById(mRes.getId("login_picker_pager"));

			final View leftBtn = contentView.findViewById(mRes.getId("login_picker_left_arrow"));
			final View rightBtn = contentView.findViewById(mRes.getId("login_picker_right_arrow"));
			final LoginPagerAdapter adapter = new LoginPagerAdapter(mActivity, mData);
			adapter.setOnPagerItemClickListener(new LoginPagerAdapter.OnPagerItemClickListener() {
				@Override
				public void onClick(ViewGroup parent, View v, LoginTypeBean login) {
					if (mListener != null) {
						// "more" only pages forward and skips the agreement check. Other methods
						// reach the listener only when there is no agreement row or its box is
						// checked. Nothing happens at all while no listener is set.
						if ("more".equals(login.getLoginMethod())) {
							pager.setCurrentItem(pager.getCurrentItem() + 1, true);
						} else {
					        if (mAgreementController != null && !mAgreementController.agreementsChecked()) {
                                ToastUtils.showShortToast(mActivity, mRes.getString("dena_store_login_confirm_agreement_warning"));
                            } else {
                                mListener.onClick(LoginPickerBar.this, v, login.getLoginMethod());
                            }
						}
					}
				}
			});
			pager.setAdapter(adapter);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int curItem = pager.getCurrentItem();
					if (curItem > 0) {
						pager.setCurrentItem(curItem - 1, true);
					}
				}
			});
			rightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int curItem = pager.getCurrentItem();
					// Stops at the last page, just as the left arrow stops at page 0.
					if (curItem + 1 < adapter.getCount()) {
						pager.setCurrentItem(curItem + 1, true);
					}
				}
			});
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int arg0) {
					leftBtn.setVisibility((arg0 == 0) ? View.INVISIBLE : View.VISIBLE);
					// The right arrow is hidden on the last page.
					rightBtn.setVisibility((arg0 == adapter.getCount() - 1) ? View.INVISIBLE : View.VISIBLE);
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {}
			});
			
			setContentView(contentView);
			// Width follows the item count, capped at three items, and height is a fixed 74dp.
			setWidth(dp2px(getBarWidth(mData.size())));
			setHeight(dp2px(74));
		} else {
			// Portrait
			final View contentView = mRes.getLayoutForView("dena_store_auth_login_picker_p");

			if (AgreementController.canShow(mActivity)) {
			    LinearLayout agreementView = (LinearLayout)contentView.findViewById(mRes.getId("login_picker_agreement_portrait"));
                mAgreementController = new AgreementController(mActivity, agreementView);
            }

			ListView list = (ListView) contentView.findViewById(mRes.getId("login_picker_list_view"));
			list.setAdapter(new LoginPickerAdapter(mActivity, mData));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mAgreementController != null && !mAgreementController.agreementsChecked()) {
						ToastUtils.showShortToast(mActivity, mRes.getString("dena_store_login_confirm_agreement_warning"));
					} else {
						// Unlike landscape, this has no "more" handling: the method of every row,
						// looked up by position, goes to the listener.
						mListener.onClick(LoginPickerBar.this, view, mData.get(position).getLoginMethod());
					}
				}
			});
			setContentView(contentView);
			setWidth(dp2px(274));
			setHeight(dp2px(getListViewHeight(mData.size())));			
		}
	}
	
	/**
	 * Returns dp. For 2 items: 12*2 + 2*162 + 1*9 = 357. For 5 items the count is capped at 3,
	 * giving 24 + 486 + 18 = 528, and the remaining items are reached by paging. Zero items give
	 * zero width.
	 */
	private int getBarWidth(int size) {
		if (size == 0) { 
			return 0;
		} else {
			if (size <= MAX_ITEM_NUM) {
				return HORIZONTAL_MARGIN * 2 + size * ITEM_WIDTH + (size - 1) * DIVIDER_WIDTH;
			} else {
				return HORIZONTAL_MARGIN * 2 + MAX_ITEM_NUM * ITEM_WIDTH + (MAX_ITEM_NUM - 1) * DIVIDER_WIDTH;
			}
		}
	}
	
	/**
	 * Returns dp. For 2 items: 12*2 + 2*44 + 1*10 = 122. Above three items the height is fixed at
	 * 203, and the ListView scrolls within it.
	 */
	private int getListViewHeight(int size) {
		if (size == 0) {
			return 0;
		} else {
			if (size <= MAX_ITEM_NUM) {
				return VERTICAL_MARGIN * 2 + size * ITEM_HEIGHT + (size - 1) * DIVIDER_HEIGHT;
			} else {
				return 203;
			}
		}
	}
	
	/**
	 * Only a visible bar is rebuilt, and closing then reshowing lets showView pick up the new
	 * orientation. A hidden bar picks it up on its next showView.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (isShowing()) {
			forceDismiss();
			showView();
		}
	}
	
	private void setOrientation(Configuration newConfig) {
		mLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * Rounds up, so 24dp at density 1.33 gives ceil(31.92) = 32px rather than 31.
	 */
	private int dp2px(float dp) {
	    return (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mActivity.getResources().getDisplayMetrics()));
	}
}
