/*
 * Shows a dialog with the most recent saved login (icon and displayed account), a login button, an
 * "other way" link, and an arrow that drops down a popup listing every saved entry. The in-memory
 * list mHistoryBeanList is filled by updateHistory and shared with the HistoryAdapter behind the
 * popup's ListView. Picking a row makes it the current entry; a row's close button removes that
 * entry, saves the rest, and reports through HistoryViewListener once none remain. All views are
 * bound in initView during onCreate, so updateHistory and the click handling depend on onCreate
 * having run. Back presses and outside touches cannot cancel it.
 */
package com.sydelix.lcm.store.dena.auth.history;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.DeviceUtils;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.ViewClickUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginHistoryDialog extends Dialog implements View.OnClickListener {

    private ImageView iconIV;
    private ImageView arrowDownIV;
    private TextView accountTV;
    private TextView loginBtn;
    private TextView otherLoginTV;
    private RelativeLayout historyLayout;

    private Activity mContext;
    private LCMResource R;
    /**
     * Corner radius in pixels, read once. getShape uses it so the header and the open popup look
     * like one rounded box.
     */
    private int cornerRadius;

    /**
     * Built lazily on the first open and reused afterwards.
     */
    private PopupWindow mHistoryListPop;

    /**
     * Entry shown in the header and passed to the listener. It is set by updateHistory or by
     * picking a row, and stays null while no history has been loaded.
     */
    private HistoryBean mCurrentHistoryBean;

    /**
     * This same instance is handed to the adapter, so it is changed in place with clear, addAll
     * and remove, never replaced.
     */
    private List<HistoryBean> mHistoryBeanList = new ArrayList<>();
    private HistoryAdapter mHistoryAdapter;
    private HistoryViewListener mListener;

    public interface HistoryViewListener {
        /**
         * loginType is 0 from the login button and 1 from the other-way link. The password
         * argument receives the entry's getSsoToken() value.
         */
        void onItemClick(DialogInterface dialog, int loginType, String loginMethod, String password, String account);

        void onHistoryClear(DialogInterface dialog);
    }

    public void setHistoryViewListener(final HistoryViewListener listener) {
        this.mListener = listener;
    }


    public LoginHistoryDialog(Activity context, int theme) {
        super(context, theme);
        this.mContext = context;
        this.R = LCMResource.getInstance(context);
        this.cornerRadius = R.getDimensionPixelSize("store_login_edittext_bg_radius");
    }

    public LoginHistoryDialog(Activity context) {
        this(context,LCMResource.getInstance(context).getStyle("LCMBaseTransparentDialog"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View dialogLayout = this.R.getLayoutForView("dena_store_login_history_dialog");
        Resources resources = this.getContext().getResources();
        // Fixed width from a dimension resource; height wraps content.
        int layoutWidth = resources.getDimensionPixelSize(R.getDimenId("dena_login_dialog_account_mobile_width"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setContentView(dialogLayout, params);

        this.initView();

        // Walks up the window's view tree. The immediate parent gets centered wrap-content params,
        // the grandparent is skipped, and the great-grandparent's background is made transparent.
        View dialogLayoutParent = (View)dialogLayout.getParent();
        FrameLayout.LayoutParams dialogParentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogParentParams.gravity = Gravity.CENTER;
        if(dialogLayoutParent!=null){
            dialogLayoutParent.setLayoutParams(dialogParentParams);
            dialogLayoutParent = (View)dialogLayoutParent.getParent();
        }
        if(dialogLayoutParent!=null){
            dialogLayoutParent = (View)dialogLayoutParent.getParent();
            if(dialogLayoutParent!=null){
                dialogLayoutParent.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // With both disabled, the dialog only closes from code.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    private void initView() {
        iconIV = (ImageView) this.findViewById(R.getId("store_login_history_icon"));
        arrowDownIV = (ImageView) this.findViewById(R.getId("store_login_history_arrow_open"));
        accountTV = (TextView) this.findViewById(R.getId("store_login_history_tv"));
        loginBtn = (TextView) this.findViewById(R.getId("store_login_history_btn_login"));
        otherLoginTV = (TextView) this.findViewById(R.getId("store_login_history_other_way"));
        historyLayout = (RelativeLayout) this.findViewById(R.getId("store_login_history_rl"));

        // Closed state: all four corners rounded.
        historyLayout.setBackgroundDrawable(this.getShape(cornerRadius, cornerRadius));

        arrowDownIV.setOnClickListener(this);
        // The login button and the other-way link are registered through ViewClickUtils with this
        // dialog as the target; the arrow uses a plain listener.
        ViewClickUtils.clicks(loginBtn).call(this);
        ViewClickUtils.clicks(otherLoginTV).call(this);

        mHistoryAdapter = new HistoryAdapter(mContext, mHistoryBeanList);
        mHistoryAdapter.setOnItemClickListener(new HistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String phone, int position) {
                // The position indexes mHistoryBeanList directly because the adapter displays that
                // same list.
                mCurrentHistoryBean = mHistoryBeanList.get(position);
                accountTV.setText(mCurrentHistoryBean.getShowedAccount());

                Drawable drawable = R.getDrawable(HistoryUtils.getIconId(mCurrentHistoryBean.getLoginMethod()));
                if (drawable == null) {
                    drawable = R.getDrawable(HistoryUtils.getDefaultIconId());
                }
                iconIV.setImageDrawable(drawable);

                if (mHistoryListPop != null) {
                    mHistoryListPop.dismiss();
                }
            }

            @Override
            public void onCloseBtnClick(String phone, int position) {
                // Removes the entry, persists the rest (saveHistories re-sorts the list in place),
                // then redraws the rows. Example: with three entries and the current one at index
                // 0, updateHistory reloads the two that remain and shows the newer one.
                HistoryBean removedBean = mHistoryBeanList.remove(position);
                HistoryUtils.saveHistories(mContext, mHistoryBeanList);
                mHistoryAdapter.notifyDataSetChanged();
                // If the shown entry was removed, show the newest remaining entry instead.
                if (removedBean == mCurrentHistoryBean) {
                    updateHistory();
                }
                // After the last removal, updateHistory finds nothing stored and leaves the header
                // unchanged. The popup closes and the listener is told the history is empty.
                if (mHistoryBeanList.size() == 0) {
                    if (mHistoryListPop != null) {
                        mHistoryListPop.dismiss();
                    }
                    if(mListener != null) {
                        mListener.onHistoryClear(LoginHistoryDialog.this);
                    }
                }
            }
        });

        updateHistory();
    }

    /**
     * Replaces the in-memory list only when storage holds at least one entry; otherwise the list,
     * header and current entry stay as they were. It does not notify the adapter; showPopupHistory
     * does that before each show.
     */
    public void  updateHistory() {
        List<HistoryBean> historyBeanList = HistoryUtils.getHistories(mContext);
        if (historyBeanList != null && historyBeanList.size() > 0) {
            mHistoryBeanList.clear();
            mHistoryBeanList.addAll(historyBeanList);
            // Element 0 is the newest because saveHistories writes the list sorted newest first.
            mCurrentHistoryBean = historyBeanList.get(0);
            accountTV.setText(mCurrentHistoryBean.getShowedAccount());

            Drawable drawable = R.getDrawable(HistoryUtils.getIconId(mCurrentHistoryBean.getLoginMethod()));
            if (drawable == null) {
                drawable = R.getDrawable(HistoryUtils.getDefaultIconId());
            }
            iconIV.setImageDrawable(drawable);
        }
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == arrowDownIV.getId()) {
            // The popup opens only when at least one entry exists.
            if (mHistoryBeanList.size() > 0) {
                showPopupHistory();
            }
        } else if (viewId == loginBtn.getId()) {
            if(mListener != null) {
                // login type 0: log in directly with the selected history
                mListener.onItemClick(this, 0, mCurrentHistoryBean.getLoginMethod(), mCurrentHistoryBean.getSsoToken(), mCurrentHistoryBean.getAccount());
            }
        } else if (viewId == otherLoginTV.getId()) {
            if(mListener != null) {
                // login type 1: choose another login way
                mListener.onItemClick(this, 1, mCurrentHistoryBean.getLoginMethod(), mCurrentHistoryBean.getSsoToken(), mCurrentHistoryBean.getAccount());
            }
        }
    }

    private void showPopupHistory() {
        // Open state: the header keeps its rounded top and gets a square bottom, while the popup
        // root gets a square top and a rounded bottom, so the two appear joined.
        historyLayout.setBackgroundDrawable(this.getShape(cornerRadius, 0));
        arrowDownIV.setImageDrawable(R.getDrawable("store_login_history_arrow_up"));
        if (mHistoryListPop == null) {
            View contentView = R.getLayoutForView("dena_store_login_history_pop_layout");
            ListView listView = (ListView) contentView.findViewById(R.getId("store_login_history_list_view"));
            View view = contentView.findViewById(R.getId("store_login_history_pop_root_layout"));
            view.setBackgroundDrawable(this.getShape(0, cornerRadius));
            listView.setAdapter(mHistoryAdapter);
            mHistoryListPop = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mHistoryListPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mHistoryListPop.setOutsideTouchable(true);
            mHistoryListPop.setFocusable(true);
            // The width is copied from the header on first creation only and kept for later shows.
            mHistoryListPop.setWidth(historyLayout.getWidth());

            // The height is also decided only at creation. More than three entries caps it at
            // 100dp so the list scrolls; otherwise it wraps its content.
            if (mHistoryBeanList.size() > 3) {
                mHistoryListPop.setHeight(DeviceUtils.dip2px(mContext, 100));
            }

            // Closing the popup by any route restores the header's full rounding and the down
            // arrow.
            mHistoryListPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    historyLayout.setBackgroundDrawable(getShape(cornerRadius, cornerRadius));
                    arrowDownIV.setImageDrawable(R.getDrawable("store_login_history_arrow_down"));
                }
            });
        }
        // Rebinds the rows so removals or reloads since the last show are visible.
        if (mHistoryAdapter != null) {
            mHistoryAdapter.notifyDataSetChanged();
        }
        // Anchored directly below the header with no offset.
        mHistoryListPop.showAsDropDown(historyLayout, 0, 0);
    }

    /**
     * setCornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left, so the
     * first four values round the top and the last four the bottom. getShape(r, 0) rounds only the
     * top corners.
     */
    private Drawable getShape(int radiusTop , int radiusBottom) {
        int color = R.getColor("store_login_edittext_text_bg_color");
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        float[] radiusList = new float[8];
        radiusList[0] = radiusList[1] = radiusList[2] = radiusList[3] = radiusTop;
        radiusList[4] = radiusList[5] = radiusList[6] = radiusList[7] = radiusBottom;
        bg.setCornerRadii(radiusList);
        bg.setColor(color);

        return bg;
    }

}
