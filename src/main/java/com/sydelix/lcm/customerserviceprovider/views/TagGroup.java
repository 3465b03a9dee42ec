/*
 * A flow layout: onMeasure and onLayout run the same row-wrapping walk over the visible children,
 * so the children are placed where the measured size allowed for them. appendTag adds a TagView
 * whose click handler marks only the tapped tag checked and selected, then reports its text to the
 * listener. That handler casts every child, so children are expected to be TagViews added through
 * appendTag. Horizontal spacing can be changed; vertical spacing stays at 8dp.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Tags laid out left to right, wrapping to new rows. One tag is checked at a time; tapping a tag
 * checks it and reports its text.
 */
public class TagGroup extends ViewGroup {

    private static final int COLOR_CHECKED = 0xFF2F7BD9;
    private static final int COLOR_NORMAL = 0xFF666666;

    private int mHorizontalSpacing;
    private final int mVerticalSpacing;
    private OnTagClickListener mOnTagClickListener;

    public TagGroup(Context context) {
        this(context, null);
    }

    public TagGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 8dp in pixels.
        mHorizontalSpacing = dp(8);
        mVerticalSpacing = dp(8);
    }

    public void setHorizontalSpacing(int spacing) {
        mHorizontalSpacing = spacing;
        // Spacing changes where rows wrap, so the layout must run again.
        requestLayout();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mOnTagClickListener = listener;
    }

    public void appendTag(CharSequence tag) {
        final TagView tagView = new TagView(getContext(), tag);
        tagView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecks every other tag, which keeps at most one checked.
                for (int i = 0; i < getChildCount(); i++) {
                    TagView child = getTagAt(i);
                    child.setChecked(child == tagView);
                    // The selected state is set too, so state-based drawables or colours follow
                    // the check.
                    child.setSelected(child == tagView);
                }
                if (mOnTagClickListener != null) {
                    mOnTagClickListener.onTagClick(tagView.getText().toString());
                }
            }
        });
        addView(tagView);
    }

    public TagView getTagAt(int index) {
        return (TagView) getChildAt(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // An UNSPECIFIED width sets no limit, so all tags stay on one row.
        int maxRight = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingRight();

        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no space in either pass.
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Wraps only when the row already holds a tag, so a tag wider than the row still gets
            // a row of its own. Example: with padding 10, maxRight 300, tags of width 120 and
            // spacing 8, x goes 10, 138, 266; 266+120 > 300 moves the third tag to a new row.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + mVerticalSpacing;
                rowHeight = 0;
            }
            // Tracks the right edge of the widest row, leaving out the trailing spacing.
            usedWidth = Math.max(usedWidth, x + w);
            x += w + mHorizontalSpacing;
            rowHeight = Math.max(rowHeight, h);
        }
        int height = y + rowHeight + getPaddingBottom();
        // Uses the given width when it is EXACTLY; otherwise it uses the content width, which
        // resolveSize caps under AT_MOST.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize : usedWidth + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The limit comes from the final bounds, which under EXACTLY or AT_MOST match the width
        // used while measuring.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + mVerticalSpacing;
                rowHeight = 0;
            }
            // Children in a row are aligned to its top, so shorter tags are not centred
            // vertically.
            child.layout(x, y, x + w, y + h);
            x += w + mHorizontalSpacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The int cast truncates; for example, 8dp at density 2.625 is 21.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * One tag: a rounded outline, filled when checked.
     */
    public class TagView extends TextView {

        private boolean mChecked;

        /**
         * Uses the outer group's dp for its padding, which is why this is an inner class.
         */
        TagView(Context context, CharSequence text) {
            super(context);
            setText(text);
            setGravity(Gravity.CENTER);
            setSingleLine(true);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            setPadding(dp(12), dp(6), dp(12), dp(6));
            setClickable(true);
            // A new tag starts unchecked, drawn as a grey outline.
            applyState();
        }

        public void setChecked(boolean checked) {
            mChecked = checked;
            applyState();
        }

        private void applyState() {
            // Builds a fresh drawable on each change instead of changing the current one.
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(16));
            background.setStroke(dp(1), mChecked ? COLOR_CHECKED : COLOR_NORMAL);
            background.setColor(mChecked ? COLOR_CHECKED : Color.TRANSPARENT);
            setBackground(background);
            setTextColor(mChecked ? Color.WHITE : COLOR_NORMAL);
        }
    }

    public interface OnTagClickListener {
        void onTagClick(String tag);
    }
}
