/*
 * Collects shared constants for the store module: request and response key names, preference file
 * and key names, and request-type codes for sending verification messages. It also holds real-name
 * check types, intent action suffixes and result codes for a sign-in flow, and modes for the
 * password screen. DenaStoreUtils uses SSO_TOKEN_DENA_STORE and SSO_LOGINMETHOD_DENA_STORE as the
 * preference keys for the stored SSO token and login method.
 */
package com.sydelix.lcm.base.store.utils;

public class StoreConst {

    /**
     * Key names used to read or write fields of request and response data; each name is the exact
     * string the data uses.
     */
    public static final String key_appid = "appid";
    public static final String key_code = "code";
    public static final String key_message = "message";
    public static final String key_openid = "openid";
    public static final String key_openKey = "openKey";
    public static final String key_dToken = "dToken";
    public static final String key_loginMethod = "loginMethod";
    public static final String key_password = "password";
    public static final String key_account = "account";
    public static final String key_flag = "flag";
    public static final String key_credential = "credential";
    public static final String key_error_code = "error_code";

    /**
     * From here through key_unionId the fields are not final, so any code can reassign them at run
     * time; 0x20 is 32.
     */
    public static int CODE_ACCOUNT_INFO = 0x20;
    public static String key_level = "level";
    public static String key_level_type = "levelType";
    public static String key_email = "email";
    public static String key_phoneNo = "phoneNo";
    public static String key_unionId = "unionId";
    public static final String STORE_LOGIN_METHOD_DENA_A_CN = "DENA_A_CN";
    /**
     * A preference file name and two key names that share the LCM_GOOGLE_STORE prefix.
     */
    public static final String GOOGLE_STORE_SHARED_PREFERENCES = "LCM_GOOGLE_STORE_SHARED_PREFERENCES";
    public static final String GOOGLE_STORE_USER_NAME = "LCM_GOOGLE_STORE_USER_NAME";
    public static final String GOOGLE_STORE_USER_NAME_KEEP_SYNC_WITH_DEVICE = "LCM_GOOGLE_STORE_USER_NAME_KEEP_SYNC_WITH_DEVICE";
    public static final String SIG_KEY = "YOUR_SIG_KEY";
    //下发短信 验证码类型
    public static final int SEND_VERIFY_API_TYPE_BIND_MOBILE = 1; //绑定手机使用
    public static final int SEND_VERIFY_API_TYPE_MOBILE_QUICK_LOGIN = 3; //手机快捷登录
    public static final int SEND_VERIFY_API_TYPE_FORGET_PASSWORD = 4; //忘记密码
    public static final int SEND_VERIFY_API_TYPE_REAL_NAME = 6; //实名认证
    public static final int SEND_VERIFY_API_TYPE_MODIFY_MOBILE = 10; //更换手机号


    //服务器信息（当前写在客户端中）
    public static final String SERVER_KEY_FORGOT_PWD = "YOUR_SERVER_KEY_FORGOT_PWD";

    /**
     * Starts with a dot, so on its own it is not a complete action name.
     */
    public static final String ACTION_WECHAT_LOGIN_OR_BIND = ".action.wechat.login_or_bind";
    public static final String FLAG_WECHAT_LOGIN = "flag.auth.wechat.login";
    public static final String FLAG_WECHAT_BIND = "flag.auth.wechat.bind";

    public static final String ACTION_WECHAT_SHARE = ".action.wechat.share";

    /**
     * Result codes for the login flow named by these constants: 0 means success, -2 cancel and -4
     * failure.
     */
    public static final int ERROR_CODE_LOGIN_WECHAT_SUCCESS = 0;
    public static final int ERROR_CODE_LOGIN_WECHAT_CANCEL = -2;
    public static final int ERROR_CODE_LOGIN_WECHAT_FAILURE = -4;

    //实名认证类型
    public static final int REAL_NAME_TYPE_PHONE = 1; //只验证手机号
    public static final int REAL_NAME_TYPE_ID = 2; //只验证身份证号
    public static final int REAL_NAME_TYPE_PHONE_AND_ID = 3; //手机号和身份证号联合验证


    /**
     * Preference keys that DenaStoreUtils reads and writes through DenaStorePreferencesUtil in
     * getSsoToken, saveSsoToken, getSsoLoginMethod and saveSsoLoginMethod.
     */
    public static final String SSO_TOKEN_DENA_STORE = "sso_token_dena_store";

    public static final String SSO_LOGINMETHOD_DENA_STORE = "sso_login_method_dena_store";

    //0:设置密碼
    public static final int TYPE_SET_PWD = 0;
    //1:更新密碼
    public static final int TYPE_MODIFY_PWD = 1;
}
