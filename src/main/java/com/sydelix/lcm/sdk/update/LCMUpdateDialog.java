/*
 * Shows an app-update prompt as an AlertDialog built from a layout looked up by name through
 * LCMResource. It keeps handles to the title, message, buttons, progress bar and progress texts,
 * and hands them to callers so they can report download and install progress. getInstance keeps
 * one shared instance per Activity in static fields, and showDialog fills the title, message and
 * both buttons before showing it. The width and height are static, so the most recent constructor
 * call sets them for every instance. The static onConfigurationChanged reapplies that size to the
 * shared instance only while it is showing.
 */
package com.sydelix.lcm.sdk.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.DeviceUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;

public class LCMUpdateDialog extends AlertDialog {

    private static final String TAG = LCMUpdateDialog.class.getSimpleName();

    private static final boolean CANCELED_ON_TOUCH_OUTSIDE = false;

    /**
     * Shared by all instances and overwritten by each constructor. For example, a base screen size
     * of 1080 gives (int)(1080 * 0.8) = 864.
     */
    private static int DIALOG_WIDTH; // 公共属性和变量
    private static int DIALOG_HEIGHT; // 公共属性和变量

    private Button installBtn;

    private DialogInterface.OnClickListener positiveClickListener, negativeClickListener;
    /**
     * Static and set by every constructor; getInstance compares it with the caller's Activity to
     * decide whether to reuse mInstance.
     */
    private static Activity mActivity; // 公共属性和变量
    /**
     * Assigned only by getInstance, so a dialog built directly with new is never reached by
     * onConfigurationChanged.
     */
    private static LCMUpdateDialog mInstance; // 公共属性和变量
    private static LinearLayout.LayoutParams params; // 全局布局属性
    private View dialogView;
    private TextView titleTv;
    private TextView messageTv;
    private Button buttonNegative, buttonPositive;
    private ProgressBar pb;
    private TextView percentTv;
    private TextView sizeTv;
    private RelativeLayout buttonParent;
    private RelativeLayout pbParent;
    private RelativeLayout installParent;
    /**
     * Must be read before initView runs, because initView uses it to decide the message line cap.
     */
    private int orientation; // 屏幕方向
    /**
     * Resolves layouts, ids and colors by their string names at runtime.
     */
    private LCMResource R;

    public LCMUpdateDialog(Activity activity) {
        super(activity);
        this.R = LCMResource.getInstance(activity);
        this.mActivity = activity;
        int sreenWidth = DeviceUtils.getScreenWidth(mActivity);
        // In landscape the screen height becomes the base instead of the width, and the dialog
        // width is 0.8 of that base.
        if (DeviceUtils.isLandscape(activity)) {
            sreenWidth = DeviceUtils.getScreenHeight(activity);
        }
        DIALOG_WIDTH = (int) (sreenWidth * 0.8);
        DIALOG_HEIGHT = LinearLayout.LayoutParams.WRAP_CONTENT;
        setCanceledOnTouchOutside(CANCELED_ON_TOUCH_OUTSIDE);
        this.orientation = activity.getResources().getConfiguration().orientation;
        initView();
    }

