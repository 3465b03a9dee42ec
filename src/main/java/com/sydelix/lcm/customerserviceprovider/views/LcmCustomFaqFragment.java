/*
 * Shows FAQ entries grouped by category. After the view is created it asks FaqBusiness for a map
 * from category name to a list of question/answer maps, adds one tag per category to the TagGroup,
 * and fills the ListView with the entries of the selected tag. renderingView is the step shared by
 * the fetch callback and by tag clicks: it reads the stored map in faqInfoList and attaches a new
 * adapter over mList. Answers are rendered as HTML, and their links are rewired so that tapping
 * one opens LcmWebViewActivity with the link and its text. onConfigurationChanged rebuilds the
 * tags from the stored map, with sizes recomputed for the new screen width.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.utils.Res;
import com.sydelix.lcm.http.exception.HttpError;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;

public class LcmCustomFaqFragment extends LcmCustomeFragment {

    private ListView lv;

    private EditText contentEditText;

    private TextView sendTv;

    /**
     * Entries of the currently selected category. renderingView replaces it and FaqItemAdapter
     * reads it, so it must be set before a new adapter is attached.
     */
    private List<HashMap<String,String>> mList;

    private SwipeRefreshLayout swipeLayout;

    private Timer timer;

    /**
     * Root view, inflated once and returned again on later onCreateView calls, so the tag group
     * and list are kept when the fragment's view is recreated.
     */
    private volatile View self = null;

    private final String TAG = LcmCustomFaqFragment.class.getSimpleName();

    private TagGroup mTagGroup;

    private ListView listView;

    private final int SENDING_STATUS = 1;

    private Activity mActivity;

    private final long FETCH_PERIOD = 5000L;
    private final int FETCH_NUMBER = -10;

    private final long DELTA_TIME_IN_SECONDS = 10 * 60;

    /**
     * Category name mapped to its entries, as last delivered by FaqBusiness. It stays null until
     * the first successful response, and until then renderingView and onConfigurationChanged do
     * nothing.
     */
    HashMap<String, List<HashMap<String, String>>> faqInfoList = null;

    private DisplayMetrics displayMetrics;

    private String domain;

    /**
     * Passes the server base address through the fragment arguments so that onViewCreated can read
     * it back and append the REST path.
     */
    public static LcmCustomFaqFragment newInstance(String mDomain) {
        LcmCustomFaqFragment fragment = new LcmCustomFaqFragment();
        Bundle bundle = new Bundle();
        bundle.putString("domain", mDomain);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(self == null){
            self = inflater.inflate(Res.getLayout(getCurrentActivity(), "lcm_custom_faq"), null);
        }
        // A view can have only one parent, and the framework's addView throws for a child that
        // still has one, so the cached view is detached from its old container before it is
        // returned.
        if(self.getParent() != null){
            ViewGroup parent = (ViewGroup)self.getParent();
            parent.removeView(self);
        }

        return self;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CSLog.d(TAG,"onConfigurationChanged");

        // Nothing can be rebuilt until the first fetch has stored data.
        if(faqInfoList!=null){
            mTagGroup.removeAllViews();
            Set<String> keySet = faqInfoList.keySet();
            int count = 0;

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mTagGroup.getLayoutParams();
            displayMetrics = getCurrentActivity().getResources().getDisplayMetrics();
            // Margins and tag sizes scale with the current screen width in pixels, using integer
            // division. For a width of 1080 px, each side margin is 31 * 1080 / 320 = 104 px and
            // each tag's minimum width is 57 * 1080 / 320 = 192 px.
            lp.leftMargin = 31 * displayMetrics.widthPixels / 320;
            lp.rightMargin = 31 * displayMetrics.widthPixels / 320;
            mTagGroup.setLayoutParams(lp);

            // count is the index of the tag just appended. The first key in the map's iteration
            // order becomes the checked tag, and its entries are shown right away.
            for (String tag0 : keySet) {
                mTagGroup.appendTag(tag0);
                TagGroup.TagView tagView = mTagGroup.getTagAt(count);
                tagView.setMinWidth(57 * displayMetrics.widthPixels / 320);
                if (count == 0) {
                    tagView.setSelected(true);
                    tagView.setChecked(true);
                    renderingView(tag0);
                }
                count++;
            }

            mTagGroup.setHorizontalSpacing(10 * displayMetrics.widthPixels / 320);
            // Tapping any tag shows that category's entries in the list.
            mTagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
                @Override
                public void onTagClick(String tag) {
                    CSLog.d(TAG, "tag0:" + tag);
                    renderingView(tag);
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reads back the domain that newInstance stored, so the request below has its base
        // address.
        if (getArguments() != null) {
            domain = getArguments().getString("domain");
            CSLog.d(TAG, "arguments domain:" + getArguments().getString("domain"));
        }

        // getView() here is the root that onCreateView returned, so both lookups search the cached
        // layout.
        mTagGroup = (TagGroup) getView().findViewById(Res.getId(getContext(), "lcm_faq_tagGroup"));
        listView = (ListView) getView().findViewById(Res.getId(getContext(), "faq_lv_content"));

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mTagGroup.getLayoutParams();
        displayMetrics = getCurrentActivity().getResources().getDisplayMetrics();
        lp.leftMargin = 31 * displayMetrics.widthPixels / 320;
        lp.rightMargin = 31 * displayMetrics.widthPixels / 320;
        mTagGroup.setLayoutParams(lp);

        // The request URL is the base domain plus the FAQ path. On success the tag row is rebuilt
        // the same way as in onConfigurationChanged. On failure the error is only logged, and the
        // tags and list keep whatever they showed before.
        FaqBusiness.getInstance().updateData(getCurrentActivity(), domain + "/rest/faq/info", new FaqBusiness.OnResponseListener() {
            @Override
            public void onSuccess(HashMap<String, List<HashMap<String, String>>> hashMap) {
                // Stored before the tags are built, because renderingView reads it while the first
                // tag is appended.
                faqInfoList = hashMap;
                mTagGroup.removeAllViews();
                Set<String> keySet = hashMap.keySet();
                int count = 0;
                for (String tag : keySet) {
                    mTagGroup.appendTag(tag);
                    TagGroup.TagView tagView = mTagGroup.getTagAt(count);
                    tagView.setMinWidth(57 * displayMetrics.widthPixels / 320);
                    if (count == 0) {
                        tagView.setSelected(true);
                        tagView.setChecked(true);
                        renderingView(tag);
                    }
                    count++;
                }
                mTagGroup.setHorizontalSpacing(10 * displayMetrics.widthPixels / 320);
                mTagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
                    @Override
                    public void onTagClick(String tag) {
                        CSLog.d(TAG, "tag0:" + tag);
                        renderingView(tag);
                    }
                });
            }

            @Override
            public void onFail(HttpError error) {
                CSLog.e(TAG, String.valueOf(error));
            }
        });
    }

    protected void renderingView(String key){
        // Guards calls that arrive before any data has been fetched.
        if(faqInfoList == null){
            CSLog.e(TAG, "faqInfoList is null");
            return;
        }
        // A key that is not in the map gives null, and the adapter then reports zero rows.
        mList = faqInfoList.get(key);
        // A new adapter is attached on every switch, so the list is redrawn from mList rather than
        // notified of changes.
        listView.setAdapter(new FaqItemAdapter());
    }

    private class FaqItemAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only newly inflated rows look up their TextViews. Recycled rows reuse the holder
            // stored in their tag.
            if (null == convertView) {
                convertView = LayoutInflater.from(getCurrentActivity()).inflate(Res.getLayout(getContext(), "lcm_custom_faq_item"), null);
                holder = new ViewHolder();
                holder.mQuestion = (TextView) convertView.findViewById(Res.getId(getContext(), "faq_question"));
                holder.mAnswer = (TextView) convertView.findViewById(Res.getId(getContext(), "faq_answer"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // position is below getCount, which is mList.size(), so the get is in range while the
            // list is not empty.
            if (mList != null && !mList.isEmpty()){
                HashMap<String,String> map = mList.get(position);
                holder.mQuestion.setText(map.get("question"));
                String answer = map.get("answer");
                if(answer != null && !answer.isEmpty()){
                    // Html.fromHtml turns anchors into URLSpans, which textHtmlClick then swaps
                    // for FaqItemSpans. An empty or missing answer clears any text left over from
                    // a recycled row.
                    holder.mAnswer.setText(Html.fromHtml(answer));
                    textHtmlClick(holder.mAnswer);
                } else {
                    holder.mAnswer.setText("");
                }
            }
            return convertView;
        }
    }

    /**
     * Makes links in the TextView tappable, and replaces each URLSpan with a FaqItemSpan that
     * carries the link target and the linked text.
     */
    private void textHtmlClick(TextView textView) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = textView.getText();
        // Only spannable text can carry URLSpans. Plain text keeps the movement method and is
        // otherwise left unchanged.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) text;
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            // The builder copies the text together with its spans. Each URLSpan is removed from
            // the copy, while its start and end are still read from the unchanged original.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            for (URLSpan url : urls) {
                FaqItemSpan myURLSpan = new FaqItemSpan(url.getURL(), sp.subSequence(sp.getSpanStart(url), sp.getSpanEnd(url)).toString());
                style.removeSpan(url);
                // The replacement span covers exactly the range the URLSpan covered.
                style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            textView.setText(style);
        }
    }

    static class ViewHolder{

        TextView mQuestion;

        TextView mAnswer;
    }

    /**
     * Link span that opens LcmWebViewActivity, passing the link as the "url" extra and the linked
     * text as the "title" extra.
     */
    class FaqItemSpan extends ClickableSpan{
        private String mUrl;

        private String mTitle;

        FaqItemSpan(String url,String title) {
            this.mUrl = url;
            this.mTitle = title;
        }

        @Override
        public void onClick(View widget) {
            // A span without a URL does nothing when tapped.
            if(mUrl != null){
                Intent intent = new Intent(LcmCustomFaqFragment.this.getCurrentActivity(), LcmWebViewActivity.class);
                intent.putExtra("url",mUrl);
                intent.putExtra("title",mTitle);
                LcmCustomFaqFragment.this.startActivity(intent);
            }
        }
    }
}
