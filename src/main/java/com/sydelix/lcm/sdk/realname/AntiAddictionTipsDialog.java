/*
 * Shows a single shared anti-addiction notice dialog in one of two layouts, filled from a JSON
 * message holding title, content and button-text keys. getInstance keeps one instance in a static
 * field until dismiss clears it, so a request made while a dialog exists reuses it and relies on
 * the public updateView to apply the new arguments. The constructor inflates the layout and calls
 * initView, which binds the progress bars, both layout containers and the close button, then hands
 * off to the private updateView. That method picks the layout, fills the text and wires the
 * buttons according to cancelability. Each fill logs an init event and each dismiss logs a skip
 * event through RealNameAuth.
 */
package com.sydelix.lcm.sdk.realname;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelix.lcm.base.ui.MultiColorProgressBar;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.sdk.LCMSDK;

import org.json.JSONObject;

public class AntiAddictionTipsDialog extends Dialog {
    private static final String TAG = AntiAddictionTipsDialog.class.getSimpleName();

    public static final int LAYOUT_TYPE_0 = 0;
    public static final int LAYOUT_TYPE_1 = 1;

    /**
     * Holds the live dialog between getInstance and dismiss; volatile so that the null reset in
     * dismiss, which runs outside the synchronized getInstance, is seen there.
     */
    private static volatile AntiAddictionTipsDialog mCurrentDialog;

    /**
     * Returns the existing dialog if there is one and then ignores every argument; only when none
     * exists are the arguments used to build a new one. Callers such as showAntiAddictionDialog
     * follow up with updateView so a reused dialog can reflect the new request.
     */
    public static synchronized AntiAddictionTipsDialog getInstance(
            Context context, int layoutType, JSONObject message, boolean cancelable, boolean fromPay, int code) {

        if (mCurrentDialog == null) {
            mCurrentDialog = new AntiAddictionTipsDialog(context, layoutType, message, cancelable, fromPay, code);
        }
        return mCurrentDialog;
    }

    private Context mContext;
    private LCMResource mRes;
    private View dialogView;
    private View mLayout0;
    private View mLayout1;
    private ImageView mCloseBtn;
    private TextView mBtnTv;
    private TextView mBtnTv1;
    private TextView mBtnTv2;
    private boolean mCancelable;
    private int mLayoutType;
    private TextView mContentTv;
    private TextView mTitleTv;

    private boolean mFromPay;
    private int mCode;
    private MultiColorProgressBar mProgressBarTop;
    private MultiColorProgressBar mProgressBarBottom;

    public AntiAddictionTipsDialog(Context context, int layoutType,
                                   JSONObject message, boolean cancelable, boolean fromPay, int code) {
        // Delegates to the theme constructor first because mContext and mRes, used just below, are
        // set there.
        this(context, LCMResource.getInstance(context).getStyle("LCM_RealNameAuthDialog"));
        mLayoutType = layoutType;
        mCancelable = cancelable;
        mFromPay = fromPay;
        mCode = code;
        dialogView = mRes.getLayoutForView("lcm_anti_addiction_tips_layout");
        setContentView(dialogView);
        // Outside taps never close the dialog, whatever the cancelable flag; the back key is
        // governed by setCancelable in updateView.
        setCanceledOnTouchOutside(false);
        initView(message);
    }

