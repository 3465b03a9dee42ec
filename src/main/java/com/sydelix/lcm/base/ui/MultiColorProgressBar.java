/*
 * Draws a bar made of equal-width color blocks, one per colorArray entry, filled from left to
 * right in proportion to progress over max. The block holding the progress boundary is only partly
 * filled. Colors, progress and max come from the standard progressDrawable, progress and max
 * attributes, with progressDrawable read as an int-array resource, and each setter triggers a
 * redraw.
 */
package com.sydelix.lcm.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MultiColorProgressBar extends View {
    private Paint mPaint;
    private int[] colorArray;
    private int mProgress;
    private int mMax;

    /**
     * Attributes are read by index in init: 0 for the color array resource, 1 for progress, 2 for
     * max.
     */
    private static final int[] ATTRS = new int[] {
            android.R.attr.progressDrawable,
            android.R.attr.progress,
            android.R.attr.max
    };

    /**
     * When created from code, colorArray is null and mMax is 0, so nothing is drawn until the
     * caller sets colors and max.
     */
    public MultiColorProgressBar(Context context) {
        super(context);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
    }

    public MultiColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MultiColorProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // If the attribute is missing, the id becomes -1, getIntArray throws, and colorArray stays
        // null.
        int colorArrayId = a.getResourceId(0, -1);
        try {
            colorArray = context.getResources().getIntArray(colorArrayId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mProgress = a.getInt(1, 0);
        mMax = a.getInt(2, 100);

        a.recycle();
    }

    public void setColorArray(int[] colorArray) {
        this.colorArray = colorArray;
        invalidate();
    }


    public void setProgress(int progress) {
        this.mProgress = progress;
        invalidate();
    }

    public void setMax(int max) {
        this.mMax = max;
        invalidate();
    }

    public int getMax () {
        return this.mMax;
    }

    public int getProgress () {
        return this.mProgress;
    }

    public int[] getColorArray() {
        return colorArray;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The line is drawn at y=0 with a stroke twice the view height, so its lower half fills
        // the view. Example: width 300, three colors, max 100, progress 50 gives 100px blocks and
        // a step of 33.3. count is ceil(1.5)=2, so block 0 is filled from 0 to 100. For block 1,
        // 66.7 exceeds 50, so offset is 16.7 and it ends at 100+50=150.
        synchronized (MultiColorProgressBar.this) {
            super.onDraw(canvas);
            setBackgroundResource(android.R.color.white);
            int height = getHeight();
            mPaint.setStrokeWidth(height*2);
            if (null != colorArray && colorArray.length > 0) {
                // One equal-width block per color; the last reached block is drawn partially
                int width = getWidth();
                int higeBlockWidth = width / colorArray.length;
                double progressStep = (double) mMax / (double) colorArray.length;
                double progressCount = (double) mProgress / progressStep;
                int count = Math.min((int) Math.ceil(progressCount), colorArray.length);
                for (int i = 0; i < count; i++) {
                    mPaint.setColor(colorArray[i]);
                    int start = i * higeBlockWidth;
                    int end = start + higeBlockWidth;
                    if (((double)(i+1) * progressStep) > (double) mProgress) {
                        double offset = (double) mProgress - (double) i * progressStep;
                        end = start + (int) (offset / progressStep * (double) higeBlockWidth);
                    }
                    canvas.drawLine(start, 0, end, 0, mPaint);
                }
            }
        }
    }


}
