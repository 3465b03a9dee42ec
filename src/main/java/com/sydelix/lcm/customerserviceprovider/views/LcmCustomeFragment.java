package com.sydelix.lcm.customerserviceprovider.views;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the customer-service pages: keeps the activity the page is attached to.
 */
public abstract class LcmCustomeFragment extends Fragment {

    protected Activity mCurrentActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mCurrentActivity = (Activity) context;
        }
    }

    /**
     * The attached activity; after a detach the last one it had.
     */
    public Activity getCurrentActivity() {
        Activity activity = getActivity();
        return activity != null ? activity : mCurrentActivity;
    }
}
