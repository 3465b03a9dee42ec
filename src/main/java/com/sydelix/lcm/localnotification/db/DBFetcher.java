/*
 * Gives callers one shared entry point for storing, reading and removing local notification
 * records, passes each request to a single LNDBHelper and logs the outcome. Saving first looks up
 * and removes any row with the same request code, so writes made through here keep one record per
 * code. Lookup and deletion are keyed on the request code, not the row ID.
 */
package com.sydelix.lcm.localnotification.db;

import android.content.Context;

import com.sydelix.lcm.localnotification.LNLog;
import com.sydelix.lcm.localnotification.entity.LocalNotificationEntity;

import java.util.List;

public class DBFetcher {
    private static final String TAG = DBFetcher.class.getSimpleName();

    Context mContext;
    LNDBHelper dbHelper;

    /**
     * Created lazily by getInstance, which keeps the context from its first call and ignores
     * contexts passed later.
     */
    public static DBFetcher mInstance;

    private DBFetcher(Context context) {
        dbHelper = new LNDBHelper(context);
        mContext = context;
    }

    public static DBFetcher getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DBFetcher(context);
        }
        return mInstance;
    }

    public boolean saveNotificationEntity(LocalNotificationEntity entity) {
        // Replace any existing entry with the same request code
        LocalNotificationEntity exist = getNotificationByRequestCode(entity.getRequestCode());
        if(exist != null){
            delNotification(exist);
        }

        // insert returns the value of last_insert_rowid, so a result above zero is taken to mean a
        // row was stored.
        int id = dbHelper.insert(entity);
        if (id > 0) {
            LNLog.i(TAG, "save local notification success");
            return true;
        }

        LNLog.e(TAG, "save local notification failed");
        return false;
    }

    public LocalNotificationEntity getNotificationByRequestCode(int requestCode) {
        LocalNotificationEntity result = dbHelper.selectByRequestCode(requestCode);
        LNLog.i(TAG, "getNotificationByRequestCode success");
        return result;
    }

    public List<LocalNotificationEntity> getAllNotifications() {
        List<LocalNotificationEntity> result = dbHelper.selectAll();
        LNLog.i(TAG, "getAllNotifications success. Size : " + result.size());
        return result;
    }

    public boolean delNotification(LocalNotificationEntity entity) {
        int[] requestCode = new int[] { entity.getRequestCode() };
        // Counts every row with this request code, so raws can exceed 1 if duplicates were stored
        // without going through saveNotificationEntity.
        int raws = dbHelper.delete(requestCode);
        if (raws > 0) {
            LNLog.i(TAG, "delNotification success. " + raws + " raw deleted.");
            return true;
        } else {
            LNLog.i(TAG, "delNotification failed. " + raws + " raw deleted.");
            return false;
        }
    }

    /**
     * Reads all rows to collect their request codes, then deletes by those codes in one statement;
     * true means at least one row was removed.
     */
    public boolean delAll() {
        List<LocalNotificationEntity> allEntity = dbHelper.selectAll();

        int[] requestCodes = new int[allEntity.size()];
        for (int i=0;i<allEntity.size();i++) {
            requestCodes[i] = allEntity.get(i).getRequestCode();
        }

        int raws = dbHelper.delete(requestCodes);
        if (raws > 0) {
            LNLog.i(TAG, "delAll success. " + raws + " raws deleted.");
            return true;
        } else {
            LNLog.i(TAG, "delAll failed. " + raws + " raws deleted.");
            return false;
        }
    }
}
