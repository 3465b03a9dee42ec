/*
 * Posts order tracking records, each a JSON string, to the domain's track endpoint and keeps
 * unsent ones in shared preferences for a later retry. A single instance holds the context and
 * domain given on first creation. track builds one request from a set of records; its outcome
 * decides whether storeErrorTracksLocally merges a fresh batch into the stored set or
 * delLocalErrorTracks removes a retried batch from it. Both helpers use the preference key
 * supplied by TrackManager.
 */
package com.sydelix.lcm.base.utils;

import android.content.Context;

import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackTask {

    private static final String TAG = TrackTask.class.getSimpleName();
    private static final String LOG_MARK = "=======>";

    private static TrackTask mInstance;

    private Context mContext;
    private String mDomain;

    private TrackTask(){

    }

    private TrackTask(Context context, String domain){
        mContext = context;
        mDomain = domain;
    }

    /**
     * Lazy singleton: arguments on later calls are ignored, so a different context or domain never
     * replaces the first.
     */
    protected static TrackTask getInstance(Context context, String domain){
        if (mInstance == null){
            mInstance = new TrackTask(context, domain);
        }
        return mInstance;
    }


    private static final String API_TRACK = "/bank/order/track";
    /**
     * isLocal marks tracks that were read back from preferences. A successful local retry deletes
     * the sent tracks from the stored set. A failed fresh send adds its tracks to that set. A failed local retry
     * leaves the set as it was.
     */
    protected void track(final boolean isLocal, final Set<String> trackInformation){
        try {
            final String url = mDomain + API_TRACK;
            JSONObject jsonObject = new JSONObject();
            // A null or empty set still sends a request, with an empty JSON object as the body.
            if (trackInformation != null && trackInformation.size() > 0){
                LCMLog.d(TAG, "track(). local: " + isLocal + ", size of tracks: " + trackInformation.size());
                JSONArray jsonArray = new JSONArray();
                for (String track : trackInformation){
                    // Each record must be a JSON object string; a JSONException here skips the
                    // request and reaches the catch below, where a fresh batch is stored for
                    // retry.
                    JSONObject json = new JSONObject(track);
                    jsonArray.put(json);
                }
                jsonObject.put("tracks", jsonArray);
            }
            LCMLog.i(TAG, "track request/url="+url);
            LCMLog.i(TAG, "track params:"+jsonObject);
            HttpHelper.obtain().post(url, jsonObject, new JsonCallBack(){
                @Override
                public void onSuccess(JSONObject response) {
                    LCMLog.d(TAG, "track success. response=" + response);
                    if (isLocal) {
                        // Removes only the tracks sent in this request from the preferences key.
                        delLocalErrorTracks(trackInformation);
                    }
                }

                @Override
                public void onFailure(HttpError err) {
                    LCMLog.e(TAG, "track error.", err);
                    if (!isLocal) {
                        storeErrorTracksLocally(trackInformation);
                    }
                }
            });
        } catch (Exception e) {
            // Covers failures before the request is handed to HttpHelper, such as bad record JSON,
            // and mirrors onFailure so a fresh batch is kept for retry.
            LCMLog.e(TAG, e.getMessage(), e);
            if (!isLocal) {
                storeErrorTracksLocally(trackInformation);
            }
        }
    }

    private void storeErrorTracksLocally(Set<String> trackInformation) {
        // Merging into a Set collapses duplicates, so storing the same record twice keeps one
        // copy.
        if (trackInformation != null && !trackInformation.isEmpty()){
            String key = TrackManager.getPreferencesKey();
            Set<String> tracks = PreferencesUtils.getStringSet(mContext, key);
            if (tracks == null){
                tracks = new HashSet<>();
            }
            LCMLog.d(TAG, LOG_MARK + "Store error tracks locally.");
            LCMLog.d(TAG, "============================ Stored tracks START ============================");
            for (String track : trackInformation){
                LCMLog.d(TAG, "tracks: " + track );
                tracks.add(track);
            }
            LCMLog.d(TAG, "============================ Stored tracks END ============================");
            PreferencesUtils.putStringSet(mContext, key, tracks);
        }
    }

    private void delLocalErrorTracks(Set<String> sentTracks){
        LCMLog.d(TAG, LOG_MARK + "Delete sent error tracks stored in SharedPreferences.");
        String key = TrackManager.getPreferencesKey();
        Set<String> tracks = PreferencesUtils.getStringSet(mContext, key);
        if (tracks == null || sentTracks == null){
            return;
        }
        // Works on a copy, so the set returned by PreferencesUtils is not changed in place.
        // Example: stored {a, b, c} and sent {a, b} leave {c} written back; sent {a, b, c} empties
        // the copy and removes the key.
        Set<String> remaining = new HashSet<>(tracks);
        remaining.removeAll(sentTracks);
        if (remaining.isEmpty()){
            PreferencesUtils.remove(mContext, key);
        } else {
            PreferencesUtils.putStringSet(mContext, key, remaining);
        }
    }
}
