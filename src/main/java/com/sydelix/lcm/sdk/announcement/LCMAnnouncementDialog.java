/*
 * Custom AlertDialog that inflates its own announcement layout and drives its title, message and
 * two buttons directly instead of through the AlertDialog defaults. The static showDialog builds
 * and shows an instance on the activity's UI thread, wires listeners through setButton, and
 * records the latest one for getInstance. Sizing happens in doConfig, called from onCreate and
 * onConfigurationChanged; it resets the content view to 0.8 of the screen's short side unless a
 * fixed size was given. A button click calls its stored listener, if any, and then dismisses the
 * dialog.
 */
package com.sydelix.lcm.sdk.announcement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.DeviceUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;

public class LCMAnnouncementDialog extends AlertDialog {
    private static final String TAG = LCMAnnouncementDialog.class.getSimpleName();
    private TextView activateDialogTitle;// title
    private TextView activateDialogMsg;// content

    /**
     * Holds the last dialog built by showDialog; it is set on the UI thread after show(), so
     * getInstance returns null until the first posted run completes.
     */
    private static LCMAnnouncementDialog mInstance;

    private LCMResource R;
    private final Activity mActivity;
    /**
     * Pixel width, while DIALOG_HEIGHT may hold a LayoutParams constant such as WRAP_CONTENT; both
     * are recalculated by doConfig unless customSize is true.
     */
    private int DIALOG_WIDTH  ;
    private int DIALOG_HEIGHT ;
    private boolean caceledOnTouchOutside = false;
    /**
     * Set only by the sized constructor; it stops doConfig from overwriting DIALOG_WIDTH and
     * DIALOG_HEIGHT.
     */
    private boolean customSize = false;
    private LinearLayout.LayoutParams params;
    private Button announcementButtonPositive;
    private Button announcementButtonNegative;

    private View dialogView;
    private OnClickListener positiveClickListener;
    private OnClickListener negativeClickListener;

    public LCMAnnouncementDialog(Activity activity) {
        super(activity);

        R = LCMResource.getInstance(activity);
        mActivity = activity;

        // Only a first estimate: doConfig in onCreate recomputes it from the shorter side before
        // the dialog is shown. In landscape the height is used, so a 1920 by 1080 screen uses 1080
        // in either orientation.
        int paramsWidth = DeviceUtils.getScreenWidth(activity);

        if (DeviceUtils.isLandscape(activity)) {
            paramsWidth =  DeviceUtils.getScreenHeight(activity);
        }
        
        // The cast truncates: 1080 gives 864, and 1081 gives 864.8, which also becomes 864.
        DIALOG_WIDTH = (int)(paramsWidth * 0.8);//dialog's width is 0.8 screen width
        DIALOG_HEIGHT = WindowManager.LayoutParams.WRAP_CONTENT;//dialog's height
        setCanceledOnTouchOutside(caceledOnTouchOutside);
        // Runs here so that setTitle, setMessage and setButton can reach the views before show()
        // is called.
        initView();
    }

    /**
     * doConfig keeps these values instead of recomputing both sizes.
     */
    public LCMAnnouncementDialog(Activity activity, int width, int height){
        // The base constructor computes a default size first; these assignments replace it and
        // customSize keeps it from being recomputed.
        this(activity);
        DIALOG_WIDTH =width;
        DIALOG_HEIGHT = height;
        customSize = true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int orientation = DeviceUtils.getDeviceOrientation(mActivity);
        // doConfig attaches dialogView through setContentView, so it only has a parent after this
        // call.
        doConfig(orientation);

        // Depends on the depth of the platform's dialog view tree; each null check ends the walk
        // quietly when a level is missing, leaving the default layout and background.
        View parent = (View) dialogView.getParent();
        android.widget.FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        parentParams.gravity = Gravity.CENTER;//align the dialog content to center
        if(parent!=null){
            parent.setLayoutParams(parentParams);
            View bgView = (View) parent.getParent();

            if (bgView != null) {
                View bg = (View) bgView.getParent();
                if(bg!=null) {
                    bg.setBackgroundColor(Color.TRANSPARENT);//make the background behind the dialog transparent
                }
            }
        }
    }


    /**
     * Reapplies sizing when called with a new configuration; doConfig sizes from the current
     * screen dimensions rather than from the orientation value passed in.
     */
    public void onConfigurationChanged(Configuration newConfig){
        LCMLog.d(TAG,"onConfigurationChanged()");
        LCMLog.i(TAG,"orientation:"+newConfig.orientation);
        doConfig(newConfig.orientation);

    }

