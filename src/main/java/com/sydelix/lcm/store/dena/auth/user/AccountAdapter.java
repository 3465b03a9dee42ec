/*
 * Feeds the account-settings items of an AccountInfo into an AdapterView. Each cell is built from
 * a layout looked up by name, and its child views are cached in a ViewHolder kept as the view tag.
 * The constructor and refreshData both take the item list from AccountInfo; refreshData then calls
 * notifyDataSetChanged so the list redraws. getView chooses a remote or local icon and hides
 * divider lines as if items sit two per row.
 */
package com.sydelix.lcm.store.dena.auth.user;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.imageloader.DefaultRequest;
import com.sydelix.lcm.imageloader.ImageLoader;
import com.sydelix.lcm.imageloader.LCMRequest;
import com.sydelix.lcm.imageloader.Request;

import java.util.List;

/**账号设置*/

public class AccountAdapter extends BaseAdapter {

    /**
     * Rows shown; reassigned from the AccountInfo in the constructor and in refreshData.
     */
    private List<AccountInfo.ItemListBean> itemLst;
    private LCMResource R;
    private Context mContext;
    private AccountInfo mUserInfo;

    AccountAdapter(Context context, AccountInfo userInfo) {
        this.mContext = context;
        R = LCMResource.getInstance(context);
        itemLst = userInfo.getItemList();
        mUserInfo = userInfo;
    }

    public void refreshData(AccountInfo userInfo) {
        this.mUserInfo = userInfo;
        itemLst = userInfo.getItemList();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemLst.size();
    }

    @Override
    public Object getItem(int position) {
        return itemLst.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        // A recycled view already carries its holder in the tag, so findViewById runs only once
        // per inflated cell.
        if (convertView == null) {
            view = R.getLayoutForView("dena_store_settings_account_func_items");
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        itemLst.get(position).getId();
        String iconResId = itemLst.get(position).getIconUrl();
        // A value starting with http is loaded remotely, carrying the store access token through
        // LCMRequest when one exists. Any other value is treated as a drawable resource name, such
        // as one built by AccountUtils.getItemIconResId.
        if (iconResId != null && iconResId.startsWith("http")) {
            Request request;
            if (TextUtils.isEmpty(Session.getInstance().getStoreAccessToken())) {
                request = new DefaultRequest(iconResId);
            } else {
                request = new LCMRequest(iconResId, Session.getInstance().getStoreAccessToken());
            }
            ImageLoader.getInstance(mContext).displayImage(request, holder.btnIconIv);
        } else {
            holder.btnIconIv.setImageDrawable(R.getDrawable(iconResId));
        }
        holder.btnNameTv.setText(itemLst.get(position).getName());
        // All four dividers are reset to visible first, because a recycled view may still have
        // lines hidden for another position.
        holder.lineTopTv.setVisibility(View.VISIBLE);
        holder.lineRightTv.setVisibility(View.VISIBLE);
        holder.lineLeftTv.setVisibility(View.VISIBLE);
        holder.lineBottomTv.setVisibility(View.VISIBLE);
        // Positions 0 and 1 form the first row and drop their top line. Odd positions drop the
        // right line and even positions drop the left one.
        if (0 == position || 1 == position) {
            holder.lineTopTv.setVisibility(View.INVISIBLE);
        }
        if ((position + 1) % 2 == 0) {
            holder.lineRightTv.setVisibility(View.INVISIBLE);
        } else {
            holder.lineLeftTv.setVisibility(View.INVISIBLE);
        }
        // With an even count the last two cells drop their bottom line. With an odd count the lone
        // last cell also drops its top and right lines, so for count 5, position 4 hides all four
        // lines.
        if (getCount() % 2 == 0) {
            if ((getCount() - position) == 1 || (getCount() - position) == 2) {
                holder.lineBottomTv.setVisibility(View.INVISIBLE);
            }
        } else {
            if ((getCount() - position) == 1) {
                holder.lineBottomTv.setVisibility(View.INVISIBLE);
                holder.lineTopTv.setVisibility(View.INVISIBLE);
                holder.lineRightTv.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    /**
     * Child views of one cell, looked up once by resource name; the four line fields are used only
     * for visibility.
     */
    class ViewHolder {
        ImageView btnIconIv;
        TextView btnNameTv;
        View lineBottomTv;
        View lineRightTv;
        View lineTopTv;
        View lineLeftTv;

        ViewHolder(View view) {
            btnIconIv = (ImageView) view.findViewById(R.getId("btnIcon"));
            btnNameTv = (TextView) view.findViewById(R.getId("btnName"));
            lineRightTv = view.findViewById(R.getId("line_right"));
            lineBottomTv = view.findViewById(R.getId("line_bottom"));
            lineTopTv = view.findViewById(R.getId("line_top"));
            lineLeftTv = view.findViewById(R.getId("line_left"));
        }
    }

}
