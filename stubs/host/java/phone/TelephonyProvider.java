/*
 * Stand-in for the phone's telephony provider: the APN table carriers, carriers/preferapn (keeps
 * the preferred APN's apn_id) and carriers/current (keeps the current network's numeric).
 */
package phone;

import android.content.ContentValues;
import android.net.Uri;

public class TelephonyProvider extends SQLiteProvider {

    public static final String AUTHORITY = "telephony";

    public TelephonyProvider() {
        super("carriers(name, apn, proxy, port, mmsproxy, mmsport, user, server, password, mmsc,"
                        + " mmsc2, type, authtype, mcc, mnc, numeric, protocol)",
                "preferapn(apn_id)", "current(numeric)");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if ("preferapn".equals(table(uri))) {
            db.delete("preferapn", null, null);
            return db.insert("preferapn", null, values) < 0 ? 0 : 1;
        }
        return super.update(uri, values, selection, selectionArgs);
    }
}