    // 动态设置大小的构造函数
    public LCMUpdateDialog(Activity activity, int dialogWidth, int dialogHeight) {
        // Runs the default constructor first, which computes the size and builds the views; the
        // values passed here then replace the static size for all instances.
        this(activity);
        this.DIALOG_WIDTH = dialogWidth;
        this.DIALOG_HEIGHT = dialogHeight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the static size when the dialog is first created, so a size set by a later
        // constructor takes effect here.
        params = new LinearLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
        setContentView(dialogView, params);

        /////////////////////// 将弹框显示在屏幕中心 ///////////////////////
        View v1 = (View) dialogView.getParent();
        // The content view's parent gets wrap-content params centred by gravity, so the sized view
        // sits in the middle of the window. A missing ancestor at any step just skips that step.
        FrameLayout.LayoutParams wrapParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        wrapParam.gravity = Gravity.CENTER;
        View v2 = null;
        if (v1 != null) {
            v1.setLayoutParams(wrapParam);
            v2 = (View) v1.getParent();
        }
        if (v2 != null) {
            View v3 = (View) v2.getParent();
            if (v3 != null) {
                // Clears the background of the ancestor two levels above the content parent, so
                // only dialogView's own drawing shows.
                v3.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    // 底层configchange事件
    public static void onConfigurationChanged(Configuration newConfig) {
        LCMLog.d(TAG, "onConfigurationChanged()");
        LCMLog.i(TAG, "orientation:" + newConfig.orientation);
        // Does nothing for a dialog that is hidden or was not created through getInstance.
        if (mInstance != null && mInstance.isShowing()) {
            mInstance.doConfig();
        }
    }

    // 因为configchange事件，config内部状态
    public void doConfig() {
        // Reattaches the same view with the stored static size; the size is not recomputed from
        // the new screen dimensions.
        params = new LinearLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
        setContentView(dialogView, params);
    }

    private void initView() {
        // Every id below is looked up by name, so the lcm_update_dialog layout has to contain each
        // of them.
        dialogView = R.getLayoutForView("lcm_update_dialog");
        titleTv = (TextView) dialogView.findViewById(R.getId("update_dialog_title"));
        messageTv = (TextView) dialogView.findViewById(R.getId("update_dialog_msg"));
        // Lets long release notes scroll inside the TextView instead of stretching the dialog.
        messageTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        ////////// 根据屏幕方向，适配版本描述格式 ////////////////////
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the message is capped at 13 lines and the rest scrolls; landscape has no
            // cap.
            messageTv.setMaxLines(13);
        }
        buttonPositive = (Button) dialogView.findViewById(R.getId("update_button_positive"));
        buttonNegative = (Button) dialogView.findViewById(R.getId("update_button_negative"));
        installBtn = (Button) dialogView.findViewById(R.getId("update_button_install"));

        buttonParent = (RelativeLayout) dialogView.findViewById(R.getId("update_button_parent"));
        installParent = (RelativeLayout) dialogView.findViewById(R.getId("update_install_parent"));
        pbParent = (RelativeLayout) dialogView.findViewById(R.getId("update_pb_parent"));

        pb = (ProgressBar) dialogView.findViewById(R.getId("update_dialog_pb"));
        percentTv = (TextView) dialogView.findViewById(R.getId("update_dialog_percent"));
        sizeTv = (TextView) dialogView.findViewById(R.getId("update_dialog_size"));

        // Must come after the buttons are found, since it attaches listeners to them.
        setClickListener();
    }

    private void setClickListener() {
        // Each button gets its own touch listener, which only changes text color.
        buttonPositive.setOnTouchListener(new OnTouchListener(R, mActivity.getResources()));
        buttonNegative.setOnTouchListener(new OnTouchListener(R, mActivity.getResources()));
        installBtn.setOnTouchListener(new OnTouchListener(R, mActivity.getResources()));

        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A button with no registered listener does nothing when tapped, and the dialog is
                // not dismissed here.
                if (LCMUpdateDialog.this.positiveClickListener != null) {
                    LCMUpdateDialog.this.positiveClickListener.onClick(LCMUpdateDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (LCMUpdateDialog.this.negativeClickListener != null) {
                    LCMUpdateDialog.this.negativeClickListener.onClick(LCMUpdateDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null or empty title keeps whatever title is already shown, such as the layout default.
        if (title == null || "".equals(title)) {
            return;
        }
        titleTv.setText(title);
    }

    @Override
    public void setMessage(CharSequence message) {
        // Unlike setTitle, there is no empty check here, so a null message blanks the text.
        messageTv.setText(message);
    }

    @Override
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        switch (whichButton) {
            case BUTTON_POSITIVE:
                // A null listener leaves the button's visibility, text and previous listener
                // unchanged. An empty text keeps the layout's label while the button is still
                // shown.
                if (listener != null) {
                    setButtonVisibility(BUTTON_POSITIVE, View.VISIBLE);
                    if (!TextUtils.isEmpty(text)) {
                        buttonPositive.setText(text);
                    }

                    this.positiveClickListener = listener;
                }
                break;
            case BUTTON_NEGATIVE:
                if (listener != null) {
                    setButtonVisibility(BUTTON_NEGATIVE, View.VISIBLE);
                    if (!TextUtils.isEmpty(text)) {
                        buttonNegative.setText(text);
                    }

                    this.negativeClickListener = listener;
                }
                break;
            // A neutral button is not supported; the request is only logged.
            case BUTTON_NEUTRAL:
            default:
                LCMLog.e(TAG, "invalid button id, please check.");
                break;
        }
    }

    public void setButtonVisibility(int whichButton, int visibility) {
        switch (whichButton) {
            case BUTTON_POSITIVE:
                if (buttonPositive != null) {
                    buttonPositive.setVisibility(visibility);
                }
                break;
            case BUTTON_NEGATIVE:
                if (buttonNegative != null) {
                    buttonNegative.setVisibility(visibility);
                }
                break;
            case BUTTON_NEUTRAL:
            default:
                LCMLog.e(TAG, "invalid button id, please check.");
                break;
        }
    }

    public static LCMUpdateDialog getInstance(Activity activity) {
        // Builds a new dialog when none exists or the Activity differs. The previous instance is
        // replaced without being dismissed.
        if (mInstance == null || mActivity != activity) {
            mInstance = new LCMUpdateDialog(activity);
        }
        return mInstance;
    }

    /**
     * Returned so callers can update download progress directly on the view.
     */
    public ProgressBar getProcessbar() {
        return pb;
    }

    public TextView getPercentTextView() {
        return percentTv;
    }

    public TextView getSizeTextView() {
        return sizeTv;
    }

    /**
     * The button row, progress row and install row are returned so callers can show or hide each
     * group.
     */
    public RelativeLayout getButtonParent() {
        return buttonParent;
    }

    public RelativeLayout getProgressBarParent() {
        return pbParent;
    }

    public RelativeLayout getInstallParent() {
        return installParent;
    }

    /**
     * Replaces only the click handler; the touch listener that recolors the install button stays
     * attached.
     */
    public void setInstallBtnOnClick(View.OnClickListener listener) {
        if (installBtn != null) {
            installBtn.setOnClickListener(listener);
        }
    }

    class OnTouchListener implements View.OnTouchListener {
        private LCMResource resource;

        public OnTouchListener(LCMResource resource, Resources res) {
            this.resource = resource;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Button extends TextView, so all three buttons pass this check.
            if (v instanceof TextView) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((TextView) v).setTextColor(resource.getColor("lcm_update_dialog_button_text_color_pressed"));
                        break;
                    case MotionEvent.ACTION_UP:
                        ((TextView) v).setTextColor(resource.getColor("lcm_update_dialog_button_text_color_normal"));
                        break;
                }
            }
            // Returning false leaves the event unconsumed, so the view's normal handling continues
            // and click listeners still fire.
            return false;
        }

    }

    public void showDialog(
            final String title, final String msg,
            final String positiveButtonRes, final DialogInterface.OnClickListener positiveButtonOnClickListener,
            final String negativeButtonRes, final DialogInterface.OnClickListener negativeButtonOnClickListener,
            boolean isCancelable) {
        // This configures and shows this dialog object.
        setCancelable(isCancelable);
        // Content is set before show(); the first show() triggers onCreate, which applies the
        // dialog size.
        setTitle(title);
        setMessage(msg);
        setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonRes, positiveButtonOnClickListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonRes, negativeButtonOnClickListener);
        show();
    }
}
