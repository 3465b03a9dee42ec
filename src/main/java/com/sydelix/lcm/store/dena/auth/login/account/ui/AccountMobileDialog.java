/*
 * Shows a login dialog with an account/password tab and a mobile/verification-code tab, passes the
 * input to AccountLoginUtils or MobileUtils, and shows a progress dialog when a login starts. The
 * public constructor records which tab to open; onCreate inflates the layout, finds the views,
 * applies that tab through changeTab, wires clicks and loads the area-code list.
 * AccountMobileDialogManager decides whether both tabs are offered or only one. A TimerManager
 * created in the constructor drives a Handler that turns the get-code button into a countdown and
 * back, and dismissing the dialog closes that timer.
 */
package com.sydelix.lcm.store.dena.auth.login.account.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydelix.lcm.common.TimerManager;
import com.sydelix.lcm.base.ui.CommonProgressDialog;
import com.sydelix.lcm.base.utils.EditTextUtils;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.ViewClickUtils;
import com.sydelix.lcm.store.dena.auth.login.account.AccountLoginUtils;
import com.sydelix.lcm.store.dena.auth.login.account.ForgetPasswordDialog;
import com.sydelix.lcm.store.dena.auth.login.account.mobile.MobileUtils;
import com.sydelix.lcm.store.dena.auth.login.account.utils.AccountMobileDialogManager;
import com.sydelix.lcm.store.dena.auth.login.account.utils.AreaCodeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 账号登录窗口
 */

public class AccountMobileDialog extends Dialog implements View.OnClickListener {

    private LCMResource R;
    private Context mContext;
    private View tabAcctount;//账号登录tab
    private ImageView backView;//返回按钮
    private TextView tabAccountTitle;
    private View tabAccountIndicator;
    private View accountLayout;
    private EditText accountET;
    private EditText accountPwdET;
    private TextView accountLogin;
    private TextView forgetPassword;
    /**
     * Tab requested by the public constructor, 0 for account and 1 for mobile; it is read only in
     * initView, so changing it after creation has no effect.
     */
    private int index = 0;
    private View tabMobile;
    private TextView tabMobileTitle;
    private View tabMobileIndicator;
    private View mobileLayout;
    private EditText mobileET;
    private EditText mobileCodeET;
    private TextView mobileGetCode;
    private TextView mobileLogin;
    private TextView mobileOneClick;
    private TextView areaCodeTv;
    private AreaCodeListAdapter areaAdapter;
    private PopupWindow mAreaCodePopWin;
    /**
     * Area codes for the popup list; the first entry becomes the default label, and the popup is
     * offered only when the list holds more than one code.
     */
    private List<AreaCode> mAreaCodeListDatas =  new ArrayList<AreaCode>();
    private View mobileAnchor;
    private CommonProgressDialog progressDialog;
    private TimerManager mTimerManager;
    private OnBackClickListener mOnBackClickListener;
    /**
     * Last tab applied in the two-tab layout; starting at -1 makes the first changeTab call, with
     * 0 or 1, set up the views instead of returning early.
     */
    private int curIndex = -1;
    /**
     * Length of the resend countdown, used both as the TimerManager limit and for the
     * remaining-seconds text.
     */
    private static final int MAX_TIMES = 60;

    /**
     * @param index 0: 显示用账号登录界面,1:显示手机号登录界面
     */
    public AccountMobileDialog(int index, Context context) {
        // index is set after the chained constructors finish, which is still before onCreate, so
        // initView sees it.
        this(context);
        this.index = index;
    }

    private AccountMobileDialog(Context context) {
        this(context, LCMResource.getInstance(context).getStyle("LCMBaseTransparentDialog"));
    }

    private AccountMobileDialog(Context context, int theme) {
        super(context, theme);

        mContext = context;
        R = LCMResource.getInstance(context);
        this.initTimer();
    }


    /**
     * Switches tabs only while the dialog is showing; while hidden the call is ignored and does
     * not update index, so it cannot choose the tab for a later show.
     */
    public void setPageIndex(int index) {
        if (isShowing()) {
            changeTab(index);
        }
    }

    /**
     * Fills the account field for "pwd" or the phone field for "mobile"; other values do nothing.
     * The fields are found in onCreate, so calling this before the dialog was first shown hits
     * null views.
     */
    public void setAccountComplete(String method, String account) {
        if ("pwd".equals(method)) {
            accountET.setText(account);
        } else if ("mobile".equals(method)) {
            mobileET.setText(account);
        }
    }


