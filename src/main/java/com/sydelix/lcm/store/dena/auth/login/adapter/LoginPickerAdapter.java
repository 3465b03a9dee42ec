/*
 * Backs a list of login-type buttons, one per LoginTypeBean, drawn from a private copy of the
 * given list. Each getView inflates a layout by name, with TapTap getting its own layout. It then
 * fills the icon, label and background from the bean's resource names.
 */
package com.sydelix.lcm.store.dena.auth.login.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.store.dena.auth.login.bean.LoginTypeBean;

import java.util.ArrayList;
import java.util.List;

public class LoginPickerAdapter extends BaseAdapter{
    private final List<LoginTypeBean> mData;
    private final LCMResource mRes;

    public LoginPickerAdapter(Context context, List<LoginTypeBean> data) {
        mRes = LCMResource.getInstance(context);
        // A null list becomes empty. Copying means later changes to the caller's list do not
        // change the count or items.
        mData = data==null? new ArrayList<LoginTypeBean>():new ArrayList<>(data);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not used: a new layout is inflated on every call, so the holder set as
        // the tag is never read back here.
        View layout = null;
        String loginMethod = mData.get(position).getLoginMethod();
        if ("taptap".equalsIgnoreCase(loginMethod)) {
            layout = mRes.getLayoutForView("dena_store_auth_login_picker_p_item_2");
        }else {
            layout = mRes.getLayoutForView("dena_store_auth_login_picker_p_item");
        }
        ViewHolder holder = new ViewHolder();
        holder.itemView = layout.findViewById(mRes.getId("login_picker_btn"));
        holder.itemIcon = (ImageView)layout.findViewById(mRes.getId("login_picker_btn_icon"));
        holder.itemText = (TextView) layout.findViewById(mRes.getId("login_picker_btn_text"));

        layout.setTag(holder);
        LoginTypeBean bean = mData.get(position);
        Drawable iconId = mRes.getDrawable(bean.getIconResId());
        // Each resource is applied only when its lookup returns non-null; otherwise the layout's
        // own default stays.
        if (iconId != null) {
            holder.itemIcon.setImageDrawable(iconId);
        }
        String textId = mRes.getString(bean.getNameResId());
        if (textId != null) {
            holder.itemText.setText(textId);
        }
        Drawable bgId = mRes.getDrawable(bean.getBgResId());
        if (bgId != null) {
            holder.itemView.setBackgroundDrawable(bgId);
        }

        // Google gets black text and all other methods white, the same rule LoginPagerAdapter
        // uses.
        holder.itemText.setTextColor("google".equalsIgnoreCase(bean.getLoginMethod())? Color.BLACK:Color.WHITE);

        return layout;
    }

    static class ViewHolder {
        View itemView;
        ImageView itemIcon;
        TextView itemText;
    }
}
