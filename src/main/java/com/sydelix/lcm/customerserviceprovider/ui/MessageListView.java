/*
 * A RelativeLayout that inflates a chat layout holding a ListView and a SwipeRefreshLayout, then
 * forwards adapter, selection and pull-to-refresh calls to them. The layout is looked up by name
 * through Res and must contain views named chat_listview and chat_swipe_layout. If either is
 * missing, its field stays null and the methods that forward to it throw.
 */
package com.sydelix.lcm.customerserviceprovider.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sydelix.lcm.customerserviceprovider.utils.Res;

public class MessageListView extends RelativeLayout {


    private Context mContext;
    private MessageListViewAdapter mAdapter;
    private static final String TAG = "MessageListView";

    private ListView mListView;
    private SwipeRefreshLayout mRefreshLayout;

    public MessageListView(Context context) {
        this(context, null);
    }

    public MessageListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        int res = Res.getLayout(context, "chat_message_listview");
        // Attaching the inflated views to this layout lets the findViewById calls below find them.
        LayoutInflater.from(context).inflate(res, this);

        mListView = (ListView) findViewById(Res.getId(context, "chat_listview"));
        mRefreshLayout = (SwipeRefreshLayout) findViewById(Res.getId(context, "chat_swipe_layout"));

    }

    public void setAdapter(MessageListViewAdapter adapter) {
        mAdapter = adapter;
        mListView.setAdapter(adapter);
    }

    public ListView getListView() {
        return mListView;
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return mRefreshLayout;
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener refreshListener) {
        mRefreshLayout.setOnRefreshListener(refreshListener);
    }

    public void setRefresh(boolean isRefresh) {
        // True shows the refresh spinner; the caller passes false when loading ends.
        mRefreshLayout.setRefreshing(isRefresh);
    }

    public void setSelection(int pos) {
        // Jumps straight to the item at pos, without smooth scrolling.
        mListView.setSelection(pos);
    }

}
