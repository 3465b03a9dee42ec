/*
 * An ImageView that clips its image to the shape of a mask drawable named chat_blend_bg, and loads
 * chat pictures from a URL or a local path through ImageLoader. Both loaders first show a
 * placeholder at imageMaxSize square. On success they resize the view to a thumbnail size computed
 * from the bitmap, and make a tap open the bitmap in a full-screen ImageScaleDialog. The view must
 * already have layout params from its parent before a load, because resizing edits them in place.
 */
package com.sydelix.lcm.customerserviceprovider.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.utils.ImageUtils;
import com.sydelix.lcm.customerserviceprovider.utils.Res;
import com.sydelix.lcm.customerserviceprovider.views.LcmChatFragment;
import com.sydelix.lcm.imageloader.ImageLoader;
import com.sydelix.lcm.imageloader.Request;

public class ThumbImageView extends ImageView {
    /**
     * Shared by all instances; SRC_IN keeps the pixels drawn with it only where the layer below
     * already has alpha.
     */
    private static final Paint paintMask = createMaskPaint();
    private Drawable mask;

    public ThumbImageView(Context context) {
        this(context, null);
    }

    public ThumbImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        int blendId = Res.getDrawable(context, "chat_blend_bg");
        setBlendDrawable(blendId);
    }

    private static Paint createMaskPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a mask the image draws as in a plain ImageView.
        if (mask != null) {
            int width = getWidth();
            int height = getHeight();
            // The first offscreen layer receives the mask shape.
            canvas.saveLayer(0, 0, width, height, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            if (mask != null) {
                mask.setBounds(0, 0, width, height);
                mask.draw(canvas);
            }
            // The second layer receives the image; restoring it composites it onto the mask layer
            // through paintMask, so only the parts that overlap the mask survive.
            canvas.saveLayer(0, 0, width, height, paintMask, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            super.onDraw(canvas);
            // The two restores pop the layers in reverse order: the first merges the image into
            // the mask layer, and the second draws the result onto the real canvas.
            canvas.restore();
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public boolean isOpaque() {
        // The mask leaves transparent corners, so the view never claims to be opaque and views
        // behind it are still drawn.
        return false;
    }

    /**
     * 加载资源图片
     */
    public void loadAsResource(final int resourceId) {
        setImageResource(resourceId);
    }

    public void loadAsHttp(Request request) {
        CSLog.d("图片在哪里", "等网络图片下来，再加载网络的图片");
        // The placeholder stays visible until the download completes.
        setImageResource(Res.getDrawable(getContext(), "custom_default_img"));
        setLayoutParams(LcmChatFragment.imageMaxSize, LcmChatFragment.imageMaxSize);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ImageLoader.getInstance(getContext()).displayImage(request, this, true, new ImageLoader.Callback() {
            @Override
            public void onResourceReady(Bitmap bitmap) {
                setImageSize(bitmap);
                // The full-screen click action is attached only once a bitmap has arrived.
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageScaleDialog scaleDialog = new ImageScaleDialog(getContext(), Res.getStyle(getContext(), "chat_dialog_fullscreen"))
                                .setImageBitmap(bitmap);
                        scaleDialog.show();
                    }
                });
            }
        });
    }

    public void loadAsPath(final String imgPath) {
        // A null or empty path shows the placeholder and skips both resizing and loading.
        if (TextUtils.isEmpty(imgPath)) {
            setImageResource(Res.getDrawable(getContext(), "custom_default_img"));
            return;
        }
        setImageResource(Res.getDrawable(getContext(), "custom_default_img"));
        setLayoutParams(LcmChatFragment.imageMaxSize, LcmChatFragment.imageMaxSize);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        ImageLoader.getInstance(getContext()).displayImage(imgPath, this, new ImageLoader.Callback() {
            @Override
            public void onResourceReady(Bitmap bitmap) {
                setImageSize(bitmap);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageScaleDialog scaleDialog = new ImageScaleDialog(getContext(), Res.getStyle(getContext(), "chat_dialog_fullscreen"))
                                .setImageBitmap(bitmap);
                        scaleDialog.show();
                    }
                });
            }
        });
    }

    private void setBlendDrawable(int resid) {
        // An id of 0 leaves mask null, so onDraw takes the plain path.
        if (resid != 0) {
            mask = getResources().getDrawable(resid);
        } else {
            mask = null;
        }
    }

    private void setImageSize(Bitmap bitmap) {
        int[] display = null;
        if (bitmap != null) {
            // decodeBound returns width and height, which are read as display[0] and display[1].
            display = ImageUtils.decodeBound(bitmap);
        }

        if (display == null) {
            // With no bitmap or no bounds, a minimum-size square is used as the source size.
            display = new int[]{LcmChatFragment.imageMinSize, LcmChatFragment.imageMinSize};
        }
        ImageUtils.ImageSize size = ImageUtils.getThumbnailDisplaySize(display[0], display[1], LcmChatFragment.imageMaxSize, LcmChatFragment.imageMinSize);
        setLayoutParams(size.width, size.height);
    }

    private void setLayoutParams(int width, int height) {
        // Fails if the view has no layout params yet, i.e. before a parent has set them.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
    }
}
