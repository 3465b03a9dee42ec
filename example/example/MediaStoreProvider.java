// The start's media store (Android's part): the system's "media" provider, which Robolectric does
// not have. Images and videos of each volume are rows in an in-memory SQLite table; a row's file is
// its _data path (made from relative_path and _display_name under external storage when not given),
// pending rows (is_pending=1) are hidden from queries as MediaStore hides them, and every change
// notifies the row's URI, so content observers of the collection hear it.
package example;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] TABLES = {"images", "video"};
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database is in memory, so every row and _id lives only as long as this provider
        // instance.
        db = SQLiteDatabase.create(null);
        for (String table : TABLES) {
            // Columns other than _id carry no declared type, and is_pending defaults to 0, so a
            // row inserted without is_pending is at once visible to query.
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name, _data,"
                    + " _display_name, title, description, mime_type, date_added, date_modified, datetaken,"
                    + " width, height, _size, duration, orientation, relative_path, is_pending DEFAULT 0)");
        }
        return true;
    }

    /** content://media/<volume>/<images|video>/media[/<id>] */
    private static String table(Uri uri) {
        List<String> p = uri.getPathSegments();
        if (p.size() < 3 || !p.get(2).equals("media") || !List.of(TABLES).contains(p.get(1))) {
            throw new IllegalArgumentException("media store: unknown collection " + uri);
        }
        return p.get(1);
    }

    /** The rows uri names: its volume, its id when it ends with one, and the caller's selection. */
    private static String where(Uri uri, String selection, List<String> args) {
        List<String> p = uri.getPathSegments();
        StringBuilder w = new StringBuilder("volume_name = ?");
        // The URI's placeholders go in front of the caller's, in the order they appear in the
        // clause: for .../external/images/media/7 with selection "title = ?" and args [a], this
        // gives "volume_name = ? AND _id = ? AND (title = ?)" with [external, 7, a].
        args.add(0, p.get(0));
        if (p.size() > 3) {
            w.append(" AND _id = ?");
            args.add(1, p.get(3));
        }
        // The caller's clause is wrapped in parentheses so an OR inside it cannot escape the
        // volume and id tests.
        if (selection != null && !selection.isEmpty()) {
            w.append(" AND (").append(selection).append(')');
        }
        return w.toString();
    }

    private static List<String> list(String[] args) {
        // A mutable copy is needed because where() inserts the URI's arguments at the front of
        // this list.
        return args == null ? new ArrayList<>() : new ArrayList<>(List.of(args));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // Working on a copy leaves the caller's values untouched; volume_name always comes from
        // the URI, overriding any value the caller gave.
        ContentValues row = new ContentValues(values);
        row.put("volume_name", uri.getPathSegments().get(0));
        if (row.getAsString(MediaStore.MediaColumns.DATA) == null) {
            String dir = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            if (dir == null) {
                dir = table.equals("images") ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
            }
            String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            if (name == null) {
                name = String.valueOf(System.currentTimeMillis());
            }
            // With no relative_path, display name a.jpg and the images table, _data becomes the
            // external storage directory + /Pictures/a.jpg.
            row.put(MediaStore.MediaColumns.DATA, new File(new File(Environment.getExternalStorageDirectory(), dir), name).getPath());
        }
        // insertOrThrow raises an exception instead of returning -1, so a failed insert never
        // yields a URI; the new _id is appended to the collection URI, for example
        // .../images/media/5.
        Uri item = ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, row));
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = list(selectionArgs);
        // Only query hides pending rows; update, delete, getType and openFile still reach them, so
        // an owner can write the file and then set is_pending to 0.
        String where = where(uri, selection, args) + " AND is_pending = 0";
        return db.query(table(uri), projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = list(selectionArgs);
        int n = db.update(table(uri), values, where(uri, selection, args), args.toArray(new String[0]));
        // Observers are told about the URI as passed, collection or item, and only when at least
        // one row changed.
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = list(selectionArgs);
        int n = db.delete(table(uri), where(uri, selection, args), args.toArray(new String[0]));
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = row(uri)) {
            // A URI naming no row, or an unknown collection, throws IllegalArgumentException here.
            return c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
        }
    }

    /** A row's file, pending or not: written by its owner, read by others. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path;
        try (Cursor c = row(uri)) {
            path = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        } catch (IllegalArgumentException e) {
            // Both an unknown collection and a missing row surface as FileNotFoundException, the
            // exception openFile declares.
            throw new FileNotFoundException(e.getMessage());
        }
        File file = new File(path);
        if (mode.contains("w")) {
            // Writing may be the file's first use, so its directory is created; a read of a file
            // never written fails in open.
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private Cursor row(Uri uri) {
        List<String> args = new ArrayList<>();
        // Without an id in the URI, this yields the first row of the volume.
        Cursor c = db.query(table(uri), null, where(uri, null, args), args.toArray(new String[0]), null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            throw new IllegalArgumentException("media store: no row " + uri);
        }
        return c;
    }
}
