/*
 * Binds a list of HistoryBean records to list rows, showing each record's icon and displayed
 * account. Taps on a row or on its close button are forwarded to an optional OnItemClickListener.
 * Rows are recycled through a ViewHolder kept in each view's tag, so child lookup only happens
 * when a row is first inflated. The list reference is held as given, so the owner can change it
 * and then call notifyDataSetChanged.
 */
package com.sydelix.lcm.store.dena.auth.history;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.LCMResource;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Shared with the caller. Removals or additions made by the owner appear after
     * notifyDataSetChanged.
     */
    private List<HistoryBean> mList;

    /**
     * Stays null until setOnItemClickListener is called; both click handlers check for null, so
     * taps are ignored without it.
     */
    private OnItemClickListener mOnItemClickListener;

    private LCMResource R;

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Both callbacks receive getAccount(), not the displayed account, plus the row position in the
     * shared list.
     */
    public interface OnItemClickListener {
        void onItemClick(String phone, int position);

        void onCloseBtnClick(String phone, int position);
    }

    public HistoryAdapter(Context context, List<HistoryBean> list) {
        this.mContext = context;
        this.mList = list;
        this.R = LCMResource.getInstance(context);
    }

    @Override
    public int getCount() {
        return (this.mList != null) ? this.mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (this.mList != null) ? this.mList.get(position) : 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the row position.
        return (this.mList != null) ? position : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row inflates the item layout and caches its children in a holder; a recycled row
        // reuses the holder from its tag.
        if (convertView == null) {
            convertView = this.R.getLayoutForView("dena_store_login_history_list_item");
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final HistoryBean historyBean = this.mList.get(position);

        // If no drawable matches the method-specific name, the password icon is used instead. For
        // example, "Email" maps to "dena_store_history_icon_email", and that falls back when no
        // such drawable exists.
        Drawable drawable = R.getDrawable(HistoryUtils.getIconId(historyBean.getLoginMethod()));
        if (drawable == null) {
            drawable = R.getDrawable(HistoryUtils.getDefaultIconId());
        }
        viewHolder.icon.setImageDrawable(drawable);
        viewHolder.phone.setText(historyBean.getShowedAccount());

        // Listeners are set again on every bind, so a recycled row reports its current bean and
        // position rather than the ones it was built for.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(historyBean.getAccount(), position);
                }
            }
        });

        viewHolder.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnItemClickListener != null) {
                    mOnItemClickListener.onCloseBtnClick(historyBean.getAccount(), position);
                }
            }
        });

        return convertView;
    }

    private class ViewHolder {
        public View rootView;
        public TextView phone;
        private ImageView icon;
        private ImageView close;

        public ViewHolder(View view) {
            rootView = view;
            phone = (TextView) view.findViewById(R.getId("store_login_history_list_item_tv"));
            icon = (ImageView) view.findViewById(R.getId("store_login_history_list_item_icon"));
            close = (ImageView) view.findViewById(R.getId("store_login_history_list_item_close"));
        }
    }
}
