/*
 * Cancellable web dialog for the data collection and data sharing lists, with the latest instance
 * kept in a static field for the static resume, pause, destroy and configuration hooks. mDataType,
 * set after construction, chooses which event a web load error is logged under, and a load error
 * also makes the close view visible so the user can leave the page.
 */
package com.sydelix.lcm.sdk.agreement;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.sydelix.lcm.base.ui.LCMWebDialog;
import com.sydelix.lcm.base.utils.LogEvent;
import com.sydelix.lcm.base.utils.LogService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LCMDataCollectionListWebDialog extends LCMWebDialog {

    private static volatile LCMDataCollectionListWebDialog mDialog;
    /**
     * Defaults to 0, which is DATA_TYPE_PERSONAL_INFO_COLLECTION, until setDataType is called.
     */
    private int mDataType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the agreement dialog, this one can be cancelled, and with the key listener
        // cleared the back key is left to the default dialog handling.
        setCancelable(true);
        setOnKeyListener(null);
    }

    private LCMDataCollectionListWebDialog(Context context, String url) {
        super(context, url);
    }

    public static synchronized LCMDataCollectionListWebDialog newInstance(Context context, String url) {
        mDialog = new LCMDataCollectionListWebDialog(context, url);
        return mDialog;
    }

    public void setDataType(int type) {
        mDataType = type;
    }

    public static LCMDataCollectionListWebDialog getInstance() {
        return mDialog;
    }

    @Override
    protected void logWebViewError(int errorCode, String description) {
        // The close view is shown first, before logging, so it appears even if building the log
        // entry fails.
        setCloseViewVisible(true);
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("code", errorCode);
            map.put("msg", description);
            JSONObject info = new JSONObject(map);
            // Values other than the two known data types log nothing.
            if (mDataType == LCMDataCollectionListUtils.DATA_TYPE_PERSONAL_INFO_COLLECTION) {
                LogService.logEvent(LogEvent.DATA_COLLECTION_WEB_ERROR, info.toString());
            } else if(LCMDataCollectionListUtils.DATA_TYPE_THIRD_PARTY_INFO_SHARING == mDataType) {
                LogService.logEvent(LogEvent.DATA_SHARING_WEB_ERROR, info.toString());
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clears the static field whichever instance is dismissed, so dismissing an older dialog
        // also clears a newer one.
        mDialog = null;
    }

    public static void resume() {
        if (mDialog != null) {
            mDialog.onResume();
        }
    }

    public static void pause() {
        if (mDialog != null) {
            mDialog.onPause();
        }
    }

    public static void destroy() {
        // dismiss already clears mDialog; the assignment after it repeats that.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        if (mDialog != null) {
            mDialog.doConfig(newConfig.orientation);
        }
    }
}
