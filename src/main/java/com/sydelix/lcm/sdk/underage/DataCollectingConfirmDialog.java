/*
 * Shows a modal dialog that cannot be cancelled and asks the user to confirm data collection, with
 * two buttons that report the choice through the listener. Agree dismisses the dialog and passes
 * true. Disagree passes false without dismissing, so the dialog stays open until other code closes
 * it.
 */
package com.sydelix.lcm.sdk.underage;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.sydelix.lcm.base.ui.MultiColorProgressBar;
import com.sydelix.lcm.base.utils.LCMResource;

public class DataCollectingConfirmDialog extends Dialog {

    private final LCMResource mResource;

    private Listener mListener;

    /**
     * mListener is set after initView has run in the other constructor; this still works because
     * the click handlers read the field only when a button is clicked.
     */
    public DataCollectingConfirmDialog(Context context, Listener listener) {
        this(context, LCMResource.getInstance(context).getStyle("LCM_RealNameAuthDialog"));
        this.mListener = listener;
    }

    /**
     * Used on its own, this leaves no listener: agree then only dismisses the dialog, and disagree
     * does nothing.
     */
    public DataCollectingConfirmDialog(Context context, int themeResId) {
        super(context, themeResId);

        this.mResource = LCMResource.getInstance(context);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
    }

    private void initView() {

        View contentView = mResource.getLayoutForView("lcm_data_collecting_confirm_dialog");
        setContentView(contentView);

        MultiColorProgressBar views = (MultiColorProgressBar) contentView.findViewById(mResource.getId("id_progress_bar_top"));
        views.setProgress(100);
        views = (MultiColorProgressBar) contentView.findViewById(mResource.getId("id_progress_bar_bottom"));
        views.setProgress(100);

        TextView contentText = (TextView) contentView.findViewById(mResource.getId("content_text"));
        contentText.setText(mResource.getString("lcm_data_collecting_confirm_message"));

        TextView agreeBtn = (TextView) contentView.findViewById(mResource.getId("btn_agree"));
        agreeBtn.setText(mResource.getString("lcm_data_collecting_confirm_agree_text"));
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataCollectingConfirmDialog.this.dismiss();
                if (DataCollectingConfirmDialog.this.mListener != null) {
                    DataCollectingConfirmDialog.this.mListener.onChecked(true);
                }

            }
        });

        TextView disagreeBtn = (TextView) contentView.findViewById(mResource.getId("btn_disagree"));
        disagreeBtn.setText(mResource.getString("lcm_data_collecting_confirm_disagree_text"));
        // Unlike the agree handler, this one does not dismiss the dialog.
        disagreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DataCollectingConfirmDialog.this.mListener != null) {
                    DataCollectingConfirmDialog.this.mListener.onChecked(false);
                }

            }
        });
    }

    public interface Listener{
        void onChecked(boolean b);
    }
}
