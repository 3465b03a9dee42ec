/*
 * Holds one announcement's data, or an error from the announcement check, and turns it into a
 * dialog. showDefaultUI reads a title and content from the stored layout JSON, falls back to
 * resource strings when that JSON is null or unparsable, and hands both to showDialog. showDialog
 * wires either a dismiss button or an exit button, depending on canSkip. After a skippable dialog
 * is dismissed, continueProcessing resumes the pre-login flow by checking for an update and then
 * for agreement and login. applyDefault decides, based on the stored error and the pre-login flag,
 * whether to show that dialog or call the caller's callback directly.
 */
package com.sydelix.lcm.sdk.announcement;

import android.app.Activity;
import android.content.DialogInterface;

import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.common.DateUtil;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class LCMAnnouncement {
    private static final String TAG = LCMAnnouncement.class.getSimpleName();

    /**
     * Set only by the full constructor, like mActivity, so an instance built from an error keeps
     * both null.
     */
    private LCMResource R;
    private Activity mActivity;

    private int announcementId;
    private String layoutJson;
    private long startTime;
    private long endTime;
    /**
     * Decides which single button action the dialog gets: dismiss and continue when true, exit the
     * app when false.
     */
    private boolean canSkip;
    private String targetStoreType;
    private String targetCountry;
    private String targetAffcode;
    private String targetLid;
    private String targetAppVersion;
    private String targetSdkVersion;

    /**
     * Only announcements with this flag run the update and login steps in continueProcessing, and
     * it selects the first branch of applyDefault.
     */
    private boolean isBeforeLoginAnnouncement;

    /**
     * Non-null only for instances made by the error constructor; applyDefault branches on it.
     */
    private LCMError lcmError;

    public LCMAnnouncement(Activity activity,
                           int announcementId,
                           String layoutJson,
                           long startTime,
                           long endTime,
                           int canSkip,
                           String targetStoreType,
                           String targetCountry,
                           String targetAffcode,
                           String targetLid,
                           String targetAppVersion,
                           String targetSdkVersion,
                           boolean isBeforeLoginAnnouncement) {
        R = LCMResource.getInstance(activity);
        mActivity = activity;
        this.announcementId = announcementId;
        this.layoutJson = layoutJson;
        this.startTime = startTime;
        this.endTime = endTime;

        // Any nonzero value means skippable; for example 1 or -1 gives true and only 0 gives
        // false.
        if (canSkip==0) {
            this.canSkip = false;
        } else {
            this.canSkip = true;
        }

        this.targetStoreType = targetStoreType;
        this.targetCountry = targetCountry;
        this.targetAffcode = targetAffcode;
        this.targetLid = targetLid;
        this.targetAppVersion = targetAppVersion;
        this.targetSdkVersion = targetSdkVersion;
        this.isBeforeLoginAnnouncement = isBeforeLoginAnnouncement;

    }

    /**
     * Builds an error-only instance: id and times stay 0, strings and layoutJson stay null, and
     * canSkip stays false.
     */
    public LCMAnnouncement(LCMError lcmError, boolean isBeforeLoginAnnouncement) {

        this.lcmError = lcmError;
        this.isBeforeLoginAnnouncement = isBeforeLoginAnnouncement;
    }

    /**
     * The dialog appears later on the UI thread, so this returns before it is visible; callback
     * fires only from a skippable dialog's button.
     */
    public void showDefaultUI (final AnnouncementCallback callback) {


        LCMLog.d(TAG, "showDefaultUI(). layoutJson=" + layoutJson);

        if(this.layoutJson!=null) {
            try {

                // The local shadows the field, which still holds the raw string; optString yields
                // an empty value for a missing key, so missing fields show blank text rather than
                // reaching the catch.
                JSONObject layoutJson = new JSONObject(this.layoutJson);

                String title = layoutJson.optString("title");
                String content = layoutJson.optString("content");
                layoutJson.optString("image");
                layoutJson.optString("link");

                showDialog(title, content, callback);

            } catch (JSONException e) {
                // A body that is not a JSON object, such as plain text, still gets a dialog, using
                // the generic title and content from resources.
                LCMLog.e(TAG, "showDefaultUI error, layoutJson has wrong format, please check", e);

                LCMLog.e(TAG, "Start to show a content unknown default UI");
                String title = R.getString("lcm_unknown_announcement_title");
                String content = R.getString("lcm_unknown_announcement_content");
                showDialog(title, content, callback);
            }
        } else {
            LCMLog.e(TAG, "Announcement layoutJson is null");

            LCMLog.e(TAG, "Start to show a content unknown default UI");
            String title = R.getString("lcm_unknown_announcement_title");
            String content = R.getString("lcm_unknown_announcement_content");
            showDialog(title, content, callback);
        }
    }

    /**
     * For pre-login announcements, stops if checkUpdate reports a new version and otherwise moves
     * on to the agreement and login step; other announcements do nothing here.
     */
    public void continueProcessing() {
        LCMLog.w(TAG, "continueProcessing");
        LCMLog.d(TAG, "isBeforeLoginAnnouncement:" + isBeforeLoginAnnouncement);

        if (isBeforeLoginAnnouncement()) {
            boolean hasNewVersion = LCMSDK.checkUpdate();
            if (hasNewVersion) {
                //do nothing
            } else {
                LCMSDK.checkAgreementAndLogin();
            }
        }
    }

    private void showDialog(String title, String content, final AnnouncementCallback callback) {

        DialogInterface.OnClickListener positiveButtonOnClickListener = null;
        DialogInterface.OnClickListener negativeButtonOnClickListener = null;


        LCMLog.d(TAG, "canSkip:" + canSkip);
        // Only one listener is assigned and the other stays null; LCMAnnouncementDialog.setButton
        // ignores a null listener, so only the chosen button gets a click action.
        if (canSkip) {
            positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    LCMLog.d(TAG, "Positive button clicked");
                    //notify the callback, then continue the flow
                    if (callback!=null) {
                        callback.onDismiss();
                        continueProcessing();
                    }
                }
            };
        } else {
            // A non-skippable announcement offers only the exit path: finish the activity, let the
            // SDK release its state, then end the process.
            negativeButtonOnClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    LCMLog.d(TAG, "Negative button clicked");
                    if (mActivity != null) {
                        mActivity.finish();
                    }
                    LCMSDK.onDestroy(mActivity);
                    // Ends the whole process, so nothing queued after this click runs.
                    System.exit(0);
                }
            };
        }

        // Null button texts keep the layout's labels; the final false makes the dialog
        // non-cancelable, so the back key does not close it and the user must press the button.
        LCMAnnouncementDialog.showDialog(mActivity,
                                title,
                                content,
                                null,
                                positiveButtonOnClickListener,
                                null,
                                negativeButtonOnClickListener,
                                false);
    }

    public int getAnnouncementId() {
        return announcementId;
    }

    public String getLayoutJson() {
        return layoutJson;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isCanSkip() {
        return canSkip;
    }

    public String getTargetStoreType() {
        return targetStoreType;
    }

    public String getTargetCountry() {
        return targetCountry;
    }

    public String getTargetAffcode() {
        return targetAffcode;
    }

    public String getTargetLid() {
        return targetLid;
    }

    public String getTargetAppVersion() {
        return targetAppVersion;
    }

    public String getTargetSdkVersion() {
        return targetSdkVersion;
    }

    public boolean isBeforeLoginAnnouncement() {
        return isBeforeLoginAnnouncement;
    }

    public LCMError getLCMError() {
        return lcmError;
    }

    @Override
    public String toString() {
        // Formats both time fields for display next to the raw numbers, so a log shows each value
        // both ways.
        String printStartTime = DateUtil.date2StringDefault(DateUtil.parseDate(startTime));
        String printEndTime = DateUtil.date2StringDefault(DateUtil.parseDate(endTime));

        String result = "{" +
                "announcementId:" + announcementId + ", " +
                "layoutJson:" + layoutJson + ", " +
                "startTime:"  + startTime + ", " +
                "startTimeForDisp:" + printStartTime + ", " +
                "endTime:" + endTime + ", " +
                "canSkip:" + canSkip + ", " +
                "endTimeForDisp:" + printEndTime + ", " +
                "targetStoreType:" + targetStoreType + ", " +
                "targetCountry:" + targetCountry + ", " +
                "targetAffcode:" + targetAffcode + ", " +
                "targetLid:" + targetLid + ", " +
                "targetAppVersion:" + targetAppVersion + ", " +
                "targetSdkVersion:" + targetSdkVersion + ", " +
                "isBeforeLoginAnnouncement:" + isBeforeLoginAnnouncement;

        // Appended only for error instances, so a normal announcement prints no lcmError key.
        if (lcmError!=null) {
            result += ", lcmError:" + lcmError;
        }

        result += "}";

        return result;
    }

    /**
     * Pre-login announcements without an error show the dialog and continue through continueProcessing, never
     * through callBack. An error instance calls callBack only for ANNOUNCEMENT_NONE_ERROR or
     * ANNOUNCEMENT_ERROR and ignores other types. In those two cases and the last branch, callBack
     * must be non-null.
     */
    public void applyDefault(final DefaultAnnouncementCallBack callBack) {
        if(isBeforeLoginAnnouncement() && getLCMError()==null) {
            LCMAnnouncement.this.showDefaultUI(new LCMAnnouncement.AnnouncementCallback() {
                @Override
                public void onDismiss() {
                    // the next steps are started by continueProcessing()
                }
            });
        } else if(getLCMError()!=null) {
            if(getLCMError().getErrorType()== LCMError.ErrorType.ANNOUNCEMENT_NONE_ERROR) {
                callBack.callback();
            } else if(getLCMError().getErrorType()== LCMError.ErrorType.ANNOUNCEMENT_ERROR) {
                callBack.callback();
            }
        } else if(getLCMError()!=null) {
            if(getLCMError().getErrorType()== LCMError.ErrorType.ANNOUNCEMENT_NONE_ERROR) {
                callBack.callback();
            } else if(getLCMError().getErrorType()== LCMError.ErrorType.ANNOUNCEMENT_ERROR) {
                callBack.callback();
            }
        } else {
            // Reached for announcements that are neither pre-login nor errors; a skippable dialog
            // calls callBack on dismiss, while a non-skippable one exits the app, so callBack is
            // not reached.
            LCMAnnouncement.this.showDefaultUI(new LCMAnnouncement.AnnouncementCallback() {
                @Override
                public void onDismiss() {
                    callBack.callback();
                }
            });
        }


    }

    /**
     * Lets applyDefault's caller resume its own flow once the announcement step is finished.
     */
    public interface DefaultAnnouncementCallBack{
        void callback();
    }

    /**
     * Fired by a skippable dialog's button just before continueProcessing.
     */
    public interface AnnouncementCallback {
        void onDismiss();
    }

}
