/*
 * Shows the signed-in user's account page. A delayed GET fetches the account info, and Gson parses
 * it into the AccountInfo held in mUserInfo. That object then fills the nickname field, the uid,
 * the safety level and a grid of function items. A tap on a grid item goes through
 * AccountUtils.onItemClick, which may hand login parameters on to SettingsTask.bindThirdAccount,
 * with a toast for each known error. A nickname edit is committed with the enter key or by tapping
 * the root layout, then posted to the server. Results from launched activities and from binds pass
 * through handleResult, which updates mUserInfo, rebuilds the item names and icons, and refreshes
 * the adapter.
 */
package com.sydelix.lcm.store.dena.auth.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtarel.permission.PermissionUtils;
import com.sydelix.lcm.base.countrycode.CountryCodeDialog;
import com.sydelix.lcm.base.store.callback.BindCallBack;
import com.sydelix.lcm.base.store.utils.AuthApi;
import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.store.utils.StoreConst;
import com.sydelix.lcm.base.utils.DenaBaseSpUtil;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.NetworkUtils;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.store.dena.auth.LoginManager;
import com.sydelix.lcm.store.dena.auth.settings.SettingsTask;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every view lookup and every string or color comes from LCMResource by resource name, so each
 * name used here must exist in the host's resources.
 */
public class AccountActivity extends Activity {
    private static final String TAG = "AccountActivity";
    /**
     * Same object as this; it is kept so that anonymous listeners and callbacks can reach the
     * activity without writing AccountActivity.this.
     */
    private Activity mActivity;
    private EditText nickNameEt;
    private TextView accountSLvTv;
    private TextView accountUidTv;
    private GridView funcGv;
    private ImageView safetyLvIv;
    private LinearLayout accountInfoLl;

    private LCMResource mRes;
    /**
     * Stays null until initFuncList runs inside initView, which is why handleResult checks it
     * before refreshing.
     */
    private AccountAdapter mFuncAdapter;
    /**
     * Stays null until a response parses; the grid handler, the nickname listeners and
     * handleResult all read and change this one shared instance.
     */
    private AccountInfo mUserInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        mRes = LCMResource.getInstance(this);
        setContentView(mRes.getLayoutForId("activity_dena_store_user_info"));

        ImageView closeIv = findViewById(mRes.getId("account_info_close"));
        funcGv = findViewById(mRes.getId("account_fun_gridview"));
        ImageView changeCountry = findViewById(mRes.getId("account_title_change_country"));
        nickNameEt = findViewById(mRes.getId("account_info_nickname"));
        accountSLvTv = findViewById(mRes.getId("account_info_safety_level_txt"));
        accountUidTv = findViewById(mRes.getId("account_info_uid"));
        safetyLvIv = findViewById(mRes.getId("account_info_safety_level_image"));
        accountInfoLl = findViewById(mRes.getId("account_info_rootview"));

        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // The request is posted through closeIv's message queue and runs 100 ms later on the UI
        // thread, not directly inside onCreate.
        closeIv.postDelayed(new Runnable() {
            @Override
            public void run() {
                getAccountInfoData();
            }
        }, 100l);



