/*
 * Stand-in for the e-mail app's account provider (content://com.android.email.accountprovider/
 * accounts). Each inserted account gets a uuid; a selection "column=?s" is an equality on that
 * column.
 */
package phone;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.UUID;

public class EmailAccountProvider extends SQLiteProvider {

    public static final String AUTHORITY = "com.android.email.accountprovider";

    public EmailAccountProvider() {
        super("accounts(uuid, account_name, email_addr, insrv_user, insrv_pwd, insrv_type,"
                + " insrv_server, insrv_port, insrv_security, outsrv_user, outsrv_pwd,"
                + " outsrv_server, outsrv_port, outsrv_security)");
    }

    private static String equality(String selection) {
        return selection == null ? null : selection.replace("=?s", "=?");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return super.query(uri, projection, equality(selection), selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("uuid", UUID.randomUUID().toString());
        return super.insert(uri, row);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return super.update(uri, values, equality(selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return super.delete(uri, equality(selection), selectionArgs);
    }
}
