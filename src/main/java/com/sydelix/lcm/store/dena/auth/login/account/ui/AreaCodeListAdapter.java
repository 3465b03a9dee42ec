/*
 * Feeds a list of area codes into a list view, one row per entry showing the code and its
 * description, and reports a tap on a row to an optional listener. Rows are inflated by resource
 * name through LCMResource and reuse a ViewHolder kept in each row view's tag.
 */
package com.sydelix.lcm.store.dena.auth.login.account.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.LCMResource;

import java.util.List;

public class AreaCodeListAdapter extends BaseAdapter {
    private List<AreaCode> mAreaCodeList;
    private Context mContext;
    /**
     * An LCMResource instance, not the generated Android R class; layouts and ids are looked up
     * through it by string name.
     */
    private LCMResource R;
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public AreaCodeListAdapter(Context context, List<AreaCode> areaCodeList) {
        mAreaCodeList = areaCodeList;
        mContext = context;
        R = LCMResource.getInstance(context);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows. getView indexes the list directly, so it relies on this
        // count.
        return mAreaCodeList != null ? mAreaCodeList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mAreaCodeList != null ? mAreaCodeList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return mAreaCodeList != null ? position : 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled row already carries its holder in its tag, so only newly inflated rows pay
        // for the id lookups.
        if (view == null) {
            view = R.getLayoutForView("store_login_area_code_item");
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.code.setText(mAreaCodeList.get(position).getCode());
        holder.desc.setText(mAreaCodeList.get(position).getDesc());
        // The click listener is reattached on every bind because a recycled row may now show
        // another position. The listener field is read at tap time, so a listener set after
        // binding still receives taps.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mAreaCodeList.get(position).getCode(), position);
                }
            }
        });
        return view;
    }

    public interface OnItemClickListener {
        void onItemClick(String areaCode, int position);
    }

    /**
     * An inner class rather than a static one, so it can use the adapter's R for id lookups.
     */
    private class ViewHolder {
        public View rootView;
        public TextView code;
        public TextView desc;

        public ViewHolder(View view) {
            rootView = view;
            code = (TextView) view.findViewById(R.getId("item_area_code_tv_code"));
            desc = (TextView) view.findViewById(R.getId("item_area_code_tv_desc"));
        }
    }
}
