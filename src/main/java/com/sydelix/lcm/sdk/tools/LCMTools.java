/*
 * A developer settings screen that lets the user switch server environment and sandbox, step an
 * app version value and toggle SDK debug logging, keeping the choices in LCMToolsSpUtil. Each
 * change is written at once, and a matching "changed" label becomes visible. Those labels are the
 * only record of pending changes, and while any is shown, closing or going back opens a notice
 * dialog instead of finishing. The screen opens through the static start, either when the
 * clipboard holds an exact trigger string or, with developer options on and four given languages
 * in the locale list, from a sensor callback. A static reference to the live instance lets start
 * bring it forward instead of opening a second one.
 */
package com.sydelix.lcm.sdk.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtarel.BaseApplication;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.LogEvent;
import com.sydelix.lcm.base.utils.LogService;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.view.LCMListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LCMTools extends Activity implements View.OnClickListener {

    private LCMResource mResource;

    private ImageView mCloseBtn;

    private ImageView mVersionUp;

    private ImageView mVersionDown;

    private TextView mVersionTv;

    private TextView mVersionSettingChanged;

    private TextView mEnvSettingChanged;

    private TextView mLogSettingChanged;

    private CheckBox logSwitch;

    /**
     * The saved environment and sandbox, as the strings stored under CONFIG_ENV and
     * CONFIG_SANDBOX; item clicks compare against these.
     */
    private String mEnv;
    private String mSandBox;

    private List<LCMToolsEnvEntity> mEnvEntityList = new ArrayList<>();
    private LCMListView mLCMEnvListView;
    private LCMToolsEnvAdapter mEnvAdapter;

    private LCMToolsSpUtil mChangeEnvSpUtils;

    private final static String LCM_TOOLS_STRING = "lcmsdktools";

    /**
     * Static, so only one sensor handler exists at a time; addSensorListener creates it and
     * removeSensorListener clears it.
     */
    private static SensorHandler mSensorHandler;

    /**
     * Set in onCreate and cleared in onDestroy; start uses it to choose between launching the
     * screen and moving its task forward.
     */
    public static Activity sActivity;

    /**
     * mCurrentAppVersion is the value loaded when the screen opened, and mChangedVersion the value
     * after arrow taps; the two are compared to show or hide the version label.
     */
    private float mChangedVersion;
    private float mCurrentAppVersion;

    /**
     * Flips on every log switch change, so it is true only after an odd number of toggles, that
     * is, when the switch differs from its starting state.
     */
    private boolean isChangedLogMode = false;

    private static OnUserChangeListener mUserChangeListener;

    /**
     * Every one of these languages must appear in the device locale list before the sensor trigger
     * is armed.
     */
    private static final String[] KEY_LANG_LIST = {"da", "et", "fi", "pl"};

    /**
     * The init steps run in this order because initData writes to views found by initView,
     * initAdapter needs the list built by initData, and initLister wires the views found earlier.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;

        mResource = LCMResource.getInstance(this);
        setContentView(mResource.getLayoutForId("lcm_sdk_tools"));

        mChangeEnvSpUtils = new LCMToolsSpUtil(this);

        initView();

        initData();

        initAdapter();

        initLister();
    }


    private void initView() {
        mCloseBtn = (ImageView) findViewById(mResource.getId("lcm_tool_close"));
        mVersionUp = (ImageView) findViewById(mResource
            .getId("lcm_tool_version_up"));
        mVersionDown = (ImageView) findViewById(mResource.getId
            ("lcm_tool_version_down"));
        mVersionTv = (TextView) findViewById(mResource
            .getId("lcm_env_tool_version_tv"));

        mVersionSettingChanged = (TextView) findViewById(mResource.getId
            ("lcm_tool_version_changed"));
        mEnvSettingChanged = (TextView) findViewById(mResource
            .getId("lcm_tool_env_changed"));

        logSwitch = (CheckBox) findViewById(mResource.getId
            ("lcm_tool_log_switch"));

        mLogSettingChanged = (TextView) findViewById(mResource.getId
            ("lcm_tool_log_changed"));

        mLCMEnvListView = (LCMListView) findViewById(mResource.getId
            ("lcm_tool_env_listview"));
    }


    /**
     * An entity is checked only when both its env and its sandbox equal the stored strings, so
     * when nothing is stored no row is checked.
     */
    private void initData() {
        mEnv = mChangeEnvSpUtils.getCommonString("CONFIG_ENV");
        mSandBox = mChangeEnvSpUtils.getCommonString("CONFIG_SANDBOX");

        mEnvEntityList.clear();
        mEnvEntityList.add(new LCMToolsEnvEntity("prod live", "live", "false"));
        mEnvEntityList.add(new LCMToolsEnvEntity("prod stage", "stage", "false"));
        mEnvEntityList.add(new LCMToolsEnvEntity("sand live", "live", "true"));
        mEnvEntityList.add(new LCMToolsEnvEntity("sand stage", "stage", "true"));
        mEnvEntityList.add(new LCMToolsEnvEntity("dev", "dev", "false"));

        for (LCMToolsEnvEntity envEntity : mEnvEntityList) {
            if (envEntity.getEnv().equals(mEnv) &&
                    envEntity.getSandbox().equals
                            (mSandBox)) {
                envEntity.setChecked(true);
            } else {
                envEntity.setChecked(false);
            }
        }

        // A missing or unparsable stored version falls back to 1.0; a stored 3.0 shows as
        // appVersion: 3.0.
        try {
            String versionStr = mChangeEnvSpUtils.getCommonString
                ("CONFIG_APP_VERSION");
            if (!TextUtils.isEmpty(versionStr)) {
                mCurrentAppVersion = Float.parseFloat(versionStr);
            } else {
                mCurrentAppVersion = 1.0f;
            }
        } catch (Exception e) {
            mCurrentAppVersion = 1.0f;
        }
        mVersionTv.setText(String.format("appVersion: %.1f", mCurrentAppVersion));
        mChangedVersion = mCurrentAppVersion;
    }


    private void initAdapter() {
        mEnvAdapter = new LCMToolsEnvAdapter(this, mEnvEntityList);
        mLCMEnvListView.setAdapter(mEnvAdapter);
    }

    private void initLister() {
        mVersionDown.setOnClickListener(this);
        mVersionUp.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);

        // The initial state is set before the listener is attached, so it does not count as a user
        // change.
        logSwitch.setChecked(LCMSDK.getDebugMode());
        logSwitch.setOnCheckedChangeListener(new CompoundButton
            .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean
                isChecked) {
                isChangedLogMode = !isChangedLogMode;
                LCMSDK.setDebugMode(isChecked);

                if (isChangedLogMode) {
                    mLogSettingChanged.setVisibility(View.VISIBLE);
                } else {
                    mLogSettingChanged.setVisibility(View.INVISIBLE);
                }
            }
        });

        mLCMEnvListView.setOnItemClickListener(new AdapterView
            .OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int
                position, long id) {
                LCMToolsEnvEntity envEntity = mEnvEntityList.get(position);

                // 切换成相同环境时
                if (envEntity.getEnv().equals(mEnv) &&
                        envEntity.getSandbox().equals(mSandBox)) {
                    return;
                }

                // A different environment moves the checkmark, persists the choice and logs the
                // SDK out.
                changeEnvChecked(position);
                saveEnvStatus(envEntity.getEnv(), envEntity.getSandbox());
            }
        });
    }


    /**
     * Keeps exactly one row checked and refreshes the list.
     */
    private void changeEnvChecked(int position) {
        for (int i = 0; i < mEnvEntityList.size(); i++) {
            mEnvEntityList.get(i).setChecked(false);
        }
        mEnvEntityList.get(position).setChecked(true);
        mEnvAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Close and back follow the same rule: with pending changes the notice dialog appears,
        // otherwise the menubar is shown again and the screen finishes.
        if (id == mResource.getId("lcm_tool_close")) {
            if (isSettingsChanged()) {
                showCloseConfirmDialog();
            } else {
                LCMSDK.showMenubar(LCMSDK.getLCMActivity(), -2);
                this.finish();
            }
        } else if (id == mResource.getId("lcm_tool_user_reset")) {
            // 执行重置操作
            resetUser();
        } else if (id == mResource.getId("lcm_tool_version_down")) {
            changeAppVersion(false);
        } else if (id == mResource.getId("lcm_tool_version_up")) {
            changeAppVersion(true);
        }
    }

    /**
     * 修改app版本。
     * 
     * @param isUp 增加或减小。
     */
    private void changeAppVersion(boolean isUp) {
        // Decrements only when the value is above 1.0 and otherwise pins it to 1.0, so 1.0 down
        // stays 1.0 and 3.0 down gives 2.0, while 1.0 up gives 2.0. The new value is stored at
        // once in a US-formatted string, so the decimal separator is always a dot.
        if (isUp) {
            mChangedVersion += 1.0f;
        } else {
            if (mChangedVersion <= 1.0f) {
                mChangedVersion = 1.0f;
            } else {
                mChangedVersion -= 1.0f;
            }
        }
        String changedVersion = String.format(Locale.US, "%.1f", mChangedVersion);

        mVersionTv.setText("appVersion: " + changedVersion);
        mChangeEnvSpUtils.setCommonString("CONFIG_APP_VERSION", changedVersion);
        // Whole steps keep these floats exact, so going from 1.0 up to 2.0 and back to 1.0
        // compares equal and hides the label again.
        if (mChangedVersion == mCurrentAppVersion) {
            mVersionSettingChanged.setVisibility(View.INVISIBLE);
        } else {
            mVersionSettingChanged.setVisibility(View.VISIBLE);
        }
   }

    public static void setOnUserChangeListener(OnUserChangeListener onUserChangeListener) {
    }

    public interface OnUserChangeListener {
        void onChangeUser(User oldUser, User newUser, String guid, LCMError err);
        void onResetUser(User user, User oldUser, String guid, LCMError err);
    }

    private void resetUser() {
    }

    /**
     * Unlike the log and version labels, the environment label is not hidden again by this class
     * once shown, even if the original environment is picked later.
     */
    private void saveEnvStatus(String env, String sandbox) {
        mEnv = env;
        mSandBox = sandbox;

        mChangeEnvSpUtils.setCommonString("CONFIG_ENV", env);
        mChangeEnvSpUtils.setCommonString("CONFIG_SANDBOX", sandbox);
        LCMSDK.logout();

        // 显示更改的变量
        mEnvSettingChanged.setVisibility(View.VISIBLE);
    }


    @Override
    public void onBackPressed() {
        if (isSettingsChanged()) {
            showCloseConfirmDialog();
        } else {
            LCMSDK.showMenubar(LCMSDK.getLCMActivity(), -2);
            finish();
        }
    }

    /**
     * Pending changes are read from the labels' visibility, not from stored values.
     */
    private boolean isSettingsChanged() {
        return mEnvSettingChanged.getVisibility() == View.VISIBLE ||
            mLogSettingChanged.getVisibility() == View.VISIBLE ||
            mVersionSettingChanged.getVisibility() == View.VISIBLE;
    }

    /**
     * The dialog cannot be cancelled by back or by an outside tap; its one button only dismisses
     * it and does not finish the screen.
     */
    private void showCloseConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage("\u8bbe\u7f6e\u5df2\u7ecf\u4fee\u6539\uff0c\u9700\u8981\u91cd\u65b0\u542f\u52a8\u5e94\u7528\u624d\u80fd\u751f\u6548\uff01")
            .setPositiveButton("\u77e5\u9053\u4e86", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * The menubar stays hidden while this screen is visible; the close paths show it again.
     */
    protected void onResume() {
        super.onResume();
        LCMSDK.hideMenubar(LCMSDK.getLCMActivity());
    }

    public static Activity getActivity(){
        return sActivity;
    }

    @Override
    protected void onDestroy() {
        // sActivity 实际上也是 Activity 的引用，为防止出现内存泄漏，退出时需将其置为空。
        if (sActivity != null) {
            sActivity = null;
        }
        super.onDestroy();
    }

    /**
     * The popup event goes to the restricted logger when no pre-agreement URL is set. Without an
     * activity manager a new screen is always started. Otherwise a live instance is brought
     * forward by its task id, and a new one starts only when none is alive.
     */
    private static void start(Activity activity) {
        if(TextUtils.isEmpty(BaseApplication.getPreAgreementUrl())){
            LogService.logRestrictedEvent(LogEvent.DEBUG_TOOL_POPUP);
        }else{
            LogService.logEvent(LogEvent.DEBUG_TOOL_POPUP);
        }
        ActivityManager manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            activity.startActivity(new Intent(activity, LCMTools.class));
            return;
        }

        Activity current = getActivity();
        if (current == null) {
            activity.startActivity(new Intent(activity, LCMTools.class));
        } else {
            manager.moveTaskToFront(current.getTaskId(), 1);
        }
    }

    public static void checkClipboard(final Activity activity) {
        // Posting to the decor view runs the check on the UI thread after the current work. The
        // clipboard must equal the trigger string exactly and is cleared before opening, so the
        // same content does not reopen the screen on a later check; any exception is logged and
        // ignored.
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    String text = OsUtils.getClipboardText(activity);
                    LCMLog.d("checkClipboard text:" + text);
                    if (!TextUtils.isEmpty(text) && LCM_TOOLS_STRING.equals(text)) {
                        OsUtils.clearClipboard(activity);
                        start(activity);
                    }
                } catch(Exception e) {
                    LCMLog.w("checkClipboard error:" + e.getMessage());
                }
            }
        });
    }

    // 检测是否打开了开发者模式
    public static void checkLocalConfig(final Activity activity) {
        // The sensor trigger is armed only when developer options are on and every language in
        // KEY_LANG_LIST is in the locale list.
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (checkDevMode(activity)) {
                    boolean val = checkLocaleList();
                    if (val) {
                        addSensorListener(activity);
                    }
                }
            }
        });
    }

    public static void stopChecking() {
        removeSensorListener();
    }

    /**
     * A second call while a handler exists does nothing, so the callback keeps the activity from
     * the first call until stopChecking clears it.
     */
    private static void addSensorListener(final Activity activity) {
        if (mSensorHandler == null) {
            mSensorHandler = new SensorHandler(activity);
            mSensorHandler.registerSensorCallback(new SensorHandler.SensorCallback() {
                @Override
                public void onSensorEventValid() {
                    start(activity);
                }
            });
        }
    }

    private static void removeSensorListener() {
        if (mSensorHandler != null) {
            mSensorHandler.unregisterSensorCallback();
            mSensorHandler = null;
        }
    }

    /**
     * Reads the developer options flag with 0 as the default; any non-zero value counts as on, and
     * any exception counts as off.
     */
    private static boolean checkDevMode(Context context) {
        try {
            int enabled = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
            return enabled != 0;
        } catch (Exception e) {
            LCMLog.e(e.getMessage());
            return false;
        }
    }

    private static boolean contains(LocaleList localeList, String language) {
        // LocaleList exists from API 24, so older devices always get false; null locales are
        // skipped and language codes are compared case-insensitively.
        if (Build.VERSION.SDK_INT >= 24) {
            for (int i = 0; i < localeList.size(); i++) {
                Locale locale = localeList.get(i);
                if (locale != null) {
                    String lang = locale.getLanguage();
                    if (!TextUtils.isEmpty(lang) && lang.equalsIgnoreCase(language)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns true only if every listed language is present; one missing language, an exception or
     * an API level below 24 gives false.
     */
    private static boolean checkLocaleList() {
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                LocaleList localeList = LocaleList.getDefault();
                for (String language : KEY_LANG_LIST) {
                    if (!contains(localeList, language)) {
                        return false;
                    }
                }

                return true;
            } catch(Exception e) {
                LCMLog.e(e.getMessage());
                return false;
            }
        }

        return false;
    }
}
