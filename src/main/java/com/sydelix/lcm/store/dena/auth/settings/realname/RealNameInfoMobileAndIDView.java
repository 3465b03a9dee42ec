/*
 * Shows a credential's phone number, name and ID number, each masked. The phone is read as it is,
 * while the name and the ID go through MD5.decodeFromBase64. initView then masks all three and
 * places them in the inflated layout's text views.
 */
package com.sydelix.lcm.store.dena.auth.settings.realname;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.store.dena.auth.user.AccountInfo;

public class RealNameInfoMobileAndIDView extends LinearLayout {

    private static final String TAG = RealNameInfoMobileAndIDView.class.getSimpleName();

    private LayoutInflater inflater;
    private LCMResource R;

    private AccountInfo.RealNameCredentialBean realNameCredential;
    private String phoneNum;
    private String nameStr;
    private String idStr;

    private TextView phoneNumTv;
    private TextView nameTv;
    private TextView idTv;

    public RealNameInfoMobileAndIDView(Context context, AccountInfo.RealNameCredentialBean realNameCredential) {
        super(context);
        this.realNameCredential = realNameCredential;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        R = LCMResource.getInstance(context);
        initView();
    }

    private void initView() {
        LCMLog.d(TAG, "initView()");
        inflater.inflate(R.getLayoutForId("dena_store_cn_real_name_info_display_id_and_mobile_view"), this);

        phoneNumTv = (TextView) findViewById(R.getId("dena_store_cn_real_name_mobile_tv"));
        nameTv = (TextView) findViewById(R.getId("dena_store_cn_real_name_name_tv"));
        idTv = (TextView) findViewById(R.getId("dena_store_cn_real_name_id_tv"));

        if (null != realNameCredential) {
            try {
                // The phone is read before any decoding, so it still appears if decoding the name
                // or the ID throws; a null credential leaves all three fields empty.
                phoneNum = realNameCredential.getPhone();

                nameStr = MD5.decodeFromBase64(realNameCredential.getRealName());

                String idStrBase64 = realNameCredential.getRealNameCode();
                idStr = MD5.decodeFromBase64(idStrBase64);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Phones of at least 8 characters have indices 3 to 6 replaced, so "12345678901" becomes
        // "123****8901"; shorter numbers are shown as they are.
        if (!TextUtils.isEmpty(phoneNum) && phoneNum.length() >= 8) {
            StringBuffer phoneNumSb = new StringBuffer(phoneNum);
            phoneNumSb.replace(3, 7, "****");
            phoneNum = phoneNumSb.toString();
        }

        // Only IDs of 16 or more characters are masked, at indices 10 to 15; shorter IDs are shown
        // in full.
        if (!TextUtils.isEmpty(idStr) && idStr.length() >= 16) {
            StringBuffer idStrSb = new StringBuffer(idStr);
            idStrSb.replace(10, 16, "******");
            idStr = idStrSb.toString();
        }
        // The first character of the name is kept and each remaining one is replaced with "*", so
        // "ABC" shows as "A**"; a null or empty name shows nothing.
        StringBuilder nameSb = new StringBuilder(TextUtils.isEmpty(nameStr) ? "" : nameStr.substring(0, 1));
        if (!TextUtils.isEmpty(nameStr) && nameStr.length() > 1) {
            for (int i = 1; i < nameStr.length(); i++) {
                nameSb.append("*");
            }
        }
        nameTv.setText(nameSb.toString());
        idTv.setText(idStr);
        phoneNumTv.setText(phoneNum);
    }

}
