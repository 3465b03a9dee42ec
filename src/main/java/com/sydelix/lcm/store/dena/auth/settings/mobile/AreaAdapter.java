/*
 * Supplies the area-code spinner with rows built from AreaBean items, drawing each entry the same
 * way in the closed spinner and in its drop-down list through one shared bind routine.
 */
package com.sydelix.lcm.store.dena.auth.settings.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 区号下拉框的适配器。条目布局的根视图是一个 TextView，显示“地区 +区号”。
 */
public class AreaAdapter extends ArrayAdapter<AreaBean> {

    private final int mLayoutResId;
    private final LayoutInflater mInflater;

    public AreaAdapter(Context context, int layoutResId, List<AreaBean> list) {
        super(context, layoutResId, list);
        mLayoutResId = layoutResId;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent);
    }

    /**
     * Reuses convertView when a row is recycled and otherwise inflates a new row without attaching
     * it to parent. The cast requires the layout's root to be a TextView. An item with name N and
     * code 1 shows as "N +1".
     */
    private View bind(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : mInflater.inflate(mLayoutResId, parent, false));
        AreaBean bean = getItem(position);
        view.setText(bean.getName() + " +" + bean.getCode());
        return view;
    }
}