    public void setOnBackClickListener(OnBackClickListener listener) {
        mOnBackClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content gets a fixed width from a dimension resource and a wrapping height.
        View root = R.getLayoutForView("store_login_account_mobile_login_dialog");
        int w = this.getContext().getResources().getDimensionPixelSize(R.getDimenId("dena_login_dialog_account_mobile_width"));
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(w,  ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setContentView(root, mLayoutParams);
        this.initView();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        // Walks up the window's views: the direct parent is centred with wrapping size, the
        // grandparent is skipped, and the great-grandparent gets a transparent background so the
        // layout's shadow shows. Each step stops if a parent is missing.
        View viewParent = (View) root.getParent();
        if (viewParent != null) {
            viewParent.setLayoutParams(layoutParams);
            viewParent = (View) viewParent.getParent();
        }

        //set background transparent to make the shadow could be seen
        if (viewParent != null) {
            viewParent = (View) viewParent.getParent();
            if (viewParent != null) {
                viewParent.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // The back key may cancel the dialog, but touches outside it may not.
        setCancelable(true);
        this.setCanceledOnTouchOutside(false);
    }


    private void initView() {
        backView = (ImageView) findViewById(R.getId("account_login_dialog_back"));
        tabAcctount = (View) findViewById(R.getId("store_login_tab_account"));

        tabAccountTitle = (TextView) findViewById(R.getId("store_login_tab_account_title"));

        // These are only initial activated states; changeTab below sets the final state for the
        // chosen tab.
        tabAccountTitle.setActivated(true);
        tabAccountIndicator = (View) findViewById(R.getId("store_login_tab_account_indicator"));
        accountLayout = (View) findViewById(R.getId("store_login_tab_layout_account"));

        accountET = (EditText) findViewById(R.getId("store_login_et_account"));
        accountPwdET = (EditText) findViewById(R.getId("store_login_et_password"));
        accountLogin = (TextView) findViewById(R.getId("store_login_btn_account_login"));
        forgetPassword = (TextView) findViewById(R.getId("store_login_forget_password"));

        // The store type is compared case-insensitively by upper-casing it before the contains
        // check.
        if (LCMAppInfoUtils.getStoreType(mContext) != null
                && LCMAppInfoUtils.getStoreType(mContext).toUpperCase().contains("ONESTORE")) {
            //如果商店名字包含ONESTORE，使用不含手机号的账号输入框提示文案
            accountET.setHint(R.getString("dena_store_tw_auth_account_account_hint_no_phone"));
        }


        tabMobile = (View) findViewById(R.getId("store_login_tab_mobile"));
        tabMobileTitle = (TextView) findViewById(R.getId("store_login_tab_mobile_title"));
        tabMobileTitle.setActivated(false);
        tabMobileIndicator = (View) findViewById(R.getId("store_login_tab_mobile_indicator"));
        mobileLayout = (View) findViewById(R.getId("store_login_tab_layout_mobile"));
        mobileAnchor = findViewById(R.getId("store_login_et_mobile_ll"));
        mobileET = (EditText) findViewById(R.getId("store_login_et_mobile"));
        mobileCodeET = (EditText) findViewById(R.getId("store_login_et_verify_code"));
        // Limits input to 6 characters, the exact length MobileUtils.startLogin requires.
        EditTextUtils.setMaxLength(mobileCodeET, 6);
        mobileGetCode = (TextView) findViewById(R.getId("store_login_btn_get_code"));
        mobileLogin = (TextView) findViewById(R.getId("store_login_btn_mobile_login"));
        mobileOneClick = (TextView) findViewById(R.getId("store_login_phone_one_click"));
        mobileOneClick.setVisibility(View.INVISIBLE); // 一键登录按钮不显示
        areaCodeTv = (TextView) findViewById(R.getId("store_login_area_code_tv"));

        // changeTab needs all the tab views found above, and initAreaCodeList needs areaCodeTv.
        changeTab(index);
        initListener();
        initAreaCodeList();
    }

    private void initListener() {
        backView.setOnClickListener(this);
        tabAcctount.setOnClickListener(this);
        // The forgot-password, login and get-code buttons are registered through ViewClickUtils
        // with this dialog as the target, while the tabs, back button and area code label use
        // plain listeners.
        ViewClickUtils.clicks(forgetPassword).call(this);
        ViewClickUtils.clicks(accountLogin).call(this);

        tabMobile.setOnClickListener(this);

        ViewClickUtils.clicks(mobileGetCode).call(this);
        ViewClickUtils.clicks(mobileLogin).call(this);
        ViewClickUtils.clicks(mobileOneClick).call(this);

        areaCodeTv.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Dispatch compares the clicked id with each view's id in turn, so the first match wins.
        int id = v.getId();
        if (id == backView.getId()) {
            // Dismissing also closes the countdown timer before the listener is told.
            AccountMobileDialog.this.dismiss();
            if (mOnBackClickListener != null) {
                mOnBackClickListener.onBackClick(AccountMobileDialog.this);
            }
        } else if (id == tabAcctount.getId()) {
            changeTab(0);
        } else if (id == tabMobile.getId()) {
            changeTab(1);
        } else if (id == accountLogin.getId()) {//账号登陆
            AccountLoginUtils.getInstance(mContext).startLogin(accountET.getText().toString(), accountPwdET.getText().toString(), new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                }
            });
        } else if (id == forgetPassword.getId()) {//忘记密码
            ForgetPasswordDialog forgetPasswordDialog = new ForgetPasswordDialog(mContext);
            forgetPasswordDialog.show();
        } else if (id == mobileGetCode.getId()) {//获取验证码
            // Passes the raw phone text and the displayed area code label, together with this
            // dialog's timer, which MobileUtils starts and closes around the request.
            MobileUtils.getInstance(mContext).getVerifyCode(mobileET.getText().toString(), areaCodeTv.getText().toString(), mTimerManager);
        } else if (id == mobileLogin.getId()) {//手机登录
            // MobileUtils runs this runnable only after its checks pass, so invalid input shows a
            // toast without a progress dialog.
            MobileUtils.getInstance(mContext).startLogin(mobileET.getText().toString(), mobileCodeET.getText().toString(), new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                }
            });
        } else if (id == mobileOneClick.getId()) {//手机号一键登录
            LCMLog.d(".........点击了手机号一键登录........");
        } else if (id == areaCodeTv.getId()) {//国家代码列表
            // With one area code or none there is nothing to pick, so tapping the label does
            // nothing.
            if (mAreaCodeListDatas.size() > 1) {
                showAreaCodeListView();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mOnBackClickListener != null) {
            mOnBackClickListener.onBackClick(this);
        }
        super.onBackPressed();
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * 切换tab
     *
     * @param index 0 账号tab 1 手机号tab
     */
    private void changeTab(int index) {
        // With two tabs, the margins are re-applied on every call, an unchanged index then returns
        // early, and otherwise both tabs' activation, indicators and bodies are swapped and
        // curIndex is updated. With one tab, the index alone picks which tab stays; the other
        // tab's header and body are hidden, the indicator is hidden and curIndex is not touched.
        // For example, index 1 with a single tab leaves only the mobile form.
        if (AccountMobileDialogManager.getInstance(mContext).hasBothMobileAndAccount()) {
            // 当前有两个tab
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) tabAccountTitle.getLayoutParams();
            int marginTitle = R.getDimensionPixelSize("store_login_title_text_margin");
            param.leftMargin = marginTitle;
            param.rightMargin = 0;
            tabAccountTitle.setLayoutParams(param);

            RelativeLayout.LayoutParams paramM = (RelativeLayout.LayoutParams) tabMobileTitle.getLayoutParams();
            paramM.rightMargin = marginTitle;
            paramM.leftMargin = 0;
            tabMobileTitle.setLayoutParams(paramM);

            if (curIndex == index) { // 未切换tab
                return;
            } else if(index == 0){ // 切换到账号tab
                tabAccountTitle.setActivated(true);
                tabAccountIndicator.setVisibility(View.VISIBLE);
                accountLayout.setVisibility(View.VISIBLE);
                tabMobileTitle.setActivated(false);
                tabMobileIndicator.setVisibility(View.INVISIBLE);
                mobileLayout.setVisibility(View.GONE);

            } else { // 切换到手机tab

                tabAccountTitle.setActivated(false);
                tabAccountIndicator.setVisibility(View.INVISIBLE);
                accountLayout.setVisibility(View.GONE);
                tabMobileTitle.setActivated(true);
                tabMobileIndicator.setVisibility(View.VISIBLE);
                mobileLayout.setVisibility(View.VISIBLE);
            }
            curIndex = index;
        } else { // 只有一个tab
            if (index == 0) {// 只有账号tab
                tabAccountTitle.setActivated(true);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) tabAccountTitle.getLayoutParams();
                param.leftMargin = 0;
                param.rightMargin = 0;
                tabAccountTitle.setLayoutParams(param);
                tabAccountIndicator.setVisibility(View.INVISIBLE);
                accountLayout.setVisibility(View.VISIBLE);
                tabMobile.setVisibility(View.GONE);
                mobileLayout.setVisibility(View.GONE);
            } else { // 只有手机tab
                tabMobileTitle.setActivated(true);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) tabMobileTitle.getLayoutParams();
                param.leftMargin = 0;
                param.rightMargin = 0;
                tabMobileTitle.setLayoutParams(param);
                tabMobileIndicator.setVisibility(View.INVISIBLE);
                mobileLayout.setVisibility(View.VISIBLE);
                tabAcctount.setVisibility(View.GONE);
                accountLayout.setVisibility(View.GONE);
            }
        }
    }


    private void initAreaCodeList() {

        mAreaCodeListDatas.clear();
        mAreaCodeListDatas.addAll(AreaCodeUtils.getAreaCodeListData(mContext));
        // Requires a non-empty list, since get(0) on an empty one throws; the first code is the
        // default shown before the user picks.
        areaCodeTv.setText(mAreaCodeListDatas.get(0).getCode());
        areaAdapter = new AreaCodeListAdapter(mContext, mAreaCodeListDatas);
        areaAdapter.setOnItemClickListener(new AreaCodeListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String data, int position) {
                // The chosen code becomes the label text that getVerifyCode later reads.
                areaCodeTv.setText(data);
                hideAreaCodeListView();
            }
        });

    }

    private void showAreaCodeListView() {
        View contentView = null;
        // The popup is built once and reused; its width is copied from the phone input row at that
        // first show, so later width changes of the row are not picked up.
        if (mAreaCodePopWin == null) {
            contentView = R.getLayoutForView("store_login_area_code_popupwin_layout");
            ListView listView = (ListView) contentView.findViewById(R.getId("store_login_area_pop_list"));
            mAreaCodePopWin = new PopupWindow(contentView,
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mAreaCodePopWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            //设置点击窗口外边窗口消失
            mAreaCodePopWin.setOutsideTouchable(true);
            // 设置此参数获得焦点，否则无法点击，
            mAreaCodePopWin.setFocusable(true);
            int width = mobileAnchor.getWidth();
            mAreaCodePopWin.setWidth(width);

            listView.setAdapter(areaAdapter);

            mAreaCodePopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });
        }
        // The negative offset lifts the popup by one edit-text height; with a 40 px field the
        // popup is drawn 40 px higher than a plain drop-down below the row.
        int off = R.getDimensionPixelSize("store_login_edittext_height");
        int yOff = -off;
        mAreaCodePopWin.showAsDropDown(mobileAnchor, 0, yOff);
    }

    private void hideAreaCodeListView() {
        if (mAreaCodePopWin != null) {
            mAreaCodePopWin.dismiss();
        }
    }

    /**
     * Created lazily and reused; it cannot be cancelled with back, so it stays until
     * dismissProgressDialog is called.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new CommonProgressDialog(mContext);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void dismissProgressDialog() {

        // Does nothing when no progress dialog exists or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 初始化timer计时器
     */
    private void initTimer() { // 初始化监听
        // The Handler is bound to the looper of the thread that constructs the dialog; what 0 is
        // handled on each tick and what 1 at the end.
        Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case 0: // 计时中
                        // Remaining seconds = MAX_TIMES - arg1; for arg1 15 the button shows the
                        // resend text with 45 and stays disabled.
                        int timerId = msg.arg1;
                        LCMLog.d("Timer in processing. timerId: " + timerId);
                        // The timer exists from construction, before initView finds the button, so
                        // messages that arrive earlier are skipped.
                        if (mobileGetCode != null) {
                            mobileGetCode.setEnabled(false);
                            int remain = MAX_TIMES - timerId; // 剩余多少秒
                            String str = R.getString("dena_store_tw_auth_mobile_text_verification_resend", remain);
                            LCMLog.d("Timer in processing. str: " + str);
                            mobileGetCode.setText(str);
                        }
                        break;
                    case 1: // 计时结束
                        LCMLog.d("Timer closed.");
                        if (mobileGetCode != null) {
                            // Re-enables the button and restores the obtain-code text.
                            mobileGetCode.setEnabled(true);
                            String closeTitle = R.getString("dena_store_tw_auth_mobile_text_verification_obtain");
                            mobileGetCode.setText(closeTitle);
                        }
                        break;
                }
            }
        };
        // Each dialog owns one TimerManager, built with this handler and MAX_TIMES; it is passed
        // to MobileUtils on each code request.
        mTimerManager = new TimerManager(handler, 0, 1000, MAX_TIMES);
    }

    @Override
    public void dismiss() {
        // Closing the timer here stops the countdown whenever the dialog goes away, including
        // through the back button and cancel.
        super.dismiss();
        if (mTimerManager != null) {
            mTimerManager.closeTimer();
        }
    }

    /**
     * Callback for leaving the dialog, fired by the back button and the system back key with this
     * dialog as the argument.
     */
    public interface OnBackClickListener {
        void onBackClick(DialogInterface dialog);
    }
}
