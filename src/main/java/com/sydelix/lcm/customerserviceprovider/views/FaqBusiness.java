/*
 * Fetches FAQ data over HTTP and groups it by type for a listener supplied by the caller.
 * getInstance returns one shared instance created on first use. updateData sends a GET request
 * and, on success, turns each entry of the faq_info_list array into a question/answer map filed
 * under its faq_type key. The listener then receives either the grouped map or an HttpError,
 * whether from a network failure or from malformed JSON.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.content.Context;

import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqBusiness {

    private final static String TAG = "FaqBusiness";

    private static FaqBusiness instance;

    public static FaqBusiness getInstance() {
        if (instance == null) {
            synchronized (FaqBusiness.class) {
                if (instance == null) {
                    instance = new FaqBusiness();
                }
            }
        }
        return instance;
    }

    private FaqBusiness() {

    }

    public void updateData(Context context, String url, final OnResponseListener listener) {
        HttpHelper.obtain().get(url, null, new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                CSLog.i(TAG, "fetchData response " + response);
                try {
                    HashMap<String, List<HashMap<String, String>>> faqInfoList = new HashMap<>(8);

                    // getJSONArray and getString throw JSONException when a key is missing or has
                    // the wrong type, so one bad entry fails the whole response rather than being
                    // skipped.
                    JSONArray jsonArray = response.getJSONArray("faq_info_list");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        String faqType = obj.getString("faq_type");

                        List<HashMap<String, String>> typeList = null;
                        // The first entry of a type creates its list and later entries reuse it,
                        // so entries keep their server order within each type.
                        if ((typeList = faqInfoList.get(faqType)) == null) {
                            typeList = new ArrayList<>(32);
                            faqInfoList.put(faqType, typeList);
                        }

                        HashMap<String, String> map = new HashMap<>(2);
                        // Example: an entry with type "pay", question "How?" and answer "Tap." is
                        // stored under key "pay" as question "Q: How?" and answer "A: Tap.".
                        map.put("question", "Q: " + obj.getString("faq_question"));
                        map.put("answer", "A: " + obj.getString("faq_answer"));

                        List<HashMap<String, String>> list = faqInfoList.get(faqType);
                        list.add(map);
                    }
                    // Reached only after every entry has parsed; the order of the HashMap keys
                    // does not follow the order of the response.
                    listener.onSuccess(faqInfoList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse errors are wrapped in an HttpError, so callers handle them through the
                    // same onFail path as network errors.
                    listener.onFail(new HttpError("bad faq data: " + e.getMessage(), e));
                }
            }

            @Override
            public void onFailure(HttpError error) {
                CSLog.e(TAG, error.toString());
                listener.onFail(error);
            }
        });
    }

    /**
     * Receives the outcome of one updateData call through either onSuccess or onFail.
     */
    public interface OnResponseListener {

        void onSuccess(HashMap<String, List<HashMap<String, String>>> faqInfoList);

        void onFail(HttpError error);

    }

}
