/*
 * A confirm/cancel dialog whose message and two buttons come from a layout resolved by name
 * through LCMResource. The layout and its views are created in the constructor, so the chained
 * setters can run before show. onCreate then installs that prebuilt view as the content. Each
 * button passes the dialog to the caller's callback and does not dismiss it, so the callback must
 * close it.
 */
package com.sydelix.lcm.store.dena.auth.settings.wechat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.LCMResource;

public class BindWXDialog extends AlertDialog {

    private Context mContext;
    private TextView tvMsg;
    private TextView btnCancel;
    private TextView btnConfirm;
    private View rootView;
    
    public BindWXDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }
    

    private void init(Context context) {
        this.mContext = context;
        // Assigns the field declared at the end of the class; init must run before any setter,
        // since the views are looked up through it.
        R = LCMResource.getInstance(context);
        rootView = R.getLayoutForView("dena_store_cn_setting_bind_weixin_dialog");
        tvMsg = (TextView) rootView.findViewById(R.getId("tv_message"));
        btnCancel = (TextView) rootView.findViewById(R.getId("btn_cancel"));
        btnConfirm = (TextView) rootView.findViewById(R.getId("btn_confirm"));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(rootView);
    }
    
    public BindWXDialog setMessage(String message){
        tvMsg.setText(message);
        return this;
    }
    
    /**
     * The callback is dereferenced only on click, so a null one fails when the button is tapped,
     * not here.
     */
    public BindWXDialog setCancelBtn(String btnName, final OnClickCallback callback){
        btnCancel.setText(btnName);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick(BindWXDialog.this);
            }
        });
        return this;
    }
    
    public BindWXDialog setConfirmBtn(String btnName, final OnClickCallback callback){
        btnConfirm.setText(btnName);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick(BindWXDialog.this);
            }
        });
        return this;
    }

    private LCMResource R;
    
    /**
     * Receives the dialog itself so the handler can dismiss or cancel it.
     */
    public interface OnClickCallback{
        public void onClick(Dialog dialog);
    }
}
