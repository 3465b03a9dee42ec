/*
 * Holds the account-settings rules shared by the settings list: which bit of
 * AccountInfo.getLevel() marks each sign-in method as set, what label and icon name each item
 * gets, and where a tap on an item leads. getLevelCheckNum supplies the bit that getItemNameString
 * and onItemClick test with (level & bit) == bit. All three switch on the same id constants.
 * onItemClick starts screens with the RequestCode values so the calling Activity can tell their
 * results apart. createShowedAccount separately masks an account string for display.
 */
package com.sydelix.lcm.store.dena.auth.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydelix.lcm.base.store.callback.BindCallBack;
import com.sydelix.lcm.base.store.utils.ApkUtils;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.store.utils.StoreConst;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.store.dena.auth.LoginManager;
import com.sydelix.lcm.store.dena.auth.realname.RealNameAuthenticationActivity;
import com.sydelix.lcm.store.dena.auth.realname.RealNameInfo;
import com.sydelix.lcm.store.dena.auth.settings.email.BindEmailActivity;
import com.sydelix.lcm.store.dena.auth.settings.email.ModifyEmailActivity;
import com.sydelix.lcm.store.dena.auth.settings.logout.LogoutUtils;
import com.sydelix.lcm.store.dena.auth.settings.mobile.BindMobileActivity;
import com.sydelix.lcm.store.dena.auth.settings.mobile.ModifyMobileActivity;
import com.sydelix.lcm.store.dena.auth.settings.password.ModifyPasswordActivity;
import com.sydelix.lcm.store.dena.auth.settings.password.SetPasswordActivity;
import com.sydelix.lcm.store.dena.auth.settings.realname.RealNameInfoDisplayAcitivity;
import com.sydelix.lcm.store.dena.auth.settings.wechat.BindWXActivity;

public class AccountUtils {

    /**
     * Keys for intent extras; onItemClick puts the phone, email, user id and real-name values
     * under several of them.
     */
    public static final String key_phone_number = "phone_number";
    public static final String key_dena_id = "dena_id";
    public static final String key_account_info = "account";
    public static final String key_email = "email";
    public static final String key_hasRealName="hasRealName";
    public static final String key_realNameType="realNameType";
    public static final String key_real_name="real_name";
    public static final String key_realNameCredential="realNameCredential";

    /**
     * Item ids as read from the AccountInfo item list; getLevelCheckNum, getItemNameString and
     * onItemClick switch on these values.
     */
    public static final String password = "password";
    public static final String phone = "phone";
    public static final String email = "email";
    public static final String wechat = "wechat";
    public static final String facebook = "facebook";
    public static final String qq = "qq";
    public static final String google = "google";
    public static final String logout = "logout";
    public static final String realname = "realname";

    private static final String prefix_icon_resid = "dena_store_settings_account_";

    /**
     * Maps a bindable item id to its single bit in the level mask, and logout, realname and
     * unknown ids give 0. A null id throws NullPointerException, as a switch on a String does.
     * Example: level 5 has password (1) and email (4) set but not phone (2).
     */
    public static int getLevelCheckNum(String id) {
        switch (id) {
            case password:
                return 1;
            case phone:
                return 2;
            case email:
                return 4;
            case wechat:
                return 8;
            case facebook:
                return 16;
            case qq:
                return 32;
            case google:
                return 64;
            default:
                return 0;
        }
    }

