/*
 * Dialog for entering an activation code, built once per process and reused: getInstance creates
 * it on first use from the first activity given, and showDialog refreshes its title, message and
 * buttons before showing it. The constructor sizes it and inflates its views, while onCreate
 * applies that size and makes the window surroundings centred and transparent. Each button runs
 * the caller's listener and then dismisses the dialog, and getActivateCode reads the typed code
 * through a static field.
 */
package com.sydelix.lcm.sdk.activation;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.DeviceUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;

public class LCMActivationDialog extends Dialog {

    private static final String TAG = LCMActivationDialog.class.getSimpleName();
    /**
     * The one shared instance; it keeps the activity that created it for the life of the process.
     */
    private static LCMActivationDialog mInstance;
    private static LCMResource R;

    private boolean caceledOnTouchOutside = false;

    private LinearLayout.LayoutParams params;
    private View dialogView;
    private TextView activateDialogTitle;
    private TextView activateDialogMsg;
    /**
     * Static so that getActivateCode can read it without an instance; it points at the input of
     * the most recently constructed dialog.
     */
    private static EditText activateCodeInput;
    private Button activateButtonPositive;
    private Button activateButtonNegative;

    private DialogInterface.OnClickListener positiveClickListener;
    private DialogInterface.OnClickListener negativeClickListener;

    private int DIALOG_WIDTH;
    private int DIALOG_HEIGHT;

