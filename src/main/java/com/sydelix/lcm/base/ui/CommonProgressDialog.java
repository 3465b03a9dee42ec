package com.sydelix.lcm.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.sydelix.lcm.base.utils.LCMResource;

/**
 * Small "please wait" dialog shown while a request runs. A touch outside does not close it; the
 * back key does unless setCancelable(false) is called.
 */
public class CommonProgressDialog extends Dialog {

    private final LCMResource mRes;

    public CommonProgressDialog(Context context) {
        super(context, LCMResource.getInstance(context).getStyle("LCMBaseTransparentDialog.ProgressDialog"));
        mRes = LCMResource.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mRes.getLayoutForView("dena_store_common_progress_dialog"));
        setCanceledOnTouchOutside(false);
    }
}
