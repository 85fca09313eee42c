/*
 * Loads a fixed list of provisioning settings from the "provisioning" table of settings.db into a
 * static map, and serves typed lookups with fallback defaults from that map. init stores the
 * shared context and fills the map only the first time; reset always rebuilds it from the
 * database; getString also calls reset if the map is still null. The int and boolean getters turn
 * missing or unparsable values into their defaults. The nested DatabaseHelper creates the table
 * when the database is first opened and hands it to OverlayHelper. Because every getter and the
 * helper read the static context, init must run before any lookup.
 */
package com.motorola.android.provisioning;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.motorola.android.provisioning.process.Log;
import com.motorola.flex.OverlayHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to get access to settings/parameters from provisioning table.
 *
 */

public final class Config {

    //Cached configuration values
     private static Map<String, String> map = null;

     //Keys for configuration values
     private static final String[] configParams =
        {"auto_check_interval",
         "apn_max_profiles",
         "email_max_profiles",
         "dm_max_profiles",
         "max_password_retries",
         "ui_mode",
         "enable_sim_provisioning",
         "dump_msg"
        };

     /**
      * Shared by every getter (through getContentResolver) and by the DatabaseHelper constructor,
      * so a getter called before init throws a NullPointerException.
      */
     public static Context context;

    /**
     * Later calls replace the context but keep the cached values; call reset to reload them from
     * the table.
     */
    public static void init(Context ctx) {
        context = ctx;
        if (map == null) {
                reset(context);
        }
    }

    /**
     * @return the alert repeat interval
     */
    public static final int getAlertRepeat() {

        // The value is read as seconds by MsgReceiverProc.subscribeForTimeAlert, so the default
        // 900 schedules the next alert 15 minutes ahead.
        int alertRepeat =
            getInt(context.getContentResolver(), "auto_check_interval",
                    900);
        return alertRepeat;
    }

    /**
     * @param applicationType as int
     *
     * @return max number of profiles of the specific type allowed to be stored.
     * The setting-name is created out of the application-type.
     */

    public static final int getMaxProfilesNum(int applicationType) {
        String settingName = null;
        //Take the default system-max-value. This value will be overwritten
        //from Config table if the entry in the table exists.
        int maxVal = 9999;

        // applicationType is compared with resource ids; dm and dm_bootstrap share
        // "dm_max_profiles", and any other type leaves settingName null, so 9999 is returned
        // without a lookup.
        if (applicationType == R.string.application_type_apn) {
            settingName = "apn_max_profiles";
            maxVal = 9999;

        } else if (applicationType == R.string.application_type_email) {
            settingName = "email_max_profiles";
            maxVal = 9999;

        } else if (applicationType == R.string.application_type_dm ||
                applicationType == R.string.application_type_dm_bootstrap) {
            settingName ="dm_max_profiles";
            maxVal = 9999;
        }

        if (settingName != null) {
            maxVal =
                getInt(context.getContentResolver(), settingName, maxVal);
        }

       return maxVal;
    }

    /** Get ui-flag according to content of settings-table.
     *
     * @return number of byte that represents the UI-mode for provisioning.
     */
     public static final int getUIFlag() {

         // A null or unrecognised ui_mode keeps the default 3 ("full"); callers treat 1
         // ("minimum") as the silent mode.
         int uiFlag = 3;
         String ui_mode =
             getString(context.getContentResolver(), "ui_mode");

         if ("minimum".equals(ui_mode)) {
             uiFlag = 1;
         } else if ("confirmation_and_result".equals(ui_mode)) {
             uiFlag = 2;
         } else if ("full".equals(ui_mode)) {
             uiFlag = 3;
         }
         return uiFlag;
     }

     /**
      *
      * @return int value stored in table provisioning with key="max_password_retries"
      * If the value is not stored in table, the default value 3 is used.
      */
     public static final int getMaxPasswordRetries() {
         int maxRetries =
             getInt(context.getContentResolver(),"max_password_retries", 3);

         return maxRetries;
     }

