/*
 * Keeps one process-wide floating menu bar for an activity and fills it with items. add() creates
 * the window and starts a single POST request keyed by package name, then show() places the window
 * at a saved or default screen corner, while hide() and remove() dismiss it on the main thread.
 * Server entries are filtered or swapped for locally built account and customer-service entries,
 * then sorted by priority in the direction of the side the bar sits on; if the request fails or
 * yields nothing, a default list is built. Position, side and orientation are kept in
 * MenuBarSpUtils preferences, which onConfigurationChanged and onDestroy update so show() can
 * rescale the saved Y. Static helpers open customer service, native screens, agreement pages and a
 * web view dialog.
 */
package com.sydelix.lcm.store.dena.menubar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.WindowManager;

import com.obtarel.BaseApplication;
import com.sydelix.lcm.base.utils.CsUtils;
import com.sydelix.lcm.base.utils.DeviceUtils;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.IntentUtils;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.MessageUtils;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.store.dena.menubar.model.MenuBarBean;
import com.sydelix.lcm.store.dena.menubar.model.MenuBarBeanList;
import com.sydelix.lcm.store.dena.menubar.ui.MenuBarAgreementDialog;
import com.sydelix.lcm.store.dena.menubar.ui.MenuBarWindow;
import com.sydelix.lcm.store.dena.menubar.ui.MenubarWebViewDialog;
import com.sydelix.lcm.store.dena.menubar.utils.MenuBarSpUtils;
import com.sydelix.lcm.store.dena.menubar.utils.MenuBarUtils;
import com.sydelix.lcm.store.dena.menubar.utils.MenubarApi;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuBarController {
    /**
     * Lazily created in get(); volatile so the double-checked lock there never hands out a
     * half-built instance.
     */
    private static volatile MenuBarController mInstance;
    /**
     * Created by whichever of add, show or onDestroy runs first; the fetch callback reads it, so
     * it must exist before getMenuBarListData runs, which add() ensures.
     */
    private MenuBarSpUtils mPrefUtils;
    private MenuBarWindow mMenuBar;
    /**
     * Stays null until the first fetch response or fallback; once set it survives remove(), so a
     * later add() reuses it instead of fetching again.
     */
    private List<MenuBarBean> mDataList;
    /**
     * Only element 0, the gravity, is read; top-left gravity makes the x and y given to
     * showAtLocation count from the top-left corner.
     */
    private int[] mLocation = {Gravity.TOP | Gravity.LEFT, 0, 0};
    /**
     * Set by add() and cleared only by the posted body of remove(); hide() leaves it true.
     */
    private boolean isAdded = false;
    /**
     * Real display size in pixels, refreshed by getDisplaySize just before each placement.
     */
    private int mScreenWidth, mScreenHeight;
    /**
     * When registered, this decides whether agreement items exist and how they open; when null,
     * the pre-agreement URL from BaseApplication is used instead.
     */
    private static AgreementInterface sAgreementInterface;

    private MenuBarController() {
    }

    /**
     * Passed to the window's onConfigurationChanged so it can tell whether the host activity is
     * paused.
     */
    private boolean isPaused = false;

    public void onResume() {
        isPaused = false;
    }


    public void onPause() {
        isPaused = true;
    }

    /**
     * Locking and the second null check mean concurrent first calls still create exactly one
     * controller.
     */
    public static MenuBarController get() {
        if (mInstance == null) {
            synchronized (MenuBarWindow.class) {
                if (mInstance == null) {
                    mInstance = new MenuBarController();
                }
            }
        }
        return mInstance;
    }

    // 添加到 WindowManager
    @SuppressWarnings("unused")
    public MenuBarController add(final Activity context) {
        // 默认位置为-1，即不显示menubar
        if (mPrefUtils == null) {
            mPrefUtils = new MenuBarSpUtils(context);
        }
        int defaultPos = MenuBarUtils.getMenubarDefaultPosition(context);
        if (defaultPos == -1) {
            return this;
        }
        // isAdded is set before the fetch, so window creation and the request happen only once
        // until remove() clears it.
        if (!isAdded) {
            // remove() nulls the window, so the next add() builds a fresh one here.
            if (mMenuBar == null) {
                mMenuBar = new MenuBarWindow(context);
            }
            isAdded = true;
            // Only the first add() ever fetches; later windows receive the cached list directly.
            if (mDataList == null) {
                getMenuBarListData(context);
            } else {
                mMenuBar.setDataList(mDataList);
            }
        }
        return this;
    }

    // 从 WindowManager 移除
    @SuppressWarnings("unused")
    public void remove() {
        // Posted to the main looper so it can be called from any thread; the window and flag are
        // cleared only when the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mMenuBar == null) {
                    return;
                }
                if (mMenuBar.isShowing()) {
                    mMenuBar.dismiss();
                }
                mMenuBar = null;
                isAdded = false;
            }
        });
    }

    // 再次显示
    @SuppressWarnings("unused")
    public MenuBarController show(final Activity activity) {
        LCMLog.d("show MenuBar");
        if (mPrefUtils == null) {
            mPrefUtils = new MenuBarSpUtils(activity);
        }
        final int defaultPos = MenuBarUtils.getMenubarDefaultPosition(activity);
        if (defaultPos == -1) {
            return this;
        }
        // Deferred to the decor view's queue, and add() runs inside it, so the window exists
        // before its width and height are read below.
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                add(activity);
                getDisplaySize(activity);
                // -2 marks that no dragged position has been saved yet, which falls back to the
                // configured default corner.
                int menuBarX = mPrefUtils.getCommonInt("MenuBarX", -2);
                int menuBarY = mPrefUtils.getCommonInt("MenuBarY", -2);
                if (menuBarX == -2 || menuBarY == -2) {
                    // Corners are 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right; for
                    // example a 1080-wide screen and a 150-wide bar give x = 930 for the right
                    // corners.
                    if (defaultPos == 0) {
                        menuBarX = 0;
                        menuBarY = 0;
                    } else if (defaultPos == 1) {
                        menuBarX = mScreenWidth - mMenuBar.getWidth();
                        menuBarY = 0;
                    } else if (defaultPos == 2) {
                        menuBarX = 0;
                        menuBarY = mScreenHeight - mMenuBar.getHeight();
                    } else if (defaultPos == 3) {
                        menuBarX = mScreenWidth - mMenuBar.getWidth();
                        menuBarY = mScreenHeight - mMenuBar.getHeight();
                    }
                } else {
                    // 按保存时的方向把缓存的 Y 换算到当前屏幕高度
                    boolean isLeft = mPrefUtils.getCommonBoolean("isLeft", true);
                    float percent;
                    // Saved Y is read as a fraction of the short side if it was stored in
                    // landscape, or of the long side if in portrait, then scaled to the current
                    // height.
                    int orientation = mPrefUtils.getCommonInt("orientation", -100);
                    // With no saved orientation the Y is kept as is (percent 1.0) and the current
                    // orientation is recorded for next time.
                    if (orientation == -100) {
                        percent = 1.0f;
                        orientation = DeviceUtils.getDeviceOrientation(activity);
                        LCMLog.d("1orientation: " + orientation);
                        mPrefUtils.setCommonInt("orientation", orientation);
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // Example: Y = 540 saved in landscape on a 1080 by 1920 display gives 540
                        // / 1080 = 0.5, and in portrait y becomes (int)(1920 * 0.5 + 0.5) = 960.
                        percent = menuBarY / (float) (mScreenWidth < mScreenHeight ? mScreenWidth : mScreenHeight);
                    } else {
                        percent = menuBarY / (float) (mScreenWidth > mScreenHeight ? mScreenWidth : mScreenHeight);
                    }
                    if (percent != 1.0f) {
                        menuBarY = (int) (mScreenHeight * percent + 0.5);
                    }
                    // X is never restored from the saved value; the bar always snaps to the left
                    // or right edge according to the saved side.
                    if (isLeft) {
                        menuBarX = 0;
                    } else {
                        menuBarX = mScreenWidth - mMenuBar.getWidth();
                    }
                }
                mMenuBar.showAtLocation(activity.getWindow().getDecorView(), mLocation[0], menuBarX, menuBarY);
            }
        });
        return this;
    }

    // 再次显示，可指定位置
    @SuppressWarnings("unused")
    public MenuBarController show(final Activity activity, final int positionInt) {
        // hide() is queued on the main looper before the placement below, so any existing window
        // is dismissed before being shown again.
        hide();
        if (mPrefUtils == null) {
            mPrefUtils = new MenuBarSpUtils(activity);
        }
        // -1 means no menu bar, and this check comes after hide(), so any shown bar still
        // disappears.
        if (positionInt == -1) {
            return this;
        }
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                add(activity);
                getDisplaySize(activity);
                // Zero defaults cover position 0 and any unrecognized value, which both land at
                // the top-left.
                int menuBarX = 0;
                int menuBarY = 0;

                // The window is told the corner before it is shown.
                mMenuBar.updateLocation(positionInt);
                // set location, 0: top left, 1: top right, 2: down left, 3: down right
                if (positionInt == 1) {
                    menuBarX = mScreenWidth - mMenuBar.getWidth();
                } else if (positionInt == 2) {
                    menuBarY = mScreenHeight - mMenuBar.getHeight();
                } else if (positionInt == 3) {
                    menuBarX = mScreenWidth - mMenuBar.getWidth();
                    menuBarY = mScreenHeight - mMenuBar.getHeight();
                }
                mMenuBar.showAtLocation(activity.getWindow().getDecorView(), mLocation[0], menuBarX, menuBarY);
            }
        });
        return this;
    }

    // hide, 不从 WindowManager 移除
    @SuppressWarnings("unused")
    public void hide() {
        // Only dismisses; the window and isAdded are kept, so a later add() neither rebuilds nor
        // refetches.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mMenuBar != null) {
                    mMenuBar.dismiss();
                }
            }
        });
    }

    private void getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the previous size stays, which is zero before the first
        // successful call.
        if (wm != null) {
            DisplayMetrics dm = new DisplayMetrics();
            // From API 17 the real metrics include areas used by system bars; older versions fall
            // back to getMetrics.
            if (Build.VERSION.SDK_INT >= 17) {
                wm.getDefaultDisplay().getRealMetrics(dm);
            } else {
                wm.getDefaultDisplay().getMetrics(dm);
            }
            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;
        }
    }

    /**
     * Saving the new orientation lets the next show() scale the stored Y from the correct screen
     * side.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (mMenuBar != null) {
            mMenuBar.onConfigurationChanged(newConfig, isPaused);
        }
        if (mPrefUtils != null) {
            mPrefUtils.setCommonInt("orientation", newConfig.orientation);
        }
    }

    /**
     * Any outcome other than a non-empty parsed list ends in initDefaultMenuBarData, so mDataList
     * is always set after the callback.
     */
    private void getMenuBarListData(final Context context) {
        LCMLog.d("getMenuBarListData ---> MenuBarBean");
        String url = MenubarApi.getMenubarListApi(context);
        Map<String, Object> params = new HashMap<>();
        params.put("bundleId", context.getPackageName());
        HttpHelper.obtain().post(url, params, new IHttpCallBack() {
            @Override
            public void onSuccess(String result) {
                LCMLog.d("MenuBarBean result: " + result);
                try {
                    // Throwing here routes a null body, a parse failure or an empty list to the
                    // same catch and its default list.
                    if (result == null) {
                        throw new Exception("result is null");
                    }
                    Gson gson = new Gson();
                    MenuBarBeanList list = gson.fromJson(result, MenuBarBeanList.class);
                    if (list == null || list.getMenuBarList() == null || list.getMenuBarList().isEmpty()) {
                        throw new Exception("menu bar list is null");
                    }
                    if (mDataList == null) {
                        mDataList = new ArrayList<>();
                    }
                    // The shared list is cleared and refilled in place, so the window keeps the
                    // same list object.
                    mDataList.clear();
                    // 根据desc 分类
                    List<MenuBarBean> list2 = list.getMenuBarList();
                    // Description decides each entry: "account" or "cs" (any case) is replaced by
                    // a locally built entry that keeps only the server priority; null or any other
                    // description goes through addData's filter.
                    for (MenuBarBean bean : list2) {
                        String desc = bean.getDescription();
                        if (desc == null) {
                            addData(mDataList, bean);
                        } else if ("account".equals(desc.toLowerCase())) {
                            addAccountData(context, mDataList, bean.getPriority());
                        } else if ("cs".equals(desc.toLowerCase())) {
                            addCSData(context, mDataList, bean.getPriority());
                        } else {
                            addData(mDataList, bean);
                        }
                    }
                    // isFirstInit defaults to true; on first init the right corners (1 and 3) sort
                    // by descending priority and record isLeft as false, and other corners sort
                    // ascending.
                    boolean isFirstInit = mPrefUtils.getCommonBoolean("isFirstInit", true);
                    int defaultPos = MenuBarUtils.getMenubarDefaultPosition(context);
                    Comparator<MenuBarBean> c = new Comparator<MenuBarBean>() {
                        @Override
                        public int compare(MenuBarBean o1, MenuBarBean o2) {
                            return o1.getPriority() - o2.getPriority();
                        }
                    };
                    Comparator<MenuBarBean> cReverse = new Comparator<MenuBarBean>() {
                        @Override
                        public int compare(MenuBarBean o1, MenuBarBean o2) {
                            return o2.getPriority() - o1.getPriority();
                        }
                    };
                    if (isFirstInit) {
                        if (defaultPos == 1 || defaultPos == 3) {
                            Collections.sort(mDataList, cReverse);
                            mPrefUtils.setCommonBoolean("isLeft", false);
                        } else {
                            Collections.sort(mDataList, c);
                        }
                    } else {
                        // After first init the saved side decides the order: left ascending, right
                        // descending; here a missing side counts as right.
                        boolean isLeft = mPrefUtils.getCommonBoolean("isLeft", false);
                        if (isLeft) {
                            Collections.sort(mDataList, c);
                        } else {
                            Collections.sort(mDataList, cReverse);
                        }
                    }
                    // If the window does not exist yet, add() hands the list over later.
                    if (mMenuBar != null) {
                        mMenuBar.setDataList(mDataList);
                    }

                } catch (Exception e) {
                    initDefaultMenuBarData(context);
                    LCMLog.e("getMenuBarListData", "", e);
                }
            }

            @Override
            public void onFailure(HttpError error) {
                // Network failure also yields the default list, so the bar never stays empty.
                initDefaultMenuBarData(context);
                LCMLog.e("getMenubarList error");
                LCMLog.e("errorMsg:" + MessageUtils.getErrorMsgFromHttpError(error));
            }
        });
    }

    /**
     * Non-native entries are always kept; native ones are kept only for the four known content
     * keys and only while the matching feature is available.
     */
    private void addData(List<MenuBarBean> mDataList, MenuBarBean bean) {
        if ("native".equalsIgnoreCase(bean.getType())) {
            // Null content becomes an empty string, which matches no case and so drops the entry.
            String nativeType = bean.getContent() == null ? "" : bean.getContent().toLowerCase();
            switch (nativeType) {
                case "com.obtarel.lcm.account":
                    mDataList.add(bean);
                    break;
                case "com.obtarel.lcm.customer_service":
                    CsUtils.CsInterface csInterface = CsUtils.getCsInterface();
                    // Customer service is kept when no interface is registered or it reports
                    // availability.
                    if (csInterface == null || csInterface.customerServiceAvailable()) {
                        mDataList.add(bean);
                    }
                    break;
                case "com.obtarel.lcm.user_agreement":
                case "com.obtarel.lcm.privacy_agreement":
                    if (agreementAvailable()) {
                        mDataList.add(bean);
                    }
                    break;
                default:
                    break;
            }
        } else {
            mDataList.add(bean);
        }

    }

    /**
     * The icon URL field holds a resource name rather than a web address, and the label comes from
     * the localized resources.
     */
    private void addAccountData(Context context, List<MenuBarBean> dataList, int priority) {
        MenuBarBean bean = new MenuBarBean();
        bean.setIconUrl("dena_store_menubar_button_account_icon");
        bean.setType("native");
        bean.setDescription(LCMResource.getInstance(context).getString("dena_store_menubar_button_account_text"));
        bean.setContent("com.obtarel.lcm.account");
        bean.setPriority(priority);
        dataList.add(bean);
    }

    private void addCSData(Context context, List<MenuBarBean> dataList, int priority) {
        CsUtils.CsInterface csInterface = CsUtils.getCsInterface();
        // Skipped only when an interface is registered and reports customer service unavailable;
        // with no interface the entry is added.
        if (csInterface != null && !csInterface.customerServiceAvailable()) {
            return;
        }
        MenuBarBean bean = new MenuBarBean();
        bean.setIconUrl("dena_store_menubar_button_customer_service_icon");
        bean.setType("native");
        bean.setDescription(LCMResource.getInstance(context).getString("dena_store_menubar_button_customer_service_text"));
        bean.setContent("com.obtarel.lcm.customer_service");
        bean.setPriority(priority);
        dataList.add(bean);
    }

    /**
     * && binds tighter than ||, so this is false when no interface is set and the pre-agreement
     * URL is empty, or when a set interface reports unavailable.
     */
    private boolean agreementAvailable() {
        boolean enable = true;
        if (sAgreementInterface == null && TextUtils.isEmpty(BaseApplication.getPreAgreementUrl())
                || sAgreementInterface != null && !sAgreementInterface.agreementAvailable()) {
            enable = false;
        }
        return enable;
    }

    /**
     * Builds the privacy agreement entry, skipped when agreements are unavailable.
     */
    private void addPrivacyAgreement(Context context, List<MenuBarBean> dataList, int priority) {
        if (!agreementAvailable()) {
            return;
        }
        MenuBarBean bean = new MenuBarBean();
        bean.setIconUrl("dena_store_menubar_button_privacy_agreement_icon");
        bean.setType("native");
        bean.setDescription(LCMResource.getInstance(context).getString("dena_store_menubar_button_privacy_agreement_text"));
        bean.setContent("com.obtarel.lcm.privacy_agreement");
        bean.setPriority(priority);
        dataList.add(bean);
    }

    /**
     * Same as the privacy entry but for the user agreement content key.
     */
    private void addUserAgreement(Context context, List<MenuBarBean> dataList, int priority) {
        if (!agreementAvailable()) {
            return;
        }
        MenuBarBean bean = new MenuBarBean();
        bean.setIconUrl("dena_store_menubar_button_user_agreement_icon");
        bean.setType("native");
        bean.setDescription(LCMResource.getInstance(context).getString("dena_store_menubar_button_user_agreement_text"));
        bean.setContent("com.obtarel.lcm.user_agreement");
        bean.setPriority(priority);
        dataList.add(bean);
    }

    /**
     * Fallback list with fixed priorities 1 and 2, plus 3 and 4 for the agreement entries; it is
     * not sorted, so insertion order stands.
     */
    private void initDefaultMenuBarData(Context context) {
        if (mDataList == null) {
            mDataList = new ArrayList<>();
        }
        mDataList.clear();
        // 显示account和cs数据
        addAccountData(context, mDataList, 1);
        addCSData(context, mDataList, 2);

        // Agreement entries are added to the fallback only for the "cn" region.
        String region = LCMAppInfoUtils.getRegion(context);
        if ("cn".equals(region)) {
            addPrivacyAgreement(context, mDataList, 3);
            addUserAgreement(context, mDataList, 4);
        }

        // The list is handed to the window only while it exists; add() passes it on later.
        if (mMenuBar != null) {
            mMenuBar.setDataList(mDataList);
        }
    }

    /**
     * Records the orientation from display rotation on teardown: 0 or 180 is stored as portrait,
     * 90 or 270 as landscape.
     */
    public void onDestroy(Context activity) {
        if (mPrefUtils == null) {
            mPrefUtils = new MenuBarSpUtils(activity);
        }
        int rotation = OsUtils.getWindowManager(activity).getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            mPrefUtils.setCommonInt("orientation", Configuration.ORIENTATION_PORTRAIT);
        } else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            mPrefUtils.setCommonInt("orientation", Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Shows a toast when the customer service screen cannot be opened.
     */
    public static void openCsUI(Context context) {
        boolean isSucceed = CsUtils.showCs(context, 0);
        if (!isSucceed) {
            ToastUtils.toast(context, LCMResource.getInstance(context).getString("dena_store_menubar_not_find_native_module"));
        }
    }

    /**
     * nativeStr is handed to IntentUtils as the activity target; a toast appears if starting it
     * fails.
     */
    public static void openNativeUI(Context context, String nativeStr) {
        boolean isSucceed = IntentUtils.startActivity(context, nativeStr, null);
        if (!isSucceed) {
            ToastUtils.toast(context, LCMResource.getInstance(context).getString("dena_store_menubar_not_find_native_module"));
        }
    }

    /**
     * Without an interface the pre-agreement URL gets showAGRT=1 for privacy or showAGRT=2 for the
     * user agreement, any open agreement dialog is closed first, and an empty URL opens nothing;
     * with an interface, display is delegated to it. Other values of nativeStr do nothing.
     */
    public static void openWebDialog(final Context context, String nativeStr) {

        if (sAgreementInterface == null) {
            if (TextUtils.isEmpty(BaseApplication.getPreAgreementUrl())) {
                return;
            }
            if ("com.obtarel.lcm.privacy_agreement".equals(nativeStr)) {
                String url = IntentUtils.concatUrl(BaseApplication.getPreAgreementUrl(), "showAGRT=1");
                MenuBarAgreementDialog.close();
                MenuBarAgreementDialog.newInstance(context, url).show();

            } else if ("com.obtarel.lcm.user_agreement".equals(nativeStr)) {
                String url = IntentUtils.concatUrl(BaseApplication.getPreAgreementUrl(), "showAGRT=2");
                MenuBarAgreementDialog.close();
                MenuBarAgreementDialog.newInstance(context, url).show();
            }

        } else {
            if (!sAgreementInterface.agreementAvailable()) {
                return;
            }
            if ("com.obtarel.lcm.privacy_agreement".equals(nativeStr)) {
                sAgreementInterface.showPrivacyAgreement(context);
            } else if ("com.obtarel.lcm.user_agreement".equals(nativeStr)) {
                sAgreementInterface.showUserAgreement(context);
            }
        }
    }

    /**
     * Appends the package name as bundleId: "page" becomes "page?bundleId=pkg", "page?a=1" gets
     * "&bundleId=pkg", and "page?" gets it directly; an empty URL is passed through unchanged.
     */
    public static void openWebView(Activity activity, String url, String title) {

        MenubarWebViewDialog dialog = MenubarWebViewDialog.getInstance(activity);
        String bundleId = activity.getPackageName();
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("?") && !url.endsWith("?")) {
                url = url + "&";
            } else if (!url.contains("?")) {
                url = url + "?";
            }
            url = url + "bundleId=" + bundleId;
        }
        dialog.setUrl(url);
        dialog.setExtra(title);
        dialog.show();
    }


    /**
     * Returns the interface registered by setAgreementInterface, or null.
     */
    public static AgreementInterface getAgreementInterface() {
        return sAgreementInterface;
    }

    /**
     * Replaces the static interface for every caller; passing null goes back to the pre-agreement
     * URL behaviour.
     */
    public static void setAgreementInterface(AgreementInterface sAgreementInterface) {
        MenuBarController.sAgreementInterface = sAgreementInterface;
    }

    /**
     * 用户和隐私协议
     */

    public interface AgreementInterface {

        boolean agreementAvailable();

        void showUserAgreement(Context context);

        void showPrivacyAgreement(Context mContext);
    }


}
