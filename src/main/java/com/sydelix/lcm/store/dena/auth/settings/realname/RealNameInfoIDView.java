/*
 * Shows a real-name credential as a masked name and a masked ID number. The constructor stores the
 * bean and inflates the layout into this LinearLayout. initView then passes both values through
 * MD5.decodeFromBase64, masks them, and fills the two text views.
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

public class RealNameInfoIDView extends LinearLayout {

	private static final String TAG = RealNameInfoIDView.class.getSimpleName();

	private LayoutInflater inflater;
	private LCMResource R;

	private AccountInfo.RealNameCredentialBean realNameCredential;
	private String nameStr;
	private String idStr;

	private TextView nameTv;
	private TextView idTv;

	public RealNameInfoIDView(Context context, AccountInfo.RealNameCredentialBean realNameCredential) {
		super(context);
		this.realNameCredential = realNameCredential;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		R = LCMResource.getInstance(context);
		initView();
	}

	private void initView() {
		LCMLog.d(TAG, "initView()");
		inflater.inflate(R.getLayoutForId("dena_store_cn_real_name_info_display_id_view"), this);

		nameTv = (TextView) findViewById(R.getId("dena_store_cn_real_name_name_tv"));
		idTv = (TextView) findViewById(R.getId("dena_store_cn_real_name_id_tv"));

		// With a null credential, or when decoding throws, the strings stay null and the text
		// views show empty text; if the ID decode fails after the name has been decoded, only the
		// name appears.
		if (null != realNameCredential) {
			try {
				String nameStrBase64 = realNameCredential.getRealName();
				nameStr = MD5.decodeFromBase64(nameStrBase64);

				String idStrBase64 = realNameCredential.getRealNameCode();
				idStr = MD5.decodeFromBase64(idStrBase64);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// IDs of 16 or more characters have indices 10 to 15 replaced, so "ABCDEFGHIJKLMNOPQR"
		// becomes "ABCDEFGHIJ******QR".
		if (!TextUtils.isEmpty(idStr) && idStr.length() >= 16) { // 1. Mask ID characters 10 to 15 with "******"
			StringBuilder idStrSb = new StringBuilder(idStr);
			idStrSb.replace(10, 16, "******");
			idStr = idStrSb.toString();
		} else if (!TextUtils.isEmpty(idStr) && idStr.length() >= 8) { // 2. Shorter IDs: mask characters 3 to 5 with "***"
			// IDs of 8 to 15 characters have indices 3 to 5 masked, so "12345678" becomes
			// "123***78"; IDs shorter than 8 are shown unchanged.
			StringBuilder idStrSb = new StringBuilder(idStr);
			idStrSb.replace(3, 6, "***");
			idStr = idStrSb.toString();
		}
		// A null or empty name gives an empty builder and clears nameTv; otherwise only the first
		// character is kept and each remaining one becomes "*", so "ABC" shows as "A**".
		StringBuilder nameSb = new StringBuilder(TextUtils.isEmpty(nameStr) ? "" : nameStr.substring(0, 1));
		if (!TextUtils.isEmpty(nameStr) && nameStr.length() > 1) { // 3. Show only the first character of the name, the rest as "*"
			for (int i = 1; i < nameStr.length(); i++) {
				nameSb.append("*");
			}
		}
		nameTv.setText(nameSb.toString());
		idTv.setText(idStr);
	}

}