     /**
      *
      * @return SIM provisioning can be enabled/disabled with settings-table entry.
      * "enable_sim_provisioning". The default value is "false".
      */
     public static final boolean getEnableSIMProvisioning() {
         boolean isEnabled =
             getBoolean(context.getContentResolver(), "enable_sim_provisioning", false);
         return isEnabled;
     }

     public static final boolean getDumpMsg() {
         return getBoolean(context.getContentResolver(), "dump_msg", false);
     }

     /**
      * The ContentResolver argument is not read; values come only from the cached map. For
      * example, "12" gives 12, while a missing key or "abc" gives def.
      */
     public static int getInt(ContentResolver cr, String name, int def) {
         String v = getString(cr, name);
         try {
             return v != null ? Integer.parseInt(v) : def;
         } catch (NumberFormatException e) {
             return def;
         }
     }

     /**
      * Boolean.parseBoolean does not throw and is true only for "true" in any case, so a present
      * value such as "yes" yields false even when def is true; def is used only when the key is
      * missing.
      */
     public static boolean getBoolean(ContentResolver cr, String name, boolean def) {
         String v = getString(cr, name);
         try {
             return v != null ? Boolean.parseBoolean(v) : def;
         } catch (Exception e) {
             return def;
         }
     }

     /**
      * Returns null for names outside configParams and for names with no row in the table.
      */
     public static String getString(ContentResolver cr, String name) {
         if (map == null) {
             reset(context);
         }

         return map.get(name);
     }

     /**
      * The map is replaced before querying, so if an SQLException stops the loop, the keys read so
      * far keep their values and the rest return null, which the getters turn into defaults.
      */
     public static synchronized void reset(Context context) {
         map = new HashMap<String, String>();
         SQLiteDatabase db = null;

         try {
             DatabaseHelper dbHelper = new DatabaseHelper();
             db = dbHelper.getWritableDatabase();
             db.setLockingEnabled(false);

             for(int i = 0; i < configParams.length; i++) {
                 String item = configParams[i];
                 String value = null;
                 Cursor cursor = db.query(DatabaseHelper.TABLE, new String[] {"value"}, "name=?",
                         new String[] {item}, null, null, null);

                 // On a fresh cursor moveToNext moves to the first row; because name is UNIQUE
                 // there is at most one row per key.
                 if (cursor != null && cursor.moveToNext()) {
                     value = cursor.getString(0);
                 }

                 if(cursor != null) {
                     cursor.close();
                 }

                 // Names with no row are stored with a null value, so getString returns null for
                 // them.
                 map.put(item, value);
             }
         } catch (SQLException ex) {
             Log.err("PROV_CONFIG", "Cannot initiate Map from " + DatabaseHelper.TABLE, ex);
         } finally {
             // The database is closed on both the success path and the error path.
             if (db != null) {
                 db.close();
             }
         }
     }

     /**
      * Opens settings.db at version 1 through the static context; onUpgrade does nothing, so the
      * table is only ever created, never migrated.
      */
     private static class DatabaseHelper extends SQLiteOpenHelper {
         public DatabaseHelper() {
             super(context, "settings.db", null, 1);
         }

         static final String TABLE = "provisioning";

         @Override
         public void onCreate(SQLiteDatabase db) {
             db.setLockingEnabled(false);

             // With UNIQUE ON CONFLICT REPLACE, inserting a name that already exists replaces the
             // old row, keeping one value per name.
             db.execSQL("CREATE TABLE " + TABLE + " ("
                 + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + "name TEXT UNIQUE ON CONFLICT REPLACE, "
                 + "value TEXT"
                 + ");");

             // The freshly created table is passed to OverlayHelper before any lookup reads it.
             new OverlayHelper(context).apply(db, TABLE);
         }

         @Override
         public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
     }
}