    public LCMActivationDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        // Width is 80% of the screen width, or of the screen height in landscape. Example: a
        // 1080-wide portrait screen gives 864, and in landscape a height of 1080 also gives 864.
        int screenWidth = DeviceUtils.getScreenWidth(activity);
        boolean isLandscape = DeviceUtils.isLandscape(activity);
        if (isLandscape) {
            screenWidth = DeviceUtils.getScreenHeight(activity);
        }
        DIALOG_WIDTH = (int) (screenWidth * 0.8);
        DIALOG_HEIGHT = LinearLayout.LayoutParams.WRAP_CONTENT;
        // False keeps taps outside the dialog from closing it.
        setCanceledOnTouchOutside(caceledOnTouchOutside);
        // Runs before onCreate, so the views exist by the time showDialog calls setTitle,
        // setMessage and setButton.
        initView();
    }


    static public LCMActivationDialog getInstance(Activity activity) {
        // Only the first call builds the dialog, so later activities reuse it along with the first
        // activity's context and style.
        if (null == mInstance) {
            R = LCMResource.getInstance(activity);
            int dialogStyle = R.getStyle("LCM_TransparentDialog");
            mInstance = new LCMActivationDialog(activity, dialogStyle);
        }
        return mInstance;
    }

    public LCMActivationDialog(Activity activity, int themeResId, int diago_width, int dialog_height) {
        this(activity, themeResId);
        // These overrides take effect because the size is only applied later, in onCreate.
        this.DIALOG_WIDTH = diago_width;
        this.DIALOG_HEIGHT = dialog_height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        params = new LinearLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
        setContentView(dialogView, params);
        // Walks up the view tree: the content's parent is centred at wrap-content size, and the
        // view three levels up gets a transparent background. Each step is skipped when a parent
        // is missing.
        View dialogCodeView = (View) dialogView.getParent();
        FrameLayout.LayoutParams fatherParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        fatherParams.gravity = Gravity.CENTER;
        View styleBackView = null;
        if (null != dialogCodeView) {
            dialogCodeView.setLayoutParams(fatherParams);
            styleBackView = (View) dialogCodeView.getParent();
        }
        if (null != styleBackView) {
            View bgView = (View) styleBackView.getParent();
            if (null != bgView) {
                bgView.setBackgroundColor(0x00000000);
            }
        }

    }

    private void initView() {
        // Inflates the layout and finds its views by resource names looked up through R. R must be
        // set before construction, which getInstance does.
        dialogView = R.getLayoutForView("lcm_activation_dialog");
        activateDialogTitle = (TextView) dialogView.findViewById(R.getId("activate_dialog_title"));
        activateDialogMsg = (TextView) dialogView.findViewById(R.getId("activate_dialog_msg"));
        activateDialogMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
        activateCodeInput = (EditText) dialogView.findViewById(R.getId("activate_code_input"));
        activateButtonPositive = (Button) dialogView.findViewById(R.getId("activate_button_positive"));
        activateButtonNegative = (Button) dialogView.findViewById(R.getId("activate_button_negative"));
        setClickListener();
    }

    private void setClickListener() {
        activateButtonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs before dismiss, so it can still read the typed code
                // while the dialog is showing.
                if (positiveClickListener != null) {
                    positiveClickListener.onClick(LCMActivationDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                LCMActivationDialog.this.dismiss();
            }
        });
        activateButtonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeClickListener != null) {
                    negativeClickListener.onClick(LCMActivationDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                LCMActivationDialog.this.dismiss();
            }
        });
    }

    /**
     * 更新title
     */
    @Override
    public void setTitle(CharSequence title) {
        // A null or empty title leaves the current title and its visibility unchanged, so text
        // from an earlier showing of the shared dialog can remain.
        if ((null != title) && (!"".equals(title))) {
            activateDialogTitle.setVisibility(View.VISIBLE);
            activateDialogTitle.setText(title);
        }
    }

    /**
     * 更新display msg
     */
    public void setMessage(CharSequence message) {
        if (null != message && !"".equals(message)) {
            activateDialogMsg.setVisibility(View.VISIBLE);
            activateDialogMsg.setText(message);
        }
    }

    /**
     * 更新Button内容
     */
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        switch (whichButton) {
            case DialogInterface.BUTTON_NEGATIVE:
                // A null listener returns early and leaves the button's visibility, text and
                // previous listener as they were.
                if (null == listener) {
                    return;
                }
                setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.VISIBLE);
                // Empty text keeps the label the button already has.
                if (null != text && !"".equals(text)) {
                    activateButtonNegative.setText(text);
                }
                negativeClickListener = listener;
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (null == listener) {
                    return;
                }
                setButtonVisibility(DialogInterface.BUTTON_POSITIVE, View.VISIBLE);
                if (null != text && !"".equals(text)) {
                    activateButtonPositive.setText(text);
                }
                positiveClickListener = listener;
                break;
            default:
                LCMLog.e(TAG, "invalid button id, please check.");
        }
    }

    /**
     * 更新Button visibility
     */
    public void setButtonVisibility(int whichButton, int visibility) {
        switch (whichButton) {
            case DialogInterface.BUTTON_NEGATIVE:
                if (null != activateButtonNegative) {
                    activateButtonNegative.setVisibility(visibility);
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (null != activateButtonPositive) {
                    activateButtonPositive.setVisibility(visibility);
                }
                break;
            default:
                LCMLog.e(TAG, "invalid button id, please check.");
        }
    }

    public static String getActivateCode() {
        // The dialog must have been built first, since activateCodeInput is only set in initView;
        // a null Editable yields an empty string.
        if (activateCodeInput.getText() == null) {
            return "";
        }
        return activateCodeInput.getText().toString();
    }

    /**
     * 弹出dialog
     */
    public static void showDialog(
            Activity activity,
            String title,
            String msg,
            String positiveButtonStr,
            DialogInterface.OnClickListener positiveButtonOnClickListener,
            String negativeButtonStr,
            DialogInterface.OnClickListener negativeButtonOnClickListener,
            boolean isCancel) {
        // Reloads R for this activity, but the dialog itself still comes from the shared instance.
        R = LCMResource.getInstance(activity);
        int dialogStyle = R.getStyle("LCM_TransparentDialog");
        LCMActivationDialog comDialog = LCMActivationDialog.getInstance(activity);
        // With isCancel false, the back key cannot dismiss the dialog.
        comDialog.setCancelable(isCancel);
        comDialog.setTitle(title);
        comDialog.setMessage(msg);
        comDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonStr, positiveButtonOnClickListener);
        comDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonStr, negativeButtonOnClickListener);
        comDialog.show();
    }

}