    /**
     * An http URL passes through unchanged. Anything else, including null, becomes a resource
     * name; for example, id phone gives dena_store_settings_account_phone.
     */
    public static String getItemIconResId(String id, String imageUrl) {
        if (imageUrl != null && imageUrl.startsWith("http")) {
            return imageUrl;
        }
        return new StringBuilder().append(prefix_icon_resid).append(id).toString();
    }
    /**
     * Bound phone and email items show the stored number or address, and the other items show a
     * set, modify, bind or linked string. WeChat also counts as linked when getUniId is non-empty,
     * even without its level bit. Real-name status comes from getHasRealName() == 1, not from the
     * level. qq, google and unknown ids fall through to an empty string. Example: level 3 gives
     * the modify-password label for password and the phone number for phone, while email gets the
     * bind-email label.
     */
    public static String getItemNameString(Context mContext, AccountInfo accountInfo, String id){
        int levelCheckNum = AccountUtils.getLevelCheckNum(id);
        LCMLog.d("id="+id+"--->levelCheckNum: "+levelCheckNum);
        LCMLog.d("id="+id+"--->level: "+accountInfo.getLevel());
        switch (id) {
            case password:
                if ((accountInfo.getLevel() & levelCheckNum) == levelCheckNum) {
                    return LCMResource.getInstance(mContext).getString("settings_account_info_modify_password");
                } else {
                    return LCMResource.getInstance(mContext).getString("settings_account_info_set_password");
                }
            case phone:
                if ((accountInfo.getLevel() & levelCheckNum) == levelCheckNum) {
                    return accountInfo.getPhoneNo();
                } else {
                    return LCMResource.getInstance(mContext).getString("settings_account_info_bind_mobile");
                }
            case email:
                if ((accountInfo.getLevel() & levelCheckNum) == levelCheckNum) {
                    return accountInfo.getEmail();
                } else {
                    return LCMResource.getInstance(mContext).getString("settings_account_info_bind_email");
                }
            case wechat:
                if ((accountInfo.getLevel() & levelCheckNum) == levelCheckNum || !TextUtils.isEmpty(accountInfo.getUniId())) {
                    return LCMResource.getInstance(mContext).getString("settings_account_has_linked");
                } else {
                    return LCMResource.getInstance(mContext).getString("settings_account_info_bind_weixin");
                }
            case facebook:
                if ((accountInfo.getLevel() & levelCheckNum) == levelCheckNum) {
                    return LCMResource.getInstance(mContext).getString("settings_account_has_linked");
                } else {
                    return LCMResource.getInstance(mContext).getString("settings_account_info_bind_facebook");
                }
            case logout:
                return LCMResource.getInstance(mContext).getString("settings_account_info_logout");
            case realname:
                if (accountInfo.getHasRealName()==1){
                    return LCMResource.getInstance(mContext).getString("settings_account_info_real_name_authed");
                }else {
                    return LCMResource.getInstance(mContext).getString("settings_account_info_real_name_no_auth");
                }
            default:
                break;
        }
        return "";
    }

