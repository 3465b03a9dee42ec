/*
 * Keeps one PopupWindow that is either the ball alone, a ball-size square, or the ball plus a
 * measured row of entries, and moves it with update() in screen coordinates held in mX and mY.
 * showAtLocation, updateLocation and snapToEdge choose the side; setSide then reorders the root so
 * the ball sits on the edge and rebuilds the row in the matching priority order. Showing, moving,
 * rotating, relocating and dismissing all collapse first, and width changes only go through
 * resize. A finished drag snaps to an edge and writes the place to MenuBarSpUtils; the constructor
 * reads back only the side.
 */
package com.sydelix.lcm.store.dena.menubar.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.DeviceUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.imageloader.ImageLoader;
import com.sydelix.lcm.store.dena.menubar.MenuBarController;
import com.sydelix.lcm.store.dena.menubar.model.MenuBarBean;
import com.sydelix.lcm.store.dena.menubar.utils.MenuBarSpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The floating menu bar: a round button at the left or right screen edge that opens a row of
 * entries next to it. The button can be dragged; on release the bar snaps to the nearer edge and
 * its place is saved (MenuBarX, MenuBarY, isLeft, orientation, isFirstInit) for the next show.
 * Entries run by priority away from the button, lowest next to it.
 */
public class MenuBarWindow extends PopupWindow {
    private static final String TAG = MenuBarWindow.class.getSimpleName();

    private final Activity mActivity;
    private final LCMResource mRes;
    private final MenuBarSpUtils mPrefUtils;
    private final LinearLayout mRootLayout;
    private final View mBallView;
    private final LinearLayout mItemsLayout;
    /**
     * Width and height of the collapsed bar, and the height of the expanded bar and of every
     * entry.
     */
    private final int mBallSize;
    /**
     * How far a finger must travel before a touch on the ball counts as a drag instead of a tap.
     */
    private final int mTouchSlop;

    private final List<MenuBarBean> mDataList = new ArrayList<>();
    /**
     * Chooses the ball's place in the root, the entry order and the direction resize grows in.
     */
    private boolean isLeft = true;
    private boolean isExpanded = false;
    /**
     * The popup's top-left corner as last passed to the window; moveTo and resize keep it in step
     * with update().
     */
    private int mX;
    private int mY;
    /**
     * Filled by readScreenSize and zero until the first show, which the rotation code tests for.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    public MenuBarWindow(Activity activity) {
        super(activity);
        mActivity = activity;
        mRes = LCMResource.getInstance(activity);
        mPrefUtils = new MenuBarSpUtils(activity);
        mBallSize = mRes.getDimensionPixelSize("dena_store_menubar_ball_size");
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

        mRootLayout = (LinearLayout) mRes.getLayoutForView("dena_store_menubar_layout");
        mBallView = mRootLayout.findViewById(mRes.getId("dena_store_menubar_ball"));
        mItemsLayout = (LinearLayout) mRootLayout.findViewById(mRes.getId("dena_store_menubar_items"));
        // Entries start hidden so the content matches the ball-size window set below.
        mItemsLayout.setVisibility(View.GONE);
        mBallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        // The listener consumes every down, so a click only arrives through performClick when a
        // touch ends without a drag.
        mBallView.setOnTouchListener(new BallTouchListener());

        setContentView(mRootLayout);
        setWidth(mBallSize);
        setHeight(mBallSize);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The game keeps its touches and keys; the bar only takes taps on itself.
        setFocusable(false);
        setOutsideTouchable(false);
        setTouchable(true);
        // Coordinates are screen coordinates that may reach the system bars.
        setClippingEnabled(false);
        // Only the side is restored here; the position comes from whoever calls showAtLocation.
        isLeft = mPrefUtils.getCommonBoolean("isLeft", true);
    }

    public void setDataList(List<MenuBarBean> dataList) {
        // The entries are copied into the bar's own list, and null gives an empty bar, which
        // expand then refuses to open.
        mDataList.clear();
        if (dataList != null) {
            mDataList.addAll(dataList);
        }
        LCMLog.d(TAG, "setDataList size: " + mDataList.size());
        // Collapsing before the rebuild stops an open row from keeping the width of the old
        // entries.
        collapse();
        buildItems();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        readScreenSize();
        collapse();
        mX = x;
        mY = y;
        // The side follows the ball's centre: on a 1080-wide screen with a 120 ball, x 400 gives
        // 460 < 540, left; x 500 gives 560, right.
        setSide(x + getWidth() / 2 < mScreenWidth / 2);
        LCMLog.d(TAG, "show at " + x + "," + y + (isLeft ? " left" : " right"));
        // A window already showing is only moved; -1, -1 keeps its size.
        if (isShowing()) {
            update(x, y, -1, -1);
            return;
        }
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * Lays the bar out for a corner (0 top left, 1 top right, 2 bottom left, 3 bottom right)
     * before it is shown there; any other value keeps the current side.
     */
    public void updateLocation(int position) {
        // Nothing is moved here; the side and entry order are set ahead of the show that places
        // the bar.
        collapse();
        if (position == 0 || position == 2) {
            setSide(true);
        } else if (position == 1 || position == 3) {
            setSide(false);
        }
    }

