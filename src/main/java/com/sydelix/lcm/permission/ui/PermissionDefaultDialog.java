/*
 * Shows a permission dialog whose layout, ids, style and sizes are all looked up by name through
 * PermissionResource. The constructor inflates the view, finds the four text views and wires both
 * buttons to onClick, which forwards presses to the inherited listener. Back presses and outside
 * touches cannot dismiss it. onCreate then sizes the content to 80% of screen width and a resource
 * height, keeps the system bars hidden and makes the outer window background transparent. The
 * static factories and recreate fill in the texts through the chained setters.
 */
package com.sydelix.lcm.permission.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sydelix.lcm.permission.utils.PermissionResource;

public class PermissionDefaultDialog extends LCMPermissionInstructionDialog implements View.OnClickListener {

  private TextView mMsgTv;
  private TextView mTitleTv;
  private TextView mCancelBtn;
  private TextView mOkBtn;
  /**
   * Inflated in the constructor so the setters work before show(); onCreate only sizes it and
   * attaches it.
   */
  public View contentView;
  private final Activity mActivity;
  /**
   * Holds the resource lookup for the constructor's activity, so every id and layout in this class
   * is resolved from a string name at runtime.
   */
  private final PermissionResource R;

  public PermissionDefaultDialog(Activity context) {
    // The super call must come before any field is assigned, so the style id is looked up directly
    // here rather than through R.
    super(context, PermissionResource.getInstance(context).getStyle("LCMBaseTransparentDialog"));
    R = PermissionResource.getInstance(context);
    mActivity = context;
    contentView = R.getLayoutForView("lcm_permission_default_dialog");
    // initView must run before initListener, because it assigns the buttons that initListener
    // attaches to.
    initView();
    initListener();
    initData();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
    // For example, a display 1080 pixels wide gives 864.0, which the cast truncates to 864.
    double fw = displayMetrics.widthPixels * 0.8;
    int dWidth = (int) fw;

    // The height comes from a dimension resource in pixels, not from the screen size.
    int dHeight = PermissionResource.getInstance(mActivity).getDimensionPixelSize("lcm_permission_dialog_height");

    ViewGroup.LayoutParams paramsContent = contentView.getLayoutParams();
    // A view inflated without a parent normally has no layout params, so new ones are created;
    // width and height are then set in both cases.
    if (paramsContent == null) {
      paramsContent = new ViewGroup.LayoutParams(dWidth, dHeight);
    }
    paramsContent.width = dWidth;
    paramsContent.height = dHeight;
    contentView.setLayoutParams(paramsContent);
    setContentView(contentView);

    final Window window = getWindow();
    if (window != null) {
      // The flags are applied now, and the listener below applies them again whenever the system
      // UI visibility changes, so hidden bars return to hidden.
      setHideVirtualKey(window);
      window.getDecorView().setOnSystemUiVisibilityChangeListener(
        new View.OnSystemUiVisibilityChangeListener() {
          @Override
          public void onSystemUiVisibilityChange(int visibility) {
            setHideVirtualKey(window);
          }
        });
    }

    ViewGroup.LayoutParams params = null;

    // Walks up from the content view through the dialog window's hierarchy: the parent is
    // stretched to fill and centred, and the great-grandparent's background is made transparent.
    // Each step is null-checked.
    View content1 = (View) contentView.getParent();
    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
    View content2 = null;
    if (null != content1) {
      content1.setLayoutParams(params);
      content2 = (View) content1.getParent();
    }
    if (null != content2) {
      View content3 = (View) content2.getParent();
      if (null != content3) {
        content3.setBackgroundColor(Color.TRANSPARENT);
      }
    }
  }

  /**
   * Below API 19, sticky immersive mode does not exist, so only the fullscreen and hide-navigation
   * flags are set.
   */
  public static void setHideVirtualKey(final Window window) {
    final View decorView = window.getDecorView();
    if (Build.VERSION.SDK_INT < 19) {
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    } else {
      int uiOptions =
        View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      decorView.setSystemUiVisibility(uiOptions);
    }
  }

