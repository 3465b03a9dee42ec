/*
 * A title-less dialog listing regions, with its layout and view ids looked up by name through
 * LCMResource. setDatas copies the given list into the dialog's own list and refreshes the
 * adapter. The adapter fills one row per region with the local name, the English name and a mark
 * on the current one. Taps go to whatever listener is set with setOnItemClickListener.
 */
package com.sydelix.lcm.base.countrycode;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.LCMResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the regions (local name, English name, a mark on the current one); the caller handles the
 * tap.
 */
public class ChoseCountryCodeDialog extends Dialog {

    private final LCMResource mRes;
    /**
     * The adapter reads this list directly, so it is changed only through setDatas, which then
     * calls notifyDataSetChanged.
     */
    private final List<CountryCodeModel.CountryCodeListBean> mDatas = new ArrayList<>();
    private final RegionAdapter mAdapter = new RegionAdapter();
    private final ListView mListView;

    public ChoseCountryCodeDialog(Context context) {
        super(context);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRes = LCMResource.getInstance(context);
        setContentView(mRes.getLayoutForView("dena_store_country_code_chose_dialog"));
        mListView = (ListView) findViewById(mRes.getId("dena_store_country_code_list"));
        mListView.setAdapter(mAdapter);
    }

    public void setDatas(List<CountryCodeModel.CountryCodeListBean> datas) {
        // Clearing first means a null argument leaves an empty list rather than the old rows.
        mDatas.clear();
        if (datas != null) {
            mDatas.addAll(datas);
        }
        mAdapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    private class RegionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the CountryCodeListBean itself, so a click listener can cast
            // parent.getItemAtPosition(position) to it.
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable across setDatas calls.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // convertView is reused when the ListView supplies one. Inflating with attachToRoot
            // false keeps the parent's layout params but leaves adding the row to the ListView.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(mRes.getLayoutForId("dena_store_country_code_chose_item"), parent, false);
            }
            CountryCodeModel.CountryCodeListBean bean = mDatas.get(position);
            ((TextView) view.findViewById(mRes.getId("dena_store_country_code_item_local"))).setText(bean.getLocalRegionName());
            ((TextView) view.findViewById(mRes.getId("dena_store_country_code_item_english"))).setText(bean.getRegionName());
            // INVISIBLE rather than GONE keeps the mark's space in the row even when it is hidden.
            view.findViewById(mRes.getId("dena_store_country_code_item_current"))
                    .setVisibility(bean.isCurrent() ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }
}