    /**
     * Routes a tap by the item id at position. For phone, email, WeChat and Facebook, a bound item
     * goes to its modify screen, info screen or toast. An unbound one first sends a user whose
     * password bit is clear to SetPasswordActivity. Only with the password set does the bind
     * screen or bind flow start. In each branch the last else-if is the exact complement of the
     * one before it, so one of the three paths always runs. qq, google and unknown ids do nothing.
     */
    public static void onItemClick(Activity activity, AccountInfo accountInfo, int position, final BindCallBack bindCallBack) {
        String id = accountInfo.getItemList().get(position).getId();
        int levelCheckNum = AccountUtils.getLevelCheckNum(id);
        LCMLog.d("id="+id+"--->onItemClick==>levelCheckNum: "+levelCheckNum);
        LCMLog.d("id="+id+"--->onItemClick==>level: "+accountInfo.getLevel());
        // Created up front and filled per branch; the WeChat-bound branch replaces it with a fresh
        // explicit intent.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        switch (id) {
            case AccountUtils.password:
                if ((accountInfo.getLevel() & levelCheckNum) == levelCheckNum) {//密码 已设置
                    intent.setClass(activity, ModifyPasswordActivity.class);
                    activity.startActivityForResult(intent, AccountUtils.RequestCode.CODE_MODIFY_PASSWORD);
                } else {
                    intent.setClass(activity, SetPasswordActivity.class);
                    activity.startActivityForResult(intent, AccountUtils.RequestCode.CODE_SET_PASSWORD);
                }
                break;
            case AccountUtils.phone:
                if ((accountInfo.getLevel() & levelCheckNum) == levelCheckNum) {//手机 已设置
                    // The modify screen receives the current number and the user id, both as
                    // strings.
                    bundle.putString(AccountUtils.key_phone_number, accountInfo.getPhoneNo());
                    bundle.putString(AccountUtils.key_dena_id, String.valueOf(accountInfo.getUserId()));
                    intent.putExtras(bundle);
                    intent.setClass(activity, ModifyMobileActivity.class);
                    activity.startActivityForResult(intent, AccountUtils.RequestCode.CODE_PHONE);
                } else if ((accountInfo.getLevel() & AccountUtils.getLevelCheckNum(AccountUtils.password)) == 0) { //若未绑定手机，且未设置密码，先设置密码
                    intent.setClass(activity, SetPasswordActivity.class);
                    activity.startActivityForResult(intent, AccountUtils.RequestCode.CODE_SET_PASSWORD);
                } else if ((accountInfo.getLevel() & AccountUtils.getLevelCheckNum(AccountUtils.password)) == AccountUtils.getLevelCheckNum(AccountUtils.password)) {//若未绑定手机，且已设置密码，直接进入手机绑定页
                    intent.setClass(activity, BindMobileActivity.class);
                    activity.startActivityForResult(intent, AccountUtils.RequestCode.CODE_PHONE);
                }
                break;
            // Example: at level 1, bit 4 is clear and bit 1 is set, so a tap on email opens
            // BindEmailActivity with request code 20.
            case AccountUtils.email:
                if ((accountInfo.getLevel() & levelCheckNum) == levelCheckNum) {//邮箱 已绑定
                    bundle.putString(AccountUtils.key_email, accountInfo.getEmail());
                    bundle.putString(AccountUtils.key_dena_id, String.valueOf(accountInfo.getUserId()));
                    intent.putExtras(bundle);
                    intent.setClass(activity, ModifyEmailActivity.class);
                    activity.startActivityForResult(intent, AccountUtils.RequestCode.CODE_EMAIL);
                } else if ((accountInfo.getLevel() & AccountUtils.getLevelCheckNum(AccountUtils.password)) == 0) {//若未绑定邮箱，且未设置密码，先设置密码
                    intent.setClass(activity, SetPasswordActivity.class);
                    activity.startActivityForResult(intent, AccountUtils.RequestCode.CODE_SET_PASSWORD);
                } else if ((accountInfo.getLevel() & AccountUtils.getLevelCheckNum(AccountUtils.password)) == AccountUtils.getLevelCheckNum(AccountUtils.password)) {//若未绑定邮箱，且已设置密码，直接进入邮箱绑定页
                    intent.setClass(activity, BindEmailActivity.class);
                    activity.startActivityForResult(intent, AccountUtils.RequestCode.CODE_EMAIL);
                }
                break;
            case AccountUtils.wechat:
                if ((accountInfo.getLevel() & levelCheckNum) == levelCheckNum || !TextUtils.isEmpty(accountInfo.getUniId())) {//微信 已绑定,//跳转到已绑定微信页面
                    // Started without a request code, so no result comes back to the caller.
                    intent = new Intent(activity, BindWXActivity.class);
                    activity.startActivity(intent);
                } else if ((accountInfo.getLevel() & AccountUtils.getLevelCheckNum(AccountUtils.password)) == 0) {//若未绑定微信，且未设置密码，先设置密码
                    intent.setClass(activity, SetPasswordActivity.class);
                    activity.startActivityForResult(intent, AccountUtils.RequestCode.CODE_SET_PASSWORD);
                } else if ((accountInfo.getLevel() & AccountUtils.getLevelCheckNum(AccountUtils.password)) == AccountUtils.getLevelCheckNum(AccountUtils.password)) {//若未绑定微信，已设置密码，先判断是否安装微信
                    // When WeChat is missing, the method toasts and returns before bind is called,
                    // so bindCallBack is not passed on.
                    if (!ApkUtils.isWechatInstalled(activity)) {
                        ToastUtils.toast(activity, LCMResource.getInstance(activity).getString("settings_bind_weixin_uninstall_wechat_app"));
                        return;
                    }
                    LoginManager.getInstance().bind(activity, "wechat", bindCallBack);
                }
                break;
            case AccountUtils.facebook:
                // A bound Facebook account only gets a toast here, with no screen to open.
                if ((accountInfo.getLevel() & levelCheckNum) == levelCheckNum) {//facebook 已绑定
                    ToastUtils.toast(activity, LCMResource.getInstance(activity).getString("settings_account_info_has_binded_facebook"));
                } else if ((accountInfo.getLevel() & AccountUtils.getLevelCheckNum(AccountUtils.password)) == 0) {//若未绑定FaceBook，且未设置密码，先设置密码
                    intent.setClass(activity, SetPasswordActivity.class);
                    activity.startActivityForResult(intent, AccountUtils.RequestCode.CODE_SET_PASSWORD);
                } else if ((accountInfo.getLevel() & AccountUtils.getLevelCheckNum(AccountUtils.password)) == AccountUtils.getLevelCheckNum(AccountUtils.password)) {//若未绑定FaceBook，且已设置密码，直接绑定FaceBook
                    LoginManager.getInstance().bind(activity, "facebook", bindCallBack);
                }
                break;
            case AccountUtils.logout:
                LogoutUtils.showLogoutDialog(activity);
                break;
            // Verified: the real-name info; otherwise the real-name screen of the type the login
            // gave, whose result (request 21) AccountActivity applies.
            case AccountUtils.realname:
                intent.putExtra(AccountUtils.key_realNameType, RealNameInfo.getInstanse(activity).getRealNameType());
                if (accountInfo.getHasRealName() == 1) {
                    intent.putExtra(AccountUtils.key_hasRealName, true);
                    intent.putExtra(AccountUtils.key_realNameCredential, accountInfo.getRealNameCredential());
                    intent.setClass(activity, RealNameInfoDisplayAcitivity.class);
                    activity.startActivity(intent);
                } else {
                    intent.setClass(activity, RealNameAuthenticationActivity.class);
                    activity.startActivityForResult(intent, AccountUtils.RequestCode.CODE_REAL_NAME);
                }
                break;
            default:
                break;
        }
    }
    /**
     * An empty account yields pseudoAccount, and an email is shown whole. Otherwise loginTypeTag
     * must be non-null. Mobile masking keeps the length: over 10 characters keep the first 3 and
     * last 4, so 12345678901 becomes 123****8901. 7 to 10 characters keep the first 2 and last 3,
     * so 12345678 becomes 12***678. 6 or fewer characters are shown unmasked.
     */
    public static String createShowedAccount(Context mContext, String account, String pseudoAccount, String loginTypeTag) {
        if (TextUtils.isEmpty(account)) return pseudoAccount;
        StringBuilder sb = new StringBuilder();
        int length = account.length();
        if (DenaStoreUtils.isEmail(account)) {
            sb.append(account);
        } else if (loginTypeTag.equals("mobile")) {
            if (length > 10) {
                sb.append(account.substring(0, 3));
                for (int i = 0; i < length - 7; i++) {
                    sb.append("*");
                }
                sb.append(account.substring(length - 4));
            } else if (length > 6) {
                sb.append(account.substring(0, 2));
                for (int i = 0; i < length - 5; i++) {
                    sb.append("*");
                }
                sb.append(account.substring(length - 3));
            } else {
                sb.append(account);
            }
        } else {
            // Other login types mask only an 11-character account, with the same 3 and 4 split,
            // when the region is cn in any case. Every other account falls back to pseudoAccount.
            if (LCMAppInfoUtils.getRegion(mContext).equalsIgnoreCase("cn") && account.length() == 11) {
                sb.append(account.substring(0, 3));
                for (int i = 0; i < length - 7; i++) {
                    sb.append("*");
                }
                sb.append(account.substring(length - 4));
            } else {
                sb.append(pseudoAccount);
            }
        }
        return sb.toString();
    }
    /**
     * Request codes that onItemClick passes to startActivityForResult, so the caller's
     * onActivityResult can tell the screens apart.
     */
    public interface RequestCode {
        int CODE_SET_PASSWORD = 17;
        int CODE_MODIFY_PASSWORD = 18;
        int CODE_PHONE = 19;
        int CODE_EMAIL = 20;
        int CODE_REAL_NAME = 21;
        int CODE_BIND_THIRD_ACCOUNT = 22;
    }

    /**
     * Result codes; CODE_ACCOUNT_INFO takes its value from StoreConst, so it always matches that
     * shared constant.
     */
    public interface ResultCode {
        int CODE_PHONE = 35;
        int CODE_EMAIL = 36;
        int CODE_ACCOUNT_INFO = StoreConst.CODE_ACCOUNT_INFO;
    }
}