    /**
     * Builds no content view: only the six-argument constructor inflates the layout and binds the
     * views that updateView uses.
     */
    public AntiAddictionTipsDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        mRes = LCMResource.getInstance(context);
    }


    public void updateView(int layoutType, JSONObject message, boolean cancelable, boolean fromPay, int code) {
        // Ignores the request unless the dialog is on screen and its current mode is cancelable. A
        // showing non-cancelable notice therefore keeps its content, and a freshly built, not yet
        // shown dialog keeps its constructor values.
        if (!isShowing() || !mCancelable) {
            return;
        }
        mLayoutType = layoutType;
        mCancelable = cancelable;
        mFromPay = fromPay;
        mCode = code;
        updateView(message);
    }

    private void initView(JSONObject message) {
        // Both bars are filled to 100 once here; later updates never touch them.
        mProgressBarTop = ((MultiColorProgressBar) dialogView.findViewById(mRes.getId("id_progress_bar_top")));
        mProgressBarTop.setProgress(100);
        mProgressBarBottom = ((MultiColorProgressBar) dialogView.findViewById(mRes.getId("id_progress_bar_bottom")));
        mProgressBarBottom.setProgress(100);

        mLayout0 = dialogView.findViewById(mRes.getId("layout_0"));
        mLayout1 = dialogView.findViewById(mRes.getId("layout_1"));

        mCloseBtn = (ImageView) dialogView.findViewById(mRes.getId("dialog_close"));
        // The close listener is attached once; updateView only toggles its visibility.
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        updateView(message);
    }

    /**
     * Cancelability drives both the back key and the close button. LAYOUT_TYPE_0 shows the
     * single-button layout, and any other value, not just LAYOUT_TYPE_1, shows the two-button
     * layout.
     */
    private void updateView(JSONObject message) {
        setCancelable(mCancelable);
        setCloseViewVisible(mCancelable);

        if (mLayoutType == LAYOUT_TYPE_0) {
            mLayout1.setVisibility(View.GONE);
            mLayout0.setVisibility(View.VISIBLE);

            mTitleTv = (TextView) dialogView.findViewById(mRes.getId("dialog_title"));
            // optString yields empty text when a key is absent, so a missing title or content
            // shows as blank rather than failing.
            mTitleTv.setText(message.optString("title"));
            mContentTv = (TextView) dialogView.findViewById(mRes.getId("dialog_content"));
            mContentTv.setText(message.optString("content"));

            mBtnTv = (TextView) dialogView.findViewById(mRes.getId("dialog_btn"));
            if (mBtnTv != null) {
                mBtnTv.setText(message.optString("btnText"));

                // When cancelable, the button only closes the dialog; otherwise it closes the
                // dialog and logs the user out through LCMSDK.
                if (mCancelable) {
                    mBtnTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                } else {
                    mBtnTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            LCMSDK.logout();
                        }
                    });
                }
            }

        } else {
            mLayout0.setVisibility(View.GONE);
            mLayout1.setVisibility(View.VISIBLE);

            mTitleTv = (TextView) dialogView.findViewById(mRes.getId("dialog_title_1"));
            mTitleTv.setText(message.optString("title"));
            mContentTv = (TextView) dialogView.findViewById(mRes.getId("dialog_content_1"));
            mContentTv.setText(message.optString("content"));

            mBtnTv1 = (TextView) dialogView.findViewById(mRes.getId("dialog_btn_1"));
            // Only the text is set here; the click action for this button comes from
            // setBtn1ClickListener.
            if (mBtnTv1 != null) {
                mBtnTv1.setText(message.optString("btnText1"));
            }
            mBtnTv2 = (TextView) dialogView.findViewById(mRes.getId("dialog_btn_2"));
            if (mBtnTv2 != null) {
                mBtnTv2.setText(message.optString("btnText2"));
                if (mCancelable) {
                    mBtnTv2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                } else {
                    // Finishing requires mContext to be an Activity because of the cast, and the
                    // process is then terminated; dismiss is not called on this path, so no skip
                    // event is logged.
                    mBtnTv2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((Activity) mContext).finish();
                            System.exit(0);
                        }
                    });
                }
            }
        }

        // Runs on every fill, both from the constructor and from accepted public updates, so one
        // dialog can log several init events.
        RealNameAuth.logTipsDialogInitEvent(mFromPay, mCode);
    }

    /**
     * mBtnTv1 is only looked up in the layout-1 branch, so before any layout-1 fill this does
     * nothing.
     */
    public void setBtn1ClickListener(final OnClickListener listener) {
        if (mBtnTv1 != null) {
            mBtnTv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(AntiAddictionTipsDialog.this, v);
                }
            });
        }
    }

    private void setCloseViewVisible(boolean visible) {
        mCloseBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the shared instance after the window closes so the next getInstance builds a fresh
     * dialog. It logs a skip event on every dismissal, whether it came from the close button, the
     * back key or a button handler.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        mCurrentDialog = null;

        RealNameAuth.logTipsDialogSkipEvent(mFromPay, mCode);
    }

    /**
     * Receives the dialog together with the clicked view so the handler can dismiss it.
     */
    public interface OnClickListener {
        void onClick(DialogInterface dialog, View v);
    }
}
