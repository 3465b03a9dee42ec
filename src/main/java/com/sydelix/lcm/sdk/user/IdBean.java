/*
 * Holds an id result with two numeric fields, lid and status, filled from JSON by Gson.
 */
package com.sydelix.lcm.sdk.user;

import com.sydelix.lcm.base.utils.LCMLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class IdBean {

    private final static String TAG = IdBean.class.getSimpleName();
    private long lid;
    private int status;

    /**
     * Gson sets the private fields by reflection; fields missing from the JSON stay 0. A null or
     * empty string yields null, and malformed JSON throws. The date format has no effect because
     * there are no date fields.
     */
    public static IdBean parseFromJson(String json) {
        LCMLog.d(TAG, "parseFromJson json=" + json);
        GsonBuilder gsonb = new GsonBuilder();
        gsonb.setDateFormat("yyyy-MM-dd'T'hh:mm:ss");
        Gson gson = gsonb.create();
        return gson.fromJson(json,IdBean.class);
    }

    public long getLid() {
        return lid;
    }

    public void setLid(long lid) {
        this.lid = lid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Produces JSON-like text for logging, with unquoted keys.
     */
    @Override
    public String toString() {
        return "{" +
                "lid:" + lid + ", " +
                "status:" + status +
                "}";
    }
}
