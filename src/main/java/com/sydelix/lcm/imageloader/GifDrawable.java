/*
 * Draws an animated GIF through android.graphics.Movie, stretched to the drawable's bounds, and
 * redraws itself about every 16 ms while the GIF has a positive duration. The constructor picks
 * the mode: a Movie that decodes with a positive size, which also switches the given view to a
 * software layer, or else a still bitmap decoded from the same file. draw chooses the frame from
 * the time elapsed since the first draw. The scheduled Runnable only invalidates, so the animation
 * advances through repeated draw calls.
 */
package com.sydelix.lcm.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.sydelix.lcm.base.utils.LCMLog;

/**
 * Plays a GIF file with android.graphics.Movie, scaled to its bounds. Where Movie cannot decode
 * the file, the first frame is shown still.
 */
public class GifDrawable extends Drawable {

    private static final String TAG = GifDrawable.class.getSimpleName();
    /**
     * Delay between redraws in milliseconds, roughly 60 frames per second.
     */
    private static final long FRAME_DELAY = 16;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Movie mMovie;
    private Bitmap mFirstFrame;
    /**
     * Uptime of the first draw; 0 means nothing has been drawn yet.
     */
    private long mStartTime;

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    public GifDrawable(String path, ImageView view) {
        try {
            mMovie = Movie.decodeFile(path);
        } catch (Throwable t) {
            LCMLog.w(TAG, "Movie unavailable: " + t);
            mMovie = null;
        }
        // A movie with a zero or negative size is handled as if it had not decoded.
        if (mMovie != null && (mMovie.width() <= 0 || mMovie.height() <= 0)) {
            mMovie = null;
        }
        if (mMovie == null) {
            // This can be null, in which case draw paints nothing and both intrinsic sizes are -1.
            mFirstFrame = BitmapFactory.decodeFile(path);
        } else {
            // Movie draws only on a software canvas.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (mMovie != null) {
            long now = SystemClock.uptimeMillis();
            if (mStartTime == 0) {
                mStartTime = now;
            }
            int duration = mMovie.duration();
            // The frame time wraps around the duration: with a duration of 1000 ms, 2500 ms
            // elapsed gives 500. A zero duration shows frame 0 and schedules no further redraws.
            mMovie.setTime(duration > 0 ? (int) ((now - mStartTime) % duration) : 0);
            int saveCount = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // A 100x50 GIF drawn in 200x200 bounds is scaled by 2 horizontally and 4 vertically.
            canvas.scale((float) bounds.width() / mMovie.width(), (float) bounds.height() / mMovie.height());
            mMovie.draw(canvas, 0, 0, mPaint);
            canvas.restoreToCount(saveCount);
            if (duration > 0) {
                // Unscheduling first keeps only one redraw pending even when draw is called more
                // often than the delay.
                unscheduleSelf(mNextFrame);
                scheduleSelf(mNextFrame, now + FRAME_DELAY);
            }
        } else if (mFirstFrame != null) {
            canvas.drawBitmap(mFirstFrame, null, bounds, mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        if (mMovie != null) {
            return mMovie.width();
        }
        // -1 tells the view that the drawable has no intrinsic size.
        return mFirstFrame != null ? mFirstFrame.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        if (mMovie != null) {
            return mMovie.height();
        }
        return mFirstFrame != null ? mFirstFrame.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
