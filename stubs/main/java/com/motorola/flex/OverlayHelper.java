/*
 * Stand-in for the platform's carrier (flex) overlay. apply() inserts the name/value pairs of an
 * overlay file into a table. The system property "provisioning.overlay" names that file, in
 * java.util.Properties form (name=value lines); without the property or the file, nothing is
 * inserted.
 */
package com.motorola.flex;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class OverlayHelper {

    public static final String OVERLAY_PROPERTY = "provisioning.overlay";

    public OverlayHelper(Context context) {
    }

    public void apply(SQLiteDatabase db, String table) {
        String path = System.getProperty(OVERLAY_PROPERTY);
        if (path == null) {
            return;
        }
        Properties overlay = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            overlay.load(in);
        } catch (IOException e) {
            return;
        }
        for (String name : overlay.stringPropertyNames()) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("value", overlay.getProperty(name));
            db.insert(table, null, values);
        }
    }
}
