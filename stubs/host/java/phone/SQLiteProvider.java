/*
 * Stand-in base for the other apps' content providers: each table of an in-memory SQLite database
 * is served at content://<authority>/<table>, and content://<authority>/<table>/<id> is its row
 * with that _id.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class SQLiteProvider extends ContentProvider {

    private final String[] schema;
    protected SQLiteDatabase db;

    /** @param schema "table(column, column, ...)" each, every column TEXT beside _id */
    protected SQLiteProvider(String... schema) {
        this.schema = schema;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : schema) {
            int open = table.indexOf('(');
            String columns = table.substring(open + 1, table.length() - 1).replace(",", " TEXT,");
            db.execSQL("CREATE TABLE " + table.substring(0, open)
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + " TEXT)");
        }
        return true;
    }

    protected static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        String last = path.get(path.size() - 1);
        return last.matches("\\d+") ? path.get(path.size() - 2) : last;
    }

    /** The selection, narrowed to the row whose _id the uri ends with. */
    protected static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        return "_id=" + last + (selection == null ? "" : " AND (" + selection + ")");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