  private void initView() {
    mMsgTv = (TextView) contentView.findViewById(R.getId("permission_dialog_message"));
    mTitleTv = (TextView) contentView.findViewById(R.getId("permission_dialog_title"));
    mCancelBtn = (TextView) contentView.findViewById(R.getId("permission_dialog_btn_cancel"));
    mOkBtn = (TextView) contentView.findViewById(R.getId("permission_dialog_btn_ok"));
  }

  private void initListener() {
    mCancelBtn.setOnClickListener(this);
    mOkBtn.setOnClickListener(this);
  }

  private void initData() {
    setCancelable(false);
    setCanceledOnTouchOutside(false);
  }

  @Override
  public PermissionDefaultDialog setTitleText(CharSequence title) {
    // A null argument leaves the current text in place, which also keeps layout defaults when
    // recreate or a factory passes null.
    if (mTitleTv != null && title != null) {
      mTitleTv.setText(title);
    }
    return this;
  }

  @Override
  public PermissionDefaultDialog setContentText(CharSequence message) {
    if (mMsgTv != null && message != null) {
      mMsgTv.setText(message);
    }
    return this;
  }

  @Override
  public PermissionDefaultDialog setCancelButtonText(CharSequence btnText) {
    if (mCancelBtn != null && btnText != null) {
      mCancelBtn.setText(btnText);
    }
    return this;
  }

  @Override
  public PermissionDefaultDialog setOkButtonText(CharSequence btnText) {
    if (mOkBtn != null && btnText != null) {
      mOkBtn.setText(btnText);
    }
    return this;
  }

  @Override
  public CharSequence getPermissionInstruction(String permission) {
    // Gives no per-permission text; callers always get null.
    return null;
  }

  @Override
  public CharSequence getTitleText() {
    return mTitleTv == null ? null : mTitleTv.getText();
  }

  @Override
  public CharSequence getContentText() {
    return mMsgTv == null ? null : mMsgTv.getText();
  }

  @Override
  public CharSequence getCancelButtonText() {
    return mCancelBtn == null ? null : mCancelBtn.getText();
  }

  @Override
  public CharSequence getOkButtonText() {
    return mOkBtn == null ? null : mOkBtn.getText();
  }

  @Override
  public PermissionDefaultDialog recreate(Activity newActivity) {
    // Texts are copied through the getters, but the click listener is not, so the caller must set
    // it again on the returned dialog.
    PermissionDefaultDialog newInstruction = new PermissionDefaultDialog(newActivity);
    return newInstruction.setTitleText(this.getTitleText())
      .setContentText(this.getContentText())
      .setOkButtonText(this.getOkButtonText())
      .setCancelButtonText(this.getCancelButtonText());
  }

  public static PermissionDefaultDialog create(final Activity activity, final String title, final String msg, final String okBtnText, final String cancelBtnText) {
    PermissionDefaultDialog dialog = new PermissionDefaultDialog(activity);
    dialog.setTitleText(title)
      .setContentText(msg)
      .setOkButtonText(okBtnText)
      .setCancelButtonText(cancelBtnText);
    return dialog;
  }

  /**
   * Only the title and button strings are set, so the message stays as the layout defines it. A
   * string name missing from resources gives null, which leaves the layout text.
   */
  public static PermissionDefaultDialog createDefault(final Activity activity) {
    PermissionDefaultDialog dialog = new PermissionDefaultDialog(activity);
    dialog .setTitleText(PermissionResource.getInstance(activity).getString("lcm_permission_title_default_text"))
      .setCancelButtonText(PermissionResource.getInstance(activity).getString("lcm_permission_button_default_cancel_text"))
      .setOkButtonText(PermissionResource.getInstance(activity).getString("lcm_permission_button_default_ok_text"));
    return dialog;
  }

  @Override
  public void onClick(View v) {
    // Buttons are told apart by view id, so the layout must give them distinct ids. With no
    // listener a press does nothing, and the dialog never dismisses itself here.
    if (v.getId() == mOkBtn.getId()) {
      if (mOnItemClickListener != null) {
        mOnItemClickListener.onOkClicked(this);
      }
    } else if (v.getId() == mCancelBtn.getId()) {
      if (mOnItemClickListener != null) {
        mOnItemClickListener.onCancelClicked(this);
      }
    }

  }
}
