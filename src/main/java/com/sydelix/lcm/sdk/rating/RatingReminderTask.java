/*
 * Requests age-limit content information from the backend with the app's product id and store type
 * as GET parameters, and forwards the JSON response or an error message to a listener. A single
 * shared instance also holds a canShow flag that callers set and read; the request itself never
 * changes it.
 */
package com.sydelix.lcm.sdk.rating;

import android.content.Context;

import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RatingReminderTask {

    private static RatingReminderTask mInstance;
    private final Context mContext;
    /**
     * Defaults to false until setCanShow is called, and is shared by everyone who uses the single
     * instance.
     */
    private boolean mCanShow;

    private static final String API_CHECK_RATING_INFO = "/rest/real_name/age_limit_content";

    private RatingReminderTask(Context context) {
        // Keeps the context from the first getInstance call; contexts passed later are ignored.
        mContext = context;
    }

    public static RatingReminderTask getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RatingReminderTask(context);
        }
        return mInstance;
    }

    public void checkRatingInfo(final Listener listener) {
        try {
            // Throws LCMException when the domain is empty, which the catch below turns into a
            // failure callback.
            String api = getCheckRatingInfoApi();

            Map<String, Object> params = new HashMap<>();
            params.put("productId", LCMAppInfoUtils.getProductId(mContext));
            params.put("storeType", LCMAppInfoUtils.getStoreType(mContext));

            HttpHelper.obtain().get(api, params, new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    // With a null listener the result is dropped silently, and the same holds on
                    // every path.
                    if(listener!=null)
                        listener.onSuccess(response);
                }

                @Override
                public void onFailure(HttpError error) {
                    if(listener!=null)
                        listener.onFailure(error.getMessage());
                }
            });
        } catch (Exception e) {
            // This catches any exception from building the URL, reading the app info or starting
            // the request, and passes its message, which can be null, as the failure text.
            if(listener!=null)
                listener.onFailure(e.getMessage());
        }
    }

    public void setCanShow(boolean canShow) {
        this.mCanShow = canShow;
    }

    public boolean canShow() {
        return mCanShow;
    }

    private String getCheckRatingInfoApi() throws LCMException {
        String domain = BaseApiConst.getDomain();
        if (Utils.isEmpty(domain)) {
            throw new LCMException("domain is null");
        }
        return domain + API_CHECK_RATING_INFO;
    }

    public interface Listener {

        void onSuccess(JSONObject response);

        void onFailure(String errorMessage);
    }
}
