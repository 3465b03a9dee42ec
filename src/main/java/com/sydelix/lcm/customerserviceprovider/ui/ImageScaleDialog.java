/*
 * A dialog that fills the window with a single image, taken from a layout resolved by name through
 * LCMResource. Tapping the image, pressing back or touching outside dismisses it. Callers
 * construct it, chain setImageBitmap and then call show.
 */
package com.sydelix.lcm.customerserviceprovider.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sydelix.lcm.base.utils.LCMResource;

public class ImageScaleDialog extends Dialog {

    private ImageView imageView;

    /**
     * Named R so lookups read like R.getId, but it is the LCMResource instance assigned in init.
     */
    private LCMResource R;

    public ImageScaleDialog(Context context) {
        this(context, 0);
    }

    public ImageScaleDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    private void init(Context context) {
        R = LCMResource.getInstance(context);
        View view = LayoutInflater.from(context).inflate(R.getLayoutForId("chat_dialog_image_scale"), null);
        // The inflated view is added at full size; the window attributes below make the window
        // itself full size as well.
        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Sets the window to match parent in both directions, so the dialog covers the screen
        // instead of wrapping its content.
        setPromptWin();
        initView(view);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    private void initView(View view) {
        imageView = (ImageView) view.findViewById(R.getId("chat_iv_dialog_image_scale"));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public ImageScaleDialog setImageBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, leaving whatever image the layout already shows.
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        // Returns this so construction, image and show can be chained.
        return this;
    }

    private void setPromptWin() {
        if (getWindow() != null) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(lp);
        }
    }

}