    /**
     * Uses the shorter screen side in every orientation, so in landscape the width is 0.8 of the
     * shorter side; for example, 1080 gives 864. Each call sets the content view again with new
     * params.
     */
    public void doConfig(int orientation){
        if (!customSize) {
            int paramsWidth = Math.min(DeviceUtils.getScreenWidth(mActivity), DeviceUtils.getScreenHeight(mActivity));

            DIALOG_WIDTH = (int)(paramsWidth * 0.8);
            DIALOG_HEIGHT = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        
        // A new LayoutParams is built on each call; with customSize the stored values are reused,
        // so a 600 by 400 dialog keeps that size after rotation.
        params = new LinearLayout.LayoutParams(DIALOG_WIDTH,DIALOG_HEIGHT);
        setContentView(dialogView,params);
    }

    private void initView() {
        // Views are looked up by resource name through LCMResource, so the layout must contain
        // these ids; a missing one leaves a null field and the calls below throw
        // NullPointerException.
        dialogView = R.getLayoutForView("lcm_announcement_dialog");
        activateDialogTitle = (TextView)dialogView.findViewById(R.getId("announcement_dialog_title"));
        activateDialogMsg = (TextView)dialogView.findViewById(R.getId("announcement_dialog_msg"));
        // Lets a long message scroll inside its TextView instead of growing the dialog.
        activateDialogMsg.setMovementMethod(ScrollingMovementMethod.getInstance());

        announcementButtonPositive = (Button)dialogView.findViewById(R.getId("announcement_button_positive"));
        announcementButtonNegative = (Button)dialogView.findViewById(R.getId("announcement_button_negative"));

        //set click listener for buttons
        setClickListener();
    }

    /**
     * The dialog is dismissed right after the listener is called, so a listener does not need to
     * close it.
     */
    private void setClickListener() {

        announcementButtonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveClickListener != null) {
                    positiveClickListener.onClick(LCMAnnouncementDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                LCMAnnouncementDialog.this.dismiss();
            }
        });

        announcementButtonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeClickListener != null) {
                    negativeClickListener.onClick(LCMAnnouncementDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                LCMAnnouncementDialog.this.dismiss();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes into the layout's title view, not the built-in AlertDialog title.
        activateDialogTitle.setText(title);
    }

    @Override
    public void setMessage(CharSequence message) {
        activateDialogMsg.setText(message);
    }


    @Override
    public void setButton(int which, CharSequence text,
                          OnClickListener listener) {
        // A null listener leaves that button's visibility, text and action untouched; with a
        // listener, a null or empty text keeps the layout's label, but the listener is still
        // stored.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:// left button
                if (listener != null) {
                    setButtonVisibility(BUTTON_NEGATIVE, View.VISIBLE);

                    if (text != null && !"".equals(text)) {
                        announcementButtonNegative.setText(text);
                    }
                    this.negativeClickListener = listener;
                }
                break;

            case DialogInterface.BUTTON_POSITIVE:// right button
                if (listener != null) {
                    setButtonVisibility(BUTTON_POSITIVE, View.VISIBLE);

                    if (text != null && !"".equals(text)) {
                        announcementButtonPositive.setText(text);
                    }
                    this.positiveClickListener = listener;
                }
                break;
            default:
                LCMLog.e(TAG, "invalid button id, please check.");
        }

    }

    /**
     * Unknown ids only log an error, and no view changes.
     */
    public void setButtonVisibility(int which, int visibility) {

        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                if (announcementButtonNegative != null) {
                    announcementButtonNegative.setVisibility(visibility);
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (announcementButtonPositive != null) {
                    announcementButtonPositive.setVisibility(visibility);
                }
                break;
            default:
                LCMLog.e(TAG, "invalid button id, please check.");
        }
    }

    public static void showDialog(final Activity activity, final String title, final String msg, final String positiveButtonRes,
                                  final OnClickListener positiveButtonOnClickListener, final String negativeButtonRes, final OnClickListener negativeButtonOnClickListener,
                                  final boolean cancelable) {
        // Building and showing must happen on the UI thread, so the work is posted and this method
        // returns before the dialog exists.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final LCMAnnouncementDialog comDialog = new LCMAnnouncementDialog(activity);
                comDialog.setCancelable(cancelable);
                comDialog.setTitle(title);
                comDialog.setMessage(msg);
                comDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonRes,
                        positiveButtonOnClickListener);
                comDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonRes,
                        negativeButtonOnClickListener);
                comDialog.show();

                // Replaced on every call, so an earlier dialog that is still open is no longer
                // reachable through getInstance.
                mInstance = comDialog;
            }
        });


    }

    /**
     * May return a dialog that has already been dismissed, since nothing clears mInstance on
     * dismiss.
     */
    public static LCMAnnouncementDialog getInstance() {
        return mInstance;
    }

}
