/*
 * Hosts the customer service screen. A ViewPager is built in code inside the layout's frame and
 * pages between the FAQ fragment and the chat fragment, with a tab strip bound to it. Both
 * fragments receive the SDK base address, which onCreate reads from LCMBaseApi. The pager adapter
 * serves them from the fragments list, in the same order as the two page titles. Any change in
 * scroll state hides the soft keyboard, and permission results with the default request code are
 * handed to PermissionUtils.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.obtarel.permission.PermissionUtils;
import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.utils.Res;

import java.util.LinkedList;
import java.util.List;

public class LcmCustomMainActivity extends FragmentActivity {

    private List<Fragment> fragments;

    private final String TAG = LcmCustomMainActivity.class.getSimpleName();

    String domain;

    LcmCustomFaqFragment mCustomFaqFragment;

    LcmChatFragment mChatFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates this activity from a saved state that holds a non-null domain,
        // it finishes instead of building the pages again.
        if(savedInstanceState != null){
            String tmp = savedInstanceState.getString("domain");
            if(tmp != null){
               finish();
               return;
            }
        }
        domain = LCMBaseApi.getInstance().getSdkBaseApi();
        setContentView(Res.getLayout(this,"lcm_custom_main"));
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the domain is what lets onCreate recognise a recreated instance. A null domain is
        // not recognised, so in that case the activity rebuilds normally.
        outState.putString("domain",domain);
        super.onSaveInstanceState(outState);
    }

    private void initViews(){
        fragments = new LinkedList<>();

        mCustomFaqFragment = LcmCustomFaqFragment.newInstance(domain);
        mChatFragment = LcmChatFragment.newInstance(domain);

        fragments.add(mCustomFaqFragment);
        fragments.add(mChatFragment);

        // Titles are indexed by page position, so their order must match the fragments list: FAQ
        // first, then chat.
        String[] titles = {Res.getString(this,"lcm_custom_faq"),Res.getString(this,"lcm_custom_manual") };

        ViewPager viewPager = new ViewPager(this);
        // The pager needs an id, because FragmentPagerAdapter uses the container's id to name and
        // find the fragments it adds.
        viewPager.setId(Res.getId(this,"easy_vp"));
        // -1 is MATCH_PARENT for both width and height, so the pager fills the frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1,-1);
        FrameLayout mViewPagerLayout = (FrameLayout) findViewById(Res.getId(this,"view_pager_layout"));
        mViewPagerLayout.addView(viewPager, lp);

        viewPager.setAdapter(new CsPagerAdapter(getSupportFragmentManager(), titles));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                CSLog.i("viewPager","onPageScrollStateChanged:"+state);
                // Each scroll state change hides the soft keyboard when the input method is
                // active, so the keyboard does not stay open on the other page.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(imm != null && imm.isActive()){
                    CSLog.i("viewPager","=======" + getCurrentFocus());
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
            }

        });

        LcmTabLayout tabsStrip = (LcmTabLayout) findViewById(Res.getId(this,"custom_tl_tabs"));
        tabsStrip.setViewPager(viewPager);
        tabsStrip.setTextColorResource(Res.getDrawable(this,"custom_tabs_color"));
    }

    /**
     * Finishes the activity; the view argument is not used.
     */
    public void stopActivity(View view){
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LCMLog.d(TAG, "onRequestPermissionsResult requestCode: " + requestCode);
        // Only results for the library's default request code are forwarded. Other codes are only
        // logged here.
        if (requestCode == PermissionUtils.DEFAULT_REQUEST_CODE) {
            PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Serves the pre-built fragments by position. getPageTitle would go out of range if there were
     * more fragments than titles.
     */
    class CsPagerAdapter extends FragmentPagerAdapter {

        private String titles[];

        CsPagerAdapter(FragmentManager fm,String[] title) {
            super(fm);
            this.titles = title;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
