/*
 * Builds the area-code choices offered for mobile login, each a "+"-prefixed code with a localized
 * label chosen by app region. A separate helper removes that leading plus sign from a selected
 * code.
 */
package com.sydelix.lcm.store.dena.auth.login.account.utils;

import android.content.Context;

import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.store.dena.auth.login.account.ui.AreaCode;

import java.util.ArrayList;
import java.util.List;

public class AreaCodeUtils {

    public static List<AreaCode> getAreaCodeListData(Context context) {
        List<AreaCode> areaCodeList = new ArrayList<AreaCode>();
        // Region "cn" yields a single entry from index 0. Any other region, including null, yields
        // three entries from indexes 1 to 3.
        boolean inChinaMainlandVersion = "cn".equals(LCMAppInfoUtils.getRegion(context));
        if (inChinaMainlandVersion) {
            areaCodeList.add(new AreaCode("+" + DenaStoreUtils.AREA_CODE_ARR[0], LCMResource.getInstance(context).getString("dena_store_tw_auth_mobile_text_spinner_item_CN")));
        } else {
            areaCodeList.add(new AreaCode("+" + DenaStoreUtils.AREA_CODE_ARR[1], LCMResource.getInstance(context).getString("dena_store_tw_auth_mobile_text_spinner_item_TWN")));
            areaCodeList.add(new AreaCode("+" + DenaStoreUtils.AREA_CODE_ARR[2], LCMResource.getInstance(context).getString("dena_store_tw_auth_mobile_text_spinner_item_MAC")));
            areaCodeList.add(new AreaCode("+" + DenaStoreUtils.AREA_CODE_ARR[3], LCMResource.getInstance(context).getString("dena_store_tw_auth_mobile_text_spinner_item_HK")));
        }
        return areaCodeList;
    }

    public static String codeToUnsign(String areaCode) {
        if (areaCode == null) {
            return null;
        }

        // Only one leading plus is removed, so "+123" becomes "123". A code without a plus is
        // returned unchanged, and null passes through as null.
        if (areaCode.startsWith("+")) {
            return areaCode.substring(1);
        } else {
            return areaCode;
        }
    }
}
