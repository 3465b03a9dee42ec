/*
 * Shows only a credential's phone number, with its middle digits masked. The constructor stores
 * the bean and inflates the layout into this LinearLayout. initView then reads the phone, masks it
 * and sets the single text view.
 */
package com.sydelix.lcm.store.dena.auth.settings.realname;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.store.dena.auth.user.AccountInfo;

public class RealNameInfoMobileView extends LinearLayout {

    private static final String TAG = RealNameInfoMobileView.class.getSimpleName();

    private LayoutInflater inflater;
    private LCMResource R;

    private AccountInfo.RealNameCredentialBean realNameCredential;
    private String phoneNum;

    private TextView phoneNumTv;

    public RealNameInfoMobileView(Context context, AccountInfo.RealNameCredentialBean realNameCredential) {
        super(context);
        this.realNameCredential = realNameCredential;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        R = LCMResource.getInstance(context);
        initView();
    }

    private void initView() {
        LCMLog.d(TAG, "initView()");
        inflater.inflate(R.getLayoutForId("dena_store_cn_real_name_info_display_mobile_view"), this);

        phoneNumTv = (TextView) findViewById(R.getId("dena_store_cn_real_name_info_display_mobile_tv"));
        // A null credential leaves phoneNum null, so the text view is set to empty text.
        if (null != realNameCredential) {
            try {
                phoneNum = realNameCredential.getPhone();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Numbers of 8 or more characters have indices 3 to 6 replaced, so "12345678901" shows as
        // "123****8901"; shorter numbers appear unmasked.
        if (!TextUtils.isEmpty(phoneNum) && phoneNum.length() >= 8) {
            StringBuffer phoneNumSb = new StringBuffer(phoneNum);
            phoneNumSb.replace(3, 7, "****");
            phoneNum = phoneNumSb.toString();
        }
        phoneNumTv.setText(phoneNum);
    }

}