    /**
     * After a rotation the bar keeps its side and the same share of the screen height. While the
     * activity is paused it stays as it is; the next show places it.
     */
    public void onConfigurationChanged(Configuration newConfig, boolean isPaused) {
        collapse();
        if (isPaused || !isShowing()) {
            return;
        }
        // Posted so the screen size is read after the new configuration has been laid out.
        mRootLayout.post(new Runnable() {
            @Override
            public void run() {
                if (!isShowing()) {
                    return;
                }
                int oldHeight = mScreenHeight;
                readScreenSize();
                // Example: mY 600 on an old height of 1920 and a new height of 1080 gives 600 *
                // 0.5625 + 0.5, so 338.
                int y = oldHeight > 0 ? (int) (mY * (mScreenHeight / (float) oldHeight) + 0.5f) : mY;
                moveTo(isLeft ? 0 : mScreenWidth - getWidth(), clampY(y));
            }
        });
    }

    @Override
    public void dismiss() {
        // The next show then starts from the ball-size width.
        collapse();
        super.dismiss();
    }

    private void setSide(boolean left) {
        isLeft = left;
        // The button sits on the screen edge, the entries open towards the middle.
        mRootLayout.removeView(mBallView);
        if (left) {
            mRootLayout.addView(mBallView, 0);
        } else {
            mRootLayout.addView(mBallView);
        }
        buildItems();
    }

