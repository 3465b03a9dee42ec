/*
 * Shows a modal dialog that neither the back key nor an outside touch can close, so only its two
 * buttons close it. Both buttons dismiss the dialog and then report to the listener: agree passes
 * false and disagree passes true.
 */
package com.sydelix.lcm.sdk.underage;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.sydelix.lcm.base.ui.MultiColorProgressBar;
import com.sydelix.lcm.base.utils.LCMResource;

public class CheckUnderageDialog extends Dialog {

    private final LCMResource mResource;

    private Listener mListener;

    /**
     * The listener is assigned after the delegated constructor has already built the views; the
     * click handlers read mListener only at click time, so they still see it.
     */
    public CheckUnderageDialog(Context context, Listener listener) {
        this(context, LCMResource.getInstance(context).getStyle("LCM_RealNameAuthDialog"));
        this.mListener = listener;
    }

    /**
     * With only this constructor the dialog has no listener, and both buttons just dismiss it.
     */
    public CheckUnderageDialog(Context context, int themeResId) {
        super(context, themeResId);

        this.mResource = LCMResource.getInstance(context);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
    }

    private void initView() {
        View contentView = mResource.getLayoutForView("lcm_check_underage_dialog");
        setContentView(contentView);

        // Both progress bars are filled to 100; the same local variable is reused for the second
        // lookup.
        MultiColorProgressBar views = (MultiColorProgressBar) contentView.findViewById(mResource.getId("id_progress_bar_top"));
        views.setProgress(100);
        views = (MultiColorProgressBar) contentView.findViewById(mResource.getId("id_progress_bar_bottom"));
        views.setProgress(100);

        TextView contentText = (TextView) contentView.findViewById(mResource.getId("content_text"));
        contentText.setText(mResource.getString("lcm_check_underage_message"));

        TextView agreeBtn = (TextView) contentView.findViewById(mResource.getId("btn_agree"));
        agreeBtn.setText(mResource.getString("lcm_check_underage_agree_text"));
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckUnderageDialog.this.dismiss();
                if (CheckUnderageDialog.this.mListener != null) {
                    CheckUnderageDialog.this.mListener.onChecked(false);
                }
            }
        });

        TextView disagreeBtn = (TextView) contentView.findViewById(mResource.getId("btn_disagree"));
        disagreeBtn.setText(mResource.getString("lcm_check_underage_disagree_text"));
        disagreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckUnderageDialog.this.dismiss();
                if (CheckUnderageDialog.this.mListener != null) {
                    CheckUnderageDialog.this.mListener.onChecked(true);
                }
            }
        });
    }

    public interface Listener{
        void onChecked(boolean b);
    }
}
