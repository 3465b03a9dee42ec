/*
 * Shows a modal notice, built from a layout looked up by resource name, with an OK button and a
 * back button. Neither a touch outside nor the back key closes it, so it stays up until a button
 * is pressed or code dismisses it. A caller registers a BtnOkListener before showing it. OK runs
 * that listener first and then dismisses, while back only dismisses.
 */
package com.sydelix.lcm.store.dena.auth.login.oneclick;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.sydelix.lcm.base.ui.MultiColorProgressBar;
import com.sydelix.lcm.base.utils.LCMResource;

public class AccountSecurityAlertDialog extends Dialog {
    private final LCMResource mResource;
    private BtnOkListener btnOkListener;

    public AccountSecurityAlertDialog(Context context) {
        // The theme id is found at runtime by looking up the style name through LCMResource, not
        // taken from a generated resource constant.
        this(context, LCMResource.getInstance(context).getStyle("LCM_RealNameAuthDialog"));
    }

    public AccountSecurityAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mResource = LCMResource.getInstance(context);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
    }

    private void initView() {
        View contentView = mResource.getLayoutForView("dena_store_account_security_alert_dialog");
        setContentView(contentView);

        // 设置底部横条
        MultiColorProgressBar progressBar_bottom = (MultiColorProgressBar) contentView.findViewById(mResource.getId
                ("id_progress_bar_bottom"));
        // Set to 100 so the bar is drawn full; nothing else in this class updates it.
        progressBar_bottom.setProgress(100);

        TextView btnOk = (TextView) contentView.findViewById(mResource.getId("id_btn_ok"));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; with none set, OK acts exactly like back.
                if(btnOkListener != null){
                    btnOkListener.onClick(v);
                }
                dismiss();
            }
        });

        TextView btnBack = (TextView) contentView.findViewById(mResource.getId("id_btn_back"));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setBtnOkListener(BtnOkListener listener){
        this.btnOkListener = listener;
    }

    public interface BtnOkListener{
        void onClick(View view);
    }
}
