/*
 * setViewPager builds one equal-width TextView tab for each adapter page and registers a
 * page-change listener. That listener keeps mPosition and mOffset current. A scroll only redraws
 * the indicator, while a selection also updates each tab's selected state so the colour state list
 * picks its colour. onDraw paints the indicator under tab mPosition, slid toward the next tab by
 * mOffset. Tabs built later take mTextColor in addTab, and setTextColorResource recolours the tabs
 * that already exist.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab per ViewPager page, titled by the adapter's page titles, with a bar under the current
 * page that follows scrolling. Tapping a tab shows its page.
 */
public class LcmTabLayout extends LinearLayout {

    private static final int INDICATOR_COLOR = 0xFF2F7BD9;

    private ViewPager mViewPager;
    private ColorStateList mTextColor;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private int mPosition;
    private float mOffset;

    public LcmTabLayout(Context context) {
        this(context, null);
    }

    public LcmTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default when it has no background, and the indicator would
        // then never appear.
        setWillNotDraw(false);
        mIndicatorPaint.setColor(INDICATOR_COLOR);
        // 3dp in pixels; for example, a density of 2 gives 6.
        mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // Clears the old tabs so that repeated calls do not add tabs twice.
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // Without an adapter there are no tabs, so onDraw returns early.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            addTab(i, adapter.getPageTitle(i));
        }
        mPosition = viewPager.getCurrentItem();
        updateSelected();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mPosition = position;
                // positionOffset runs from 0 to 1 as the view moves from page position toward
                // position+1.
                mOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                mPosition = position;
                // After a selection the bar rests fully under the chosen tab.
                mOffset = 0;
                updateSelected();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * resId: a colour state list (selected / normal) for the tab titles.
     */
    public void setTextColorResource(int resId) {
        if (resId == 0) {
            return;
        }
        // This two-argument getColorStateList needs API level 23.
        mTextColor = getResources().getColorStateList(resId, getContext().getTheme());
        // The cast holds because addTab only ever adds TextViews.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(mTextColor);
        }
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        if (mTextColor != null) {
            tab.setTextColor(mTextColor);
        }
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(position);
                }
            }
        });
        // A width of 0 with weight 1 gives each tab an equal share of the row.
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    private void updateSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            // The selected state lets the colour state list show the current tab in its selected
            // colour.
            getChildAt(i).setSelected(i == mPosition);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Guards against a position with no tab, for example before any tabs exist.
        if (getChildCount() == 0 || mPosition >= getChildCount()) {
            return;
        }
        View tab = getChildAt(mPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // Interpolation: with tab 0 at 0..100, tab 1 at 100..200 and an offset of 0.25, left =
        // 0+100×0.25 = 25 and right = 100+100×0.25 = 125.
        if (mOffset > 0 && mPosition + 1 < getChildCount()) {
            View next = getChildAt(mPosition + 1);
            left += (next.getLeft() - left) * mOffset;
            right += (next.getRight() - right) * mOffset;
        }
        // The bar is mIndicatorHeight tall and sits along the bottom edge.
        canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
    }
}
