/*
 * Shows a list of LCMToolsEnvEntity rows as single-choice rows, each with its label and a check
 * mark taken from its checked flag. The list is held by reference, so callers flip flags on the
 * entities and then have the list redraw.
 */
package com.sydelix.lcm.sdk.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Shows the environment rows as single-choice items; the checked one is the saved env.
 */
public class LCMToolsEnvAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<LCMToolsEnvEntity> mList;

    public LCMToolsEnvAdapter(Context context, List<LCMToolsEnvEntity> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are. Text and checked state are both set below on every
        // call, so no stale state carries over.
        CheckedTextView view = (CheckedTextView) convertView;
        if (view == null) {
            view = (CheckedTextView) LayoutInflater.from(mContext)
                    .inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        LCMToolsEnvEntity entity = mList.get(position);
        view.setText(entity.getLabel());
        view.setChecked(entity.isChecked());
        return view;
    }
}
