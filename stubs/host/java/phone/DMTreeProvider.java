/*
 * Stand-in for the DM client's provider (content://com.motorola.android.dm.service): dmtree keeps
 * one row per DM account (rootnode, serverid, blob) and answers an insert with
 * .../dmtree/<id>?serverId=<PROVIDER-ID>; dmtreestatus has one row whose dmavailability is
 * "available" until it is updated (for example to "locked").
 */
package phone;

import android.content.ContentValues;
import android.net.Uri;

public class DMTreeProvider extends SQLiteProvider {

    public static final String AUTHORITY = "com.motorola.android.dm.service";

    public DMTreeProvider() {
        super("dmtree(rootnode, serverid, blob)", "dmtreestatus(dmavailability)");
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        ContentValues status = new ContentValues();
        status.put("dmavailability", "available");
        db.insert("dmtreestatus", null, status);
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!"dmtree".equals(table(uri))) {
            return super.insert(uri, values);
        }
        String serverId = values.getAsString("PROVIDER-ID");
        ContentValues row = new ContentValues();
        row.put("rootnode", values.getAsString("DMUNIQUENAME"));
        row.put("serverid", serverId);
        row.put("blob", values.getAsString("blob"));
        Uri inserted = super.insert(uri, row);
        return inserted == null ? null
                : inserted.buildUpon().appendQueryParameter("serverId", serverId).build();
    }
}
