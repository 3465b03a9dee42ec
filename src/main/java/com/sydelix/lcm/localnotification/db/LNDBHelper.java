/*
 * Stores notification records in one SQLite table and maps rows to and from
 * LocalNotificationEntity. The table is created in onOpen with CREATE TABLE IF NOT EXISTS rather
 * than in onCreate, so every open makes sure it exists. The select and insert methods close the
 * database after use, so the next call reopens it and runs that statement again. onUpgrade drops
 * the table and calls onCreate, which only logs, so the table is rebuilt on the next onOpen.
 * Selection and deletion use the request code as the key.
 */
package com.sydelix.lcm.localnotification.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sydelix.lcm.localnotification.LNLog;
import com.sydelix.lcm.localnotification.entity.LocalNotificationEntity;

import java.util.ArrayList;
import java.util.List;

public class LNDBHelper extends SQLiteOpenHelper {
    public static final String TAG = LNDBHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "LCM_DB.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops the table and every
     * stored notification.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME = "TB_LOCAL_NOTIFICATION";

    private static final String ID = "ID";

    private static final String TITLE = "TITLE";
    private static final String TEXT = "TEXT";
    private static final String HOUR = "HOUR";
    private static final String MINUTE = "MINUTE";
    private static final String ICON_RESOURCE_ID = "ICON_RESOURCE_ID";
    private static final String REPEAT = "REPEAT";
    private static final String REQUEST_CODE = "REQUEST_CODE";
    private static final String REPEAT_TIME = "REPEAT_TIME";
    private static final String DELAY = "DELAY";
    private static final String YEAR = "YEAR";
    private static final String MONTH = "MONTH";
    private static final String DAY = "DAY";


