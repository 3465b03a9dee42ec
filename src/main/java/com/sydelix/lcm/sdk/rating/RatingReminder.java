/*
 * Shows a small non-focusable popup with an age-rating icon chosen from the rating number, pinned
 * to a corner of the activity's decor view. The caller's click listener is attached to the whole
 * view. The corner comes from the manifest meta-data "rating_reminder_location" (0 to 3), and in
 * portrait the popup is forced to a top corner. On a configuration change a visible popup is
 * dismissed and shown again, so its position is recomputed.
 */
package com.sydelix.lcm.sdk.rating;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMResource;

public class RatingReminder extends PopupWindow {

    /**
     * The constructor casts the passed Context to Activity, so any non-Activity context throws
     * ClassCastException.
     */
    private final Activity mContext;
    private final LCMResource mResource;
    private final int mRating;

    /**
     * The index order matters: 0 is top-start, 1 is top-end, 2 is bottom-start and 3 is
     * bottom-end, and isGravityTop and the portrait remap rely on indexes below 2 being top
     * corners.
     */
    private final static int[] GRAVITIES = new int[]{
            Gravity.START | Gravity.TOP,
            Gravity.END | Gravity.TOP,
            Gravity.START | Gravity.BOTTOM,
            Gravity.END | Gravity.BOTTOM,
    };

    public RatingReminder(Context context, int rating, View.OnClickListener onClickListener) {
        super(context);

        mContext = (Activity) context;
        mResource = LCMResource.getInstance(context);
        mRating = rating;

        setView(onClickListener);
        // Not focusable and not outside-touchable, so the popup takes no input focus away from the
        // activity; clicks on the view itself still reach the listener.
        setFocusable(false);
        setOutsideTouchable(false);
        setBackgroundDrawable(null);
    }

    private void setView(View.OnClickListener onClickListener) {
        View view = mResource.getLayoutForView("lcm_rating_reminder_view");
        int ratingIcon = getRatingIcon();
        // Only a positive resource id replaces the image, so a rating with no matching drawable
        // keeps the layout's default picture.
        if (ratingIcon > 0) {
            ImageView imageView = (ImageView) view.findViewById(mResource.getId("rating_reminder_image"));
            imageView.setImageResource(ratingIcon);
        }
        view.setOnClickListener(onClickListener);
        setContentView(view);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int getRatingIcon() {
        // For example, rating 12 looks up the drawable "lcm_rating_icon_12".
        return mResource.getDrawableForId("lcm_rating_icon_" + mRating);
    }

    public void showView() {
        Configuration configuration = mContext.getResources().getConfiguration();
        showView(configuration);
    }

    public void showView(Configuration configuration) {
        int location = LCMAppInfoUtils.getMetaDataInteger(mContext, "rating_reminder_location", 0);
        // Out-of-range meta-data falls back to 0, the top-start corner.
        if (location < 0 || location > 3) {
            location = 0;
        }
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!isGravityTop(location)) {
                // In portrait a bottom corner moves to the top corner on the same side: 2 becomes
                // 0 and 3 becomes 1.
                location = location - 2;
            }
        }
        View parent = mContext.getWindow().getDecorView();
        int xDp = 12;
        // The horizontal inset is always 12dp; the vertical inset is 6dp from the top or 33dp from
        // the bottom.
        int yDP = isGravityTop(location) ? 6 : 33;
        showAtLocation(parent, GRAVITIES[location], dp2px(xDp), dp2px(yDP));
    }

    private boolean isGravityTop(int location) {
        return location < 2;
    }

    public void onConfigurationChanged(Configuration configuration) {
        // Does nothing while the popup is hidden; otherwise it re-runs the placement using the new
        // orientation.
        if (isShowing()) {
            dismiss();
            showView(configuration);
        }
    }

    private int dp2px(float dp) {
        // Rounds up, so 33dp at density 1.75 gives 57.75, which becomes 58px.
        return (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics()));
    }
}