    /**
     * Rebuilds every entry view from mDataList; the sort is ascending on the left and descending
     * on the right, and since the ball is last on the right, the lowest priority sits next to the
     * ball either way. Priorities 1, 3, 2 give ball 1 2 3 on the left and 3 2 1 ball on the right.
     */
    private void buildItems() {
        mItemsLayout.removeAllViews();
        List<MenuBarBean> items = new ArrayList<>(mDataList);
        Collections.sort(items, new Comparator<MenuBarBean>() {
            @Override
            public int compare(MenuBarBean o1, MenuBarBean o2) {
                return isLeft ? o1.getPriority() - o2.getPriority() : o2.getPriority() - o1.getPriority();
            }
        });
        for (final MenuBarBean bean : items) {
            View itemView = mRes.getLayoutForView("dena_store_menubar_item");
            TextView textView = (TextView) itemView.findViewById(mRes.getId("dena_store_menubar_item_text"));
            ImageView iconView = (ImageView) itemView.findViewById(mRes.getId("dena_store_menubar_item_icon"));
            textView.setText(bean.getDescription());
            setIcon(iconView, bean.getIconUrl());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row closes before the target opens, so the bar is back to ball size
                    // behind it.
                    collapse();
                    openItem(bean);
                }
            });
            mItemsLayout.addView(itemView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, mBallSize));
        }
    }

    /**
     * An http(s) address is loaded, anything else is taken as a drawable name; no icon hides the
     * image.
     */
    private void setIcon(ImageView iconView, String iconUrl) {
        if (TextUtils.isEmpty(iconUrl)) {
            iconView.setVisibility(View.GONE);
        } else if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
            ImageLoader.getInstance(mActivity).displayImage(iconUrl, iconView);
        } else {
            int resId = mRes.getDrawableForId(iconUrl);
            if (resId != 0) {
                iconView.setImageResource(resId);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    private void openItem(MenuBarBean bean) {
        String content = bean.getContent();
        LCMLog.d(TAG, "open " + bean.getType() + ": " + content);
        if ("native".equalsIgnoreCase(bean.getType())) {
            // Lower-casing serves only the match; the default branch passes the unchanged content,
            // and null content ends up there.
            String nativeType = content == null ? "" : content.toLowerCase();
            switch (nativeType) {
                case "com.obtarel.lcm.customer_service":
                    MenuBarController.openCsUI(mActivity);
                    break;
                case "com.obtarel.lcm.privacy_agreement":
                case "com.obtarel.lcm.user_agreement":
                    // The agreement screens get the lower-cased name.
                    MenuBarController.openWebDialog(mActivity, nativeType);
                    break;
                default:
                    MenuBarController.openNativeUI(mActivity, content);
                    break;
            }
        } else {
            MenuBarController.openWebView(mActivity, content, bean.getDescription());
        }
    }

    private void toggle() {
        if (isExpanded) {
            collapse();
        } else {
            expand();
        }
    }

    private void expand() {
        // Opens only with entries to show and while the window is on screen, so the width is
        // measured against a shown bar.
        if (isExpanded || mDataList.isEmpty() || !isShowing()) {
            return;
        }
        mItemsLayout.setVisibility(View.VISIBLE);
        // The row is measured at its natural width and exactly ball height: a 120 ball and a
        // 300-wide row give a 420-wide bar.
        mItemsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(mBallSize, View.MeasureSpec.EXACTLY));
        int width = mBallSize + mItemsLayout.getMeasuredWidth();
        isExpanded = true;
        resize(width);
    }

    private void collapse() {
        // Every public path calls this, so the guard keeps repeated calls from resizing again.
        if (!isExpanded) {
            return;
        }
        isExpanded = false;
        mItemsLayout.setVisibility(View.GONE);
        resize(mBallSize);
    }

    /**
     * On the right edge the bar grows and shrinks to the left, so the button stays in place.
     */
    private void resize(int width) {
        // Right-side example: mX 960 and width 120, expanding to 420, gives x 660; collapsing
        // gives 660 + 420 - 120, back to 960.
        int x = isLeft ? mX : mX + getWidth() - width;
        if (isShowing()) {
            mX = x;
            update(x, mY, width, mBallSize);
        } else {
            setWidth(width);
        }
    }

    private void moveTo(int x, int y) {
        mX = x;
        mY = y;
        update(x, y, -1, -1);
    }

    private int clampY(int y) {
        // Keeps the whole bar on screen: with height 1080 and a 120 bar, y ends in 0..960; a bar
        // taller than the screen gives 0.
        return Math.max(0, Math.min(y, mScreenHeight - getHeight()));
    }

    private void readScreenSize() {
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            // Without a window manager the device utilities give the size.
            mScreenWidth = DeviceUtils.getScreenWidth(mActivity);
            mScreenHeight = DeviceUtils.getScreenHeight(mActivity);
            return;
        }
        DisplayMetrics dm = new DisplayMetrics();
        // The same measure MenuBarController places the bar with.
        if (Build.VERSION.SDK_INT >= 17) {
            // Real metrics include the system bars, matching the unclipped screen coordinates the
            // bar is placed in.
            wm.getDefaultDisplay().getRealMetrics(dm);
        } else {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }

    /**
     * Snaps to the nearer edge and saves the place; the list order follows the side.
     */
    private void snapToEdge() {
        readScreenSize();
        // Measured with the current width, which is ball size after a drag because the drag
        // collapsed it.
        boolean left = mX + getWidth() / 2 < mScreenWidth / 2;
        int x = left ? 0 : mScreenWidth - getWidth();
        moveTo(x, clampY(mY));
        // The row is only rebuilt when the side actually changes.
        if (left != isLeft) {
            setSide(left);
        }
        // Saved after the snap, so the stored place is the edge position and not where the finger
        // let go.
        mPrefUtils.setCommonInt("MenuBarX", mX);
        mPrefUtils.setCommonInt("MenuBarY", mY);
        mPrefUtils.setCommonBoolean("isLeft", isLeft);
        mPrefUtils.setCommonInt("orientation", DeviceUtils.getDeviceOrientation(mActivity));
        // Marks that the user has placed the bar.
        mPrefUtils.setCommonBoolean("isFirstInit", false);
        LCMLog.d(TAG, "saved at " + mX + "," + mY + (isLeft ? " left" : " right"));
    }

    /**
     * A tap opens or closes the entries; a drag moves the bar.
     */
    private class BallTouchListener implements View.OnTouchListener {
        /**
         * Raw values are screen coordinates, which stay steady while the window moves under the
         * finger; view-relative ones would shift with it.
         */
        private float downRawX;
        private float downRawY;
        private int downX;
        private int downY;
        private boolean moved;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    // The drag sets the window to this start plus the finger's offset, so the ball
                    // keeps its place under the finger.
                    downX = mX;
                    downY = mY;
                    moved = false;
                    v.setPressed(true);
                    // Taking the down is what lets the move and up events reach this listener.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    // Under the slop on both axes the touch is still a tap: with a slop of 16, dx
                    // 10 and dy 5 do nothing.
                    if (!moved && Math.abs(dx) < mTouchSlop && Math.abs(dy) < mTouchSlop) {
                        return true;
                    }
                    if (!moved) {
                        moved = true;
                        collapse();
                        // Collapsing on the right moves mX (960 back from 660 in the resize
                        // example), so the drag start is read again; mY is untouched by resize.
                        downX = mX;
                    }
                    moveTo(downX + (int) dx, downY + (int) dy);
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    if (moved) {
                        snapToEdge();
                    } else {
                        // A touch that never left the slop becomes a click, which runs toggle.
                        v.performClick();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    // A cancelled drag still snaps and saves, but a cancelled tap does not click.
                    if (moved) {
                        snapToEdge();
                    }
                    return true;
                default:
                    return false;
            }
        }
    }
}