    public LNDBHelper(Context context) {
        super(context, DATABASE_NAME, null/*default factory*/, DATABASE_VERSION);
        LNLog.d(TAG, "Create LNDBHelper instance: " + "[Name:" + DATABASE_NAME
                + ", Version:" + DATABASE_VERSION + "]");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LNLog.d(TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LNLog.w(TAG, "DATABASE needs upgrade. oldVersion:" + oldVersion + ", newVersion:"
                + newVersion);
        LNLog.d(TAG, "DROP TABLE IF EXISTS: " + "[TABLE_NAME:" + TABLE_NAME + "]");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        LNLog.d(TAG, "onOpen");

        // The select methods read columns by position, so the column order here must match their
        // projection arrays and their index++ reads.
        String sqlCreateTable =
                        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                        ID + " integer PRIMARY KEY AUTOINCREMENT," +
                        TITLE + " text," +
                        TEXT + " text," +
                        HOUR + " integer," +
                        MINUTE + " integer," +
                        ICON_RESOURCE_ID + " integer," +
                        REPEAT + " integer," +
                        REQUEST_CODE + " integer," +
                        REPEAT_TIME + " integer," +
                        DELAY + " integer," +
                        YEAR + " integer," +
                        MONTH + " integer," +
                        DAY + " integer);";
        LNLog.d(TAG, sqlCreateTable);
        db.execSQL(sqlCreateTable);
    }

    /**
     * Select data by REQUEST_CODE
     */
    public LocalNotificationEntity selectByRequestCode(int requestCode) {
        LocalNotificationEntity result = null;
        // The projection lists columns in the order the loop reads them with an increasing index;
        // adding or reordering a column means changing both.
        Cursor c  = getReadableDatabase().query(TABLE_NAME,
                new String[]{ID, TITLE, TEXT, HOUR, MINUTE, ICON_RESOURCE_ID, REPEAT, REQUEST_CODE, REPEAT_TIME, DELAY, YEAR, MONTH, DAY},
                REQUEST_CODE + "=?", new String[]{Integer.toString(requestCode)},
                null, null, null, null);
        // If several rows share the code, each pass overwrites result, so the last row the cursor
        // returns wins; with no match result stays null.
        while (c.moveToNext()) {
            int index = 0;
            int id = c.getInt(index++);

            String title = c.getString(index++);
            String text = c.getString(index++);
            int hour = c.getInt(index++);
            int minute = c.getInt(index++);
            int iconResourceId = c.getInt(index++);

            int repeat = c.getInt(index++);
            requestCode = c.getInt(index++);
            int repeatTime = c.getInt(index++);
            int delay = c.getInt(index++);

            int year = c.getInt(index++);
            int month = c.getInt(index++);
            int day = c.getInt(index++);

            result = new LocalNotificationEntity(
                    id, title, text, hour, minute, iconResourceId, repeat, requestCode, repeatTime, delay, year, month, day);
        }
        c.close();
        // getReadableDatabase returns the helper's cached open database, so this closes the
        // connection the query used, and the next call reopens it.
        getReadableDatabase().close();

        LNLog.d(TAG, "selectByRequestCode, requestCode:" + requestCode + "\n" + "result:" + result);

        return result;
    }

    public List<LocalNotificationEntity> selectAll() {
        // Each row becomes one entity; an empty table gives an empty list rather than null, which
        // lets DBFetcher call size() on it directly.
        List<LocalNotificationEntity> ret = new ArrayList<LocalNotificationEntity>();
        Cursor c  = getReadableDatabase().query(TABLE_NAME,
                new String[]{ID, TITLE, TEXT, HOUR, MINUTE, ICON_RESOURCE_ID, REPEAT, REQUEST_CODE, REPEAT_TIME, DELAY, YEAR, MONTH, DAY},
                null, null, null, null, null, null);
        while (c.moveToNext()) {
            int index = 0;
            int id = c.getInt(index++);

            String title = c.getString(index++);
            String text = c.getString(index++);
            int hour = c.getInt(index++);
            int minute = c.getInt(index++);
            int iconResourceId = c.getInt(index++);

            int repeat = c.getInt(index++);
            int requestCode = c.getInt(index++);
            int repeatTime = c.getInt(index++);
            int delay = c.getInt(index++);

            int year = c.getInt(index++);
            int month = c.getInt(index++);
            int day = c.getInt(index++);

            ret.add(new LocalNotificationEntity(
                    id, title, text, hour, minute, iconResourceId, repeat, requestCode, repeatTime, delay, year, month, day));
        }
        c.close();
        getReadableDatabase().close();

        LNLog.d(TAG, "============== selectAll START ==============");
        LNLog.d(TAG, "local notification list size:" + ret.size());
        for(LocalNotificationEntity entity : ret){
            LNLog.d(TAG, "LocalNotificationEntity:" + entity);
        }
        LNLog.d(TAG, "============== selectAll END ==============");

        return ret;
    }

    /**
     * Insert new data
     * @return last_insert_rowid
     */
    public int insert(LocalNotificationEntity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("entity can not be null");
        }
        LNLog.d(TAG, "insert LocalNotificationEntity. " + entity);

        ContentValues values = new ContentValues();

        values.put(TITLE, entity.getTitle());
        values.put(TEXT, entity.getText());
        values.put(HOUR, entity.getHour());
        values.put(MINUTE, entity.getMinute());
        values.put(ICON_RESOURCE_ID, entity.getIconResourceId());
        // The boolean repeat flag is stored as 1 or 0, and the select methods read it back as an
        // int.
        values.put(REPEAT, entity.getRepeat() ? 1 : 0);
        values.put(REQUEST_CODE, entity.getRequestCode());
        values.put(REPEAT_TIME, entity.getRepeatTime());
        values.put(DELAY, entity.getDelay());
        values.put(YEAR, entity.getYear());
        values.put(MONTH, entity.getMonth());
        values.put(DAY, entity.getDay());
        getWritableDatabase().insert(TABLE_NAME, "", values);

        // last_insert_rowid() is tracked per connection, so it must run on the database that did
        // the insert, before that database is closed. Selecting it FROM the table returns the same
        // value once per row, and moveToFirst takes the first copy.
        Cursor cur = getWritableDatabase().rawQuery("SELECT last_insert_rowid() FROM " + TABLE_NAME, null);
        cur.moveToFirst();
        int id = cur.getInt(0);
        cur.close();
        getWritableDatabase().close();

        return id;
    }



    /**
     * Delete data by request codes.
     * @return delete rows count
     */
    public int delete(int... requestCodes) {
        SQLiteDatabase db = getWritableDatabase();
        // Builds an IN clause with one placeholder per code. For example, codes {5, 7} give
        // "REQUEST_CODE in ( ?,?," after the loop; the substring drops the trailing comma and ")"
        // closes it, giving "REQUEST_CODE in ( ?,?)" with params {"5","7"}.
        String sql = REQUEST_CODE + " in ( ";
        String[] params = new String[requestCodes.length];
        for(int i=0; i < requestCodes.length; i++){
            sql = sql + "?,";
            params[i] = Integer.toString(requestCodes[i]);
            LNLog.d(TAG, "delete records. " + REQUEST_CODE + "= " + requestCodes[i]);
        }
        sql = sql.substring(0, sql.length()-1);
        sql += ")";
        // Returns the number of rows that matched. Unlike the other methods, this one leaves the
        // database open.
        int raws = db.delete(TABLE_NAME, sql, params);
        LNLog.d(TAG, raws + " rows deleted.");
        return raws;
    }
}
