/*
 * Lays login-type buttons out in pages of at most three for a ViewPager. The constructor copies
 * the types, inserts a "more" entry when there are over three, and splits the result into
 * consecutive chunks, one per page. instantiateItem builds a horizontal row of buttons for one
 * chunk, styling each from the bean's resource names. It forwards taps to an optional listener
 * along with the row view and the bean.
 */
package com.sydelix.lcm.store.dena.auth.login.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.view.PagerAdapter;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.ViewClickUtils;
import com.sydelix.lcm.store.dena.auth.login.bean.LoginTypeBean;

import java.util.ArrayList;
import java.util.List;

public class LoginPagerAdapter extends PagerAdapter {
    private static final int PAGE_MAX_ITEM_NUM = 3;
    /**
     * Each inner list is one page. Pages are subList views over the copy made in newList, so that
     * copy must not change structurally afterwards.
     */
    private List<List<LoginTypeBean>> mData;
    private Context mContext;
    private LCMResource mRes;
    private OnPagerItemClickListener mListener;

    public LoginPagerAdapter(Context context, List<LoginTypeBean> data) {
        mContext = context;
        mRes = LCMResource.getInstance(context);
        mData = new ArrayList<>();

        // Copying first keeps the caller's list free of the inserted entry. data must not be null,
        // since the ArrayList copy constructor throws on null.
        data = newList(data);

        subList(data, 0);

    }

    private List<LoginTypeBean> newList(List<LoginTypeBean> data) {
        data = new ArrayList<>(data);

        // With more than three types, a "more" entry takes the third slot
        if (data.size()>3) {
            LoginTypeBean b = new LoginTypeBean();
            b.setIconResId("dena_store_login_more_slt");
            b.setBgResId("dena_store_login_bg_more");
            b.setNameResId("dena_store_auth_login_type_more");
            b.setLoginMethod("more");

            // Types A, B, C, D become A, B, more, C, D, so the first page ends with the "more"
            // button.
            data.add(2,b);
        }

        return data;
    }

    private void subList(List<LoginTypeBean> list, int fromIndex) {
        // Recursively cuts three-item chunks while more than three items remain past fromIndex.
        // Five entries give [0,3) and then, since 3+3<5 is false, [3,5), for two pages. Exactly
        // three entries fail the test at fromIndex 0, so the whole list becomes one page. An empty
        // list becomes one empty page.
        if (fromIndex + PAGE_MAX_ITEM_NUM < list.size()) {
            mData.add(list.subList(fromIndex,fromIndex+PAGE_MAX_ITEM_NUM));
            subList(list,fromIndex+PAGE_MAX_ITEM_NUM);
        } else {
            if (fromIndex == 0) {
                mData.add(list);
            } else {
              mData.add(list.subList(fromIndex, list.size()));
            }
        }

    }

    @Override
    public int getCount() {
        return mData.size();
    }

    public void setOnPagerItemClickListener(OnPagerItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        List<LoginTypeBean> p = mData.get(position);
        for (int i = 0; i < p.size() && i<PAGE_MAX_ITEM_NUM; i++) {
            final LoginTypeBean bean = p.get(i);
            View pickerItem = null;
            // TapTap, matched ignoring case, uses its own item layout; every other method shares
            // the default one.
            if ("taptap".equalsIgnoreCase(bean.getLoginMethod())) {
                pickerItem = mRes.getLayoutForView("dena_store_auth_login_picker_item_2");
            }else {
                pickerItem = mRes.getLayoutForView("dena_store_auth_login_picker_item");
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A 9dp left margin on every button except the first puts gaps only between buttons.
            params.setMargins(i!=0?dp2px(9):0,0,0,0);
            linearLayout.addView(pickerItem,params);
            pickerItem.findViewById(mRes.getId("login_picker_btn")).setBackgroundDrawable(mRes.getDrawable(bean.getBgResId()));
            ImageView icon = (ImageView)pickerItem.findViewById(mRes.getId("login_picker_btn_icon"));
            icon.setImageDrawable(mRes.getDrawable(bean.getIconResId()));
            TextView text = (TextView)pickerItem.findViewById(mRes.getId("login_picker_btn_text"));
            text.setText(mRes.getString(bean.getNameResId()));
            // The Google button gets black text; all others get white.
            text.setTextColor("google".equalsIgnoreCase(bean.getLoginMethod()) ? Color.BLACK : Color.WHITE);
            // Each button captures its own bean. The listener field is read at tap time, so it can
            // be set after pages are built.
            ViewClickUtils.clicks(pickerItem).call(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClick(linearLayout,v,bean);
                    }
                }
            });

        }
        // The row is both added to the container and returned as the page key. isViewFromObject
        // compares that key by identity, and destroyItem removes it.
        container.addView(linearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return linearLayout;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private int dp2px(float dp) {
        // The result is truncated, not rounded: 9dp at density 1.5 is 13.5, which becomes 13 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }

    public interface OnPagerItemClickListener {
        void onClick(ViewGroup parentView,View itemView,LoginTypeBean data);
    }
}