        // 换区功能只对指定渠道且已选择过区域时开放
        String channelId = LCMAppInfoUtils.getStoreType(getApplicationContext());
        // True for either of the two channel ids; the button also needs the stored flag below, so
        // both must hold for it to show.
        boolean isTaiwan = "ONESTORE2".equals(channelId)
                    || "LCM_A_TW".equals(channelId);
        boolean hasAlreadyChooseChannel = DenaBaseSpUtil.getInstanse(this).getCommonBoolean(
                "hasAlreadyShowedCountryCodeDialog");
        if (isTaiwan && hasAlreadyChooseChannel) {
            changeCountry.setVisibility(View.VISIBLE);
            changeCountry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCountryChoseDialog();
                }
            });

        } else {
            changeCountry.setVisibility(View.GONE);
        }

    }

    private void showCountryChoseDialog() {
        // The dialog closes on back but not on a tap outside it.
        CountryCodeDialog countryCodeDialog = new CountryCodeDialog(this);
        countryCodeDialog.setCancelable(true);
        countryCodeDialog.setCanceledOnTouchOutside(false);
        countryCodeDialog.show();
    }

    /**
     * Listeners are wired only after a non-null response parses into a non-null AccountInfo, so
     * before that, taps on the nickname, root layout or grid do nothing.
     */
    private void initView(String response) {
        if (response != null) {
            Gson gson = new Gson();
            // Gson can return null here, for example for an empty body, and then the method stops
            // with only a log line.
            mUserInfo = gson.fromJson(response, AccountInfo.class);
            if (mUserInfo == null) {
                LCMLog.d("UserInfo is null ，can't go on ！");
                return;
            }

            // A tap outside the field commits the edit only while the field is focusable, that is,
            // after a tap on the field has enabled editing; a successful save turns focusability
            // off again.
            accountInfoLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LCMLog.d("AccountActivity", "accountInfoLl >> onClick");
                    if (nickNameEt.isFocusable()) {
                        modifyNickNameAndValidate(v);
                    }
                }
            });

            String nickName = mUserInfo.getNickName();
            // An empty nickname shows the placeholder as the field's hint, so committing the field
            // unchanged sends no name.
            if (TextUtils.isEmpty(nickName)) {
                nickName = mRes.getString("settings_account_set_nickname");
                nickNameEt.setHint(nickName);
            }

            // The raw nickname is used here, not the placeholder, so an empty name leaves the text
            // empty and the hint shows.
            nickNameEt.setText(mUserInfo.getNickName());
            // Each tap makes the field focusable, focuses it, asks for the keyboard and installs a
            // fresh key listener that replaces the previous one.
            nickNameEt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nickNameEt.getText().toString();
                    nickNameEt.setFocusable(true);
                    nickNameEt.setFocusableInTouchMode(true);
                    nickNameEt.requestFocus();

                    showSoftInput(nickNameEt);

                    nickNameEt.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // ENTER commits and is consumed; any other key returns false so the
                            // EditText handles it as usual.
                            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                modifyNickNameAndValidate(v);
                                return true;
                            }
                            return false;
                        }
                    });
                }
            });

            accountUidTv.setText(String.valueOf(mUserInfo.getUserId()));

            safetyLvIv.setVisibility(View.VISIBLE);
            // The drawable's level is set to the level type, so a level-aware drawable chooses its
            // image from that number.
            safetyLvIv.getDrawable().setLevel(mUserInfo.getLevelType());
            initLevelType(mUserInfo.getLevelType());

            // Runs before the item click listener is set, so the grid has an adapter built from
            // the current mUserInfo.
            initFuncList();
            funcGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    // The position indexes the item list that initFuncList built, and AccountUtils
                    // decides the action for it. A successful authorization passes the login
                    // method and parameters, which are forwarded unchanged to the bind request.
                    AccountUtils.onItemClick(mActivity, mUserInfo, position, new BindCallBack() {
                        @Override
                        public void onSuccess(final String loginMethod, Map<String, Object> params, String result) {
                            LCMLog.d("result: " + result);
                            // 执行绑定请求
                            SettingsTask.getInstance(mActivity).bindThirdAccount(loginMethod, params, new SettingsTask.OnBindWechat() {
                                @Override
                                public void onSuccess(int requestCode, int resultCode, Intent data) {
                                    // Only the wechat and facebook methods get a success toast;
                                    // every successful bind still goes on to handleResult.
                                    if ("wechat".equals(loginMethod)) {
                                        ToastUtils.toast(mActivity.getApplicationContext(),
                                                mRes.getString("settings_account_info_bind_weixin_success"));
                                    } else if ("facebook".equals(loginMethod)) {
                                        ToastUtils.toast(mActivity.getApplicationContext(),
                                                mRes.getString("settings_account_success_bind_facebook_msg"));
                                    }
                                    LCMLog.d("bindThirdAccount result: requestCode " + requestCode);
                                    LCMLog.d("bindThirdAccount result: resultCode " + resultCode);
                                    // Passing the bind's codes through handleResult means a bind
                                    // result updates mUserInfo and the grid the same way an
                                    // activity result does.
                                    handleResult(requestCode, resultCode, data);
                                }

                                @Override
                                public void onError(DStoreError error) {
                                    if (null == error) {
                                        return;
                                    }
                                    // Each known bind error maps to one toast. An invalid bind
                                    // method is only logged, and any other type is ignored.
                                    switch (error.getErrorType()) {
                                        /**
                                         * 授权错误
                                         */
                                        case STORE_AUTH_ERROR:
                                            ToastUtils.toast(mActivity,
                                                    mRes.getString("settings_store_auth_error"));
                                            break;

                                        /**
                                         * 网络错误
                                         */
                                        case NETWORK_ERROR:
                                            ToastUtils.toast(mActivity,
                                                    mRes.getString("dena_store_base_common_error_without_net"));
                                            break;

                                        /**
                                         * 未知错误
                                         */
                                        case SETTINGS_UNKNOWN_ERROR:
                                            ToastUtils.showShortToast(mActivity,
                                                    mRes.getString("dena_store_base_mobile_err_msg_unknow_error"));
                                            break;

                                        case SETTINGS_BIND_METHOD_INVALID:
                                            LCMLog.e("<-----绑定的登录授权方式不在允许范围内----->");
                                            break;

                                        case SETTINGS_BIND_WECHAT_ERROR:
                                            ToastUtils.toast(mActivity.getApplicationContext(),
                                                    mRes.getString("settings_account_info_bind_weixin_failed"));
                                            break;
                                        case SETTINGS_BIND_WECHAT_UNIONID_BOUND:
                                            ToastUtils.toast(mActivity.getApplicationContext(),
                                                    mRes.getString("settings_bind_wechat_has_bound_by_other_user"));
                                            break;
                                        case SETTINGS_BIND_WECHAT_DENAID_BOUND:
                                            ToastUtils.toast(mActivity.getApplicationContext(),
                                                    mRes.getString("settings_bind_user_has_bound_by_other_wechat"));
                                            break;
                                        case SETTINGS_BIND_WECHAT_WEB_BOUND:
                                            ToastUtils.toast(mActivity.getApplicationContext(),
                                                    mRes.getString("settings_bind_web_already_bind_wechat"));
                                            break;

                                        case SETTINGS_BIND_FACEBOOK_ERROR:
                                            ToastUtils.toast(mActivity.getApplicationContext(),
                                                    mRes.getString("settings_bind_facebook_fail"));
                                            break;
                                        case SETTINGS_BIND_FACEBOOK_ID_EMPTY:
                                            ToastUtils.toast(mActivity.getApplicationContext(),
                                                    mRes.getString("settings_bind_facebook_id_empty"));
                                            break;
                                        case SETTINGS_BIND_FACEBOOK_HAS_BOUND_OTHER:
                                            ToastUtils.toast(mActivity.getApplicationContext(),
                                                    mRes.getString("settings_bind_facebook_id_binded_other"));
                                            break;
                                        case SETTINGS_BIND_FACEBOOK_USER_NOT_EXIST:
                                            ToastUtils.toast(mActivity.getApplicationContext(),
                                                    mRes.getString("settings_bind_facebook_user_ont_exist"));
                                            break;
                                        case SETTINGS_BIND_FACEBOOK_INVALID_TOKEN:
                                            ToastUtils.toast(mActivity.getApplicationContext(),
                                                    mRes.getString("settings_bind_facebook_token_invalid"));
                                            break;
                                        // Error types not listed here give no feedback.
                                        default:

                                            break;
                                    }
                                }
                            });

                        }

                        @Override
                        public void onError(DStoreError e) {
                            if (null == e) {
                                return;
                            }
                            // These errors come from the authorization step, before any bind
                            // request is sent; only cancel and failure show a toast.
                            switch (e.getErrorType()) {
                                /**
                                 * 授权取消
                                 */
                                case STORE_AUTH_CANCEL:
                                    LCMLog.e("取消授权");
                                    ToastUtils.toast(mActivity.getApplicationContext(),
                                            mRes.getString("settings_store_auth_cancel"));
                                    break;
                                /**
                                 * 授权失败
                                 */
                                case STORE_AUTH_ERROR:
                                    LCMLog.e("授权失败");
                                    ToastUtils.toast(mActivity.getApplicationContext(),
                                            mRes.getString( "settings_store_auth_error"));
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            });
        } else {
            // Reached when the success callback delivers a null body; the page stays empty apart
            // from this toast.
            LCMLog.e(TAG, "get account info null.");
            ToastUtils.showLongToast(this, mRes.getString("settings_get_account_info_null"));
        }
    }

    /**
     * Trims before checking, so "  Ann " is sent as "Ann". A blank entry only shows a warning,
     * keeps the keyboard up and sends nothing.
     */
    public void modifyNickNameAndValidate(View v) {
        String nickNameTxt = nickNameEt.getText().toString().trim();
        LCMLog.d(TAG, "nickNameEdit: " + nickNameTxt);
        if (TextUtils.isEmpty(nickNameTxt)) {
            ToastUtils.showLongToast(getApplicationContext(),
                    mRes.getString("settings_account_nickname_length_null_warning"));
        } else {
            hideSoftInput(v);
            modifyNickName(nickNameTxt);
        }
    }

    public void hideSoftInput(View v) {
        // The window token comes from the view that triggered the commit, and the hide call is
        // made only while the input method reports itself active.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    public void showSoftInput(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);

    }

    /**
     * Level types 1 to 4 map to resource suffixes 0 to 3; for example, lvType 3 uses color_2 and
     * type_2. Any other value, including 0, shows the type_4 text with no color span.
     */
    public void initLevelType(int lvType) {
        switch (lvType) {
            case 1:
                setLvTxtAndColor("settings_account_info_safety_level_txt_color_0",
                        "settings_account_info_safety_level_type_0");
                break;
            case 2:
                setLvTxtAndColor("settings_account_info_safety_level_txt_color_1",
                        "settings_account_info_safety_level_type_1");
                break;
            case 3:
                setLvTxtAndColor("settings_account_info_safety_level_txt_color_2",
                        "settings_account_info_safety_level_type_2");
                break;
            case 4:
                setLvTxtAndColor("settings_account_info_safety_level_txt_color_3",
                        "settings_account_info_safety_level_type_3");
                break;
            default:
                accountSLvTv.setText(mRes.getString("settings_account_info_safety_level_type_4"));
                break;
        }
    }

    /**
     * Colors the text after the first colon through the end. For "Level:High" (length 10), indexOf
     * gives 5, so the span covers 6 to 10, which is "High". With no colon, indexOf returns -1, the
     * start becomes 0, and the whole string is colored.
     */
    public void setLvTxtAndColor(String colorResStr, String textResStr) {
        String lvStr = mRes.getString(textResStr);
        LCMLog.d(TAG, "lvStr: " + lvStr);
        int lvStrLen = lvStr.length();
        int lvTxtIndex = lvStr.indexOf(":") + 1;
        SpannableStringBuilder spanStr = new SpannableStringBuilder(lvStr);
        spanStr.setSpan(new ForegroundColorSpan(mRes.getColorRes(colorResStr)), lvTxtIndex, lvStrLen,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        accountSLvTv.setText(spanStr);
    }

    /**
     * An absent or empty server list falls back to the built-in defaults; otherwise the server's
     * items are sorted and decorated. A new adapter is created on every call.
     */
    public void initFuncList() {
        if (mUserInfo.getItemList() == null || mUserInfo.getItemList().size() == 0) {
            initBaseFunc();

        } else {
            List<AccountInfo.ItemListBean> itemList = mUserInfo.getItemList();
            // Sorts in place by the bean's natural ordering, and this is the same list mUserInfo
            // holds.
            Collections.sort(itemList);
            updateDataForUserInfo(itemList);
            LCMLog.d("final data List: " + new Gson().toJson(mUserInfo));
        }

        mFuncAdapter = new AccountAdapter(this, mUserInfo);
        funcGv.setAdapter(mFuncAdapter);
    }

    /**
     * Replaces each item's iconUrl with the value AccountUtils returns for its id and current url,
     * and recomputes its name from the id and the current mUserInfo. This is why handleResult
     * calls it after changing the account fields.
     */
    private void updateDataForUserInfo(List<AccountInfo.ItemListBean> itemList) {
        for (int i = 0; i < itemList.size(); i++) {
            String id = itemList.get(i).getId();
            String iconUrl = itemList.get(i).getIconUrl();
            itemList.get(i).setIconUrl(AccountUtils.getItemIconResId(id, iconUrl));
            itemList.get(i).setName(AccountUtils.getItemNameString(mActivity, mUserInfo, id));
        }
        // The list is already the one mUserInfo holds; setting it again stores the same reference.
        mUserInfo.setItemList(itemList);
    }

    /**
     * The order is fixed: password, phone, email, facebook unless the region is "cn", then logout.
     * That gives five items outside cn and four in cn, each with an icon resolved from a null url.
     */
    public void initBaseFunc() {
        List<String> defaultBtnIdList = new ArrayList<>();
        defaultBtnIdList.add("password");
        defaultBtnIdList.add("phone");
        defaultBtnIdList.add("email");
        if (!"cn".equals(LCMAppInfoUtils.getRegion(mActivity))) {
            defaultBtnIdList.add("facebook");
        }
        defaultBtnIdList.add("logout");

        List<AccountInfo.ItemListBean> itemListBeanList = new ArrayList<>();
        for (int i = 0; i < defaultBtnIdList.size(); i++) {
            AccountInfo.ItemListBean itemBean = new AccountInfo.ItemListBean();
            String id = defaultBtnIdList.get(i);
            itemBean.setId(id);
            itemBean.setIconUrl(AccountUtils.getItemIconResId(id, null));
            itemBean.setName(AccountUtils.getItemNameString(mActivity, mUserInfo, id));
            itemListBeanList.add(itemBean);
        }

        mUserInfo.setItemList(itemListBeanList);
    }

    /**
     * A GET with no parameters; on success the body goes to initView, and on failure it is only
     * logged, so the page keeps its empty views.
     */
    private void getAccountInfoData() {
        String getAccountInfoApi = AuthApi.getUserInfoApi();
        LCMLog.i(TAG, "get accountInfo request/url=" + getAccountInfoApi);
        HttpHelper.obtain().get(getAccountInfoApi, null, new IHttpCallBack() {
            @Override
            public void onSuccess(String result) {
                LCMLog.i(TAG, "get accountInfo success. response=" + result);
                AccountActivity.this.initView(result);
            }

            @Override
            public void onFailure(HttpError e) {
                LCMLog.e(TAG, "get accountInfo error" + e);
            }
        });
    }

    /**
     * An empty API address sends nothing and gives no feedback. On success the field shows the
     * sent name and loses focusability, which disables the root-layout commit until the field is
     * tapped again.
     */
    private void modifyNickName(final String nickNameStr) {
        String modifyNickNameApi = AuthApi.getModifyNicknameApi();
        LCMLog.i(TAG, "modify account nickname request/url=" + modifyNickNameApi);
        Map<String, Object> params = new HashMap<>();
        params.put("nickName", nickNameStr);

        if (!TextUtils.isEmpty(modifyNickNameApi)) {
            HttpHelper.obtain().post(modifyNickNameApi, params, new IHttpCallBack() {
                @Override
                public void onSuccess(String result) {
                    LCMLog.i(TAG, "modify nickname success. response=" + result);
                    AccountActivity.this.nickNameEt.setText(nickNameStr);
                    AccountActivity.this.nickNameEt.setFocusable(false);
                    ToastUtils.showShortToast(AccountActivity.this.mActivity, mRes.getString("settings_account_nickname_modify_success"));
                }

                @Override
                public void onFailure(HttpError e) {
                    // Offline failures show the no-network toast; any other failure while online
                    // shows the sensitive-words message, whatever the actual cause.
                    if (!NetworkUtils.isOnline(mActivity)) {
                        ToastUtils.showShortToast(AccountActivity.this.mActivity,
                                mRes.getString( "dena_store_base_common_error_without_net"));
                    } else {
                        ToastUtils.showLongToast(AccountActivity.this.mActivity,
                                mRes.getString( "settings_account_nickname_sensitive_words"));
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LCMLog.d(TAG, "onActivityResult: requestCode: " + requestCode);
        LCMLog.d(TAG, "onActivityResult: resultCode: " + resultCode);
        handleResult(requestCode, resultCode, data);
        // 其他结果交给LoginManager处理
        if (resultCode != -9
                && resultCode != AccountUtils.ResultCode.CODE_ACCOUNT_INFO) {
            LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The first branch needs the real-name request code, result code 6001 and non-null data, and
     * it stores the credential parsed from the "result" extra. The second branch takes any request
     * code with CODE_ACCOUNT_INFO and non-null data. Both branches rebuild the items and refresh
     * the adapter.
     */
    private void handleResult(int requestCode, int resultCode, Intent data) {
        // A result that comes before the account info has loaded is not applied: the info loaded
        // afterwards comes from the server and already holds it.
        if (mUserInfo == null) {
            return;
        }
        if (requestCode == AccountUtils.RequestCode.CODE_REAL_NAME
                && resultCode == 6001
                && data != null) {
            String realNameCredential = data.getStringExtra("result");
            LCMLog.d("onActivityResult: realname: " + realNameCredential);
            Gson gson = new Gson();
            AccountInfo.RealNameCredentialBean realNameBean = gson.fromJson(realNameCredential,
                    AccountInfo.RealNameCredentialBean.class);

            // 更新AccountInfo数据
            mUserInfo.setHasRealName(1);  //同步更新用户的实名状态
            mUserInfo.setRealNameCredential(realNameBean);
            updateDataForUserInfo(mUserInfo.getItemList());
            if (mFuncAdapter != null) {
                mFuncAdapter.refreshData(mUserInfo);
            }
        } else if (resultCode == AccountUtils.ResultCode.CODE_ACCOUNT_INFO
                && null != data) {
            // A missing extra reads as 0, and a level of 0 leaves both stored level fields
            // unchanged.
            int level = data.getIntExtra(StoreConst.key_level, 0);
            int levelType = data.getIntExtra(StoreConst.key_level_type, 0);
            LCMLog.d("onActivityResult: level: " + level);
            LCMLog.d("onActivityResult: levelType: " + levelType);
            if (level != 0) {
                LCMLog.e("level return is error ,please check the level is right");
                mUserInfo.setLevel(level);
                mUserInfo.setLevelType(levelType);
            }

            // Phone, email and union id are each overwritten only when non-empty, so a missing or
            // empty extra never clears a stored value.
            String phone = data.getStringExtra(StoreConst.key_phoneNo);
            LCMLog.d("onActivityResult: phone: " + phone);
            if (!TextUtils.isEmpty(phone)) {
                mUserInfo.setPhoneNo(phone);
            }

            String email = data.getStringExtra(StoreConst.key_email);
            LCMLog.d("onActivityResult: email: " + email);
            if (!TextUtils.isEmpty(email)) {
                mUserInfo.setEmail(email);
            }

            String unionId = data.getStringExtra(StoreConst.key_unionId);
            LCMLog.d("onActivityResult: unionId: " + unionId);
            if (!TextUtils.isEmpty(unionId)) {
                mUserInfo.setUniId(unionId);
            }

            updateDataForUserInfo(mUserInfo.getItemList());
            if (mFuncAdapter != null) {
                mFuncAdapter.refreshData(mUserInfo);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LCMLog.d(TAG, "onRequestPermissionsResult requestCode: " + requestCode);
        // Only PermissionUtils.DEFAULT_REQUEST_CODE is passed on to PermissionUtils. Other
        // permission results get only the default handling.
        if (requestCode == PermissionUtils.DEFAULT_REQUEST_CODE) {
            PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
