/*
 * Stores a SyncML provisioning profile as one settings row plus one data-source row per resource
 * group, and reads those rows back for display and comparison. addProfile saves any attached
 * connection profile through the APN worker, then replaces every existing settings row, inserts
 * the new row, inserts its data sources linked by the new row id, and broadcasts a notice.
 * getProfileHash(String) rebuilds a Profile from stored rows so it can be compared with
 * getProfileHash(Profile) of an incoming profile. The update, replace and delete calls only log
 * and return false, and the listing calls always report no profiles.
 */
package com.motorola.android.provisioning.apps;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.android.provider.SyncMLSettings;
import com.motorola.android.provisioning.R;
import com.motorola.android.provisioning.process.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the SYNCML configuration processor. A SYNCML profile is stored
 * as one settings row in the SyncML settings provider plus one data source
 * row per "RESOURCE_&lt;n&gt;_" attribute group of the profile.
 */
public class SyncMLImpl implements GenericImpl
{
    private final String TAG = "PROV_SYNC_IMPL";
    private Context mContext = null;
    /**
     * Shared by every instance and created on the first call to storeConnProfile that finds it
     * null.
     */
    private static ApnImpl apnImpl = null;
    /**
     * Each entry is used both as the key read from the profile and as the column name written to
     * the provider.
     */
    private static String[] syncmlSettingAttrs = {
            "name"          ,
            "sync_url"      ,
            "sync_port"     ,
            "sync_proxy"    ,
            "provider_id"   ,
            "nap_id"        ,
            "addr_type"     ,
            "auth_level"    ,
            "auth_type"     ,
            "auth_user"     ,
            "auth_pass"     ,
            "auth_data"
    };
    /**
     * Each entry is read from the profile with a "RESOURCE_<n>_" prefix but written under the bare
     * name.
     */
    private static String[] syncmlDataSourceAttrs = {
            "name"          ,
            "uri"           ,
            "content_types" ,
            "auth_user"     ,
            "auth_pass"     ,
            "auth_type"
    };

    public SyncMLImpl(Context ctx)
    {
        mContext = ctx;
    }

    /**
     * Only attributes the profile actually has are put, so absent ones are left out of the values
     * rather than stored as null.
     */
    private ContentValues syncSettingsDataToContentValues(Profile p)
    {
        ContentValues values = new ContentValues();
        for (String attr : syncmlSettingAttrs) {
            String attrVal = p.getRawAttribute(attr);
            if (attrVal != null) {
                values.put(attr, attrVal);
            }
        }
        return values;
    }

    private ContentValues datasourceSettingsDataToContentValues(Profile p, int index)
    {
        ContentValues values = new ContentValues();
        for (String attr : syncmlDataSourceAttrs) {
            // For example, index 2 and attr "uri" read "RESOURCE_2_uri" and store it in column
            // "uri".
            String dsIdxAttr = "RESOURCE_" + index + "_" + attr;
            String attrVal = p.getRawAttribute(dsIdxAttr);
            if (attrVal != null) {
                values.put(attr, attrVal);
            }
        }
        return values;
    }

    private synchronized boolean storeConnProfile(Profile p) throws Exception
    {
        if (apnImpl == null) {
            // Fetched from the factory by the APN application type and cast, so the factory must
            // return an ApnImpl for that type.
            apnImpl = (ApnImpl) ConfSourceFactory.getAppWorker(R.string.application_type_apn, mContext);
        }
        return apnImpl.addUpdateProfile(p);
    }

    public boolean addProfile(Profile profile) throws Exception
    {
        boolean retCode = false;
        // The connection profile is stored before any SyncML row is touched, and its boolean
        // result does not change retCode.
        if (profile.getConnProfile() != null) {
            storeConnProfile(profile.getConnProfile());
        }
        ContentValues values = syncSettingsDataToContentValues(profile);
        ContentResolver contetntResolver = mContext.getContentResolver();
        int dsCount;
        try {
            // res_count is parsed before the delete below, so a missing or non-numeric count
            // returns false with the existing settings untouched; parseInt throws
            // NumberFormatException for null too.
            dsCount = Integer.parseInt(profile.getAttribute("res_count"));
        }
        catch (NumberFormatException e) {
            return false;
        }
        // Null selection deletes every settings row, so at most one settings set is left after a
        // successful insert.
        contetntResolver.delete(SyncMLSettings.CONTENT_URI, null, null);
        Uri uri = contetntResolver.insert(SyncMLSettings.CONTENT_URI, values);
        // A null uri means the insert failed: the method returns false without a broadcast, and
        // the earlier delete has already run.
        if (uri != null) {
            // The new row id is the link each data-source row carries in sync_settings_id.
            long id = ContentUris.parseId(uri);
            // Resources are 1-based: res_count 2 inserts RESOURCE_1_* and RESOURCE_2_*, while 0 or
            // a negative count inserts none.
            for (int i = 1; i <= dsCount; i++) {
                values = datasourceSettingsDataToContentValues(profile, i);
                // The helper returns fresh values each pass, so only this pass's resource and the
                // link are inserted.
                values.put("sync_settings_id", Long.valueOf(id));
                contetntResolver.insert(SyncMLSettings.DataSource.CONTENT_URI, values);
            }
            // New SyncML settings has been updated.
            mContext.sendBroadcast(SyncMLSettings.INTENT_NEW_SETTINGS_RECEIVED);
            retCode = true;
        }
        return retCode;
    }

    public boolean updateProfile(Profile profile) throws Exception
    {
        Log.err(TAG, "Error! The method 'update' should not be called.");
        return false;
    }

    public boolean replaceProfile(Profile profile) throws Exception
    {
        Log.err(TAG, "Error! The method 'replace' should not be called.");
        return false;
    }

    public boolean deleteProfile(String uniqueName) throws Exception
    {
        Log.err(TAG, "Error! The method 'deleteProfile' should not be called.");
        return false;
    }

    public void setCurrentProfile(Profile profile)
    {
        /* Not required */
    }

    /**
     * Produces "<label>:name|sync_url|uri1|uri2|$" from the first settings row only, or
     * "<label>:<NONE>" when there is no row.
     */
    public String contentToString() throws Exception
    {
        StringBuffer sb = new StringBuffer();
        sb.append(mContext.getText(R.string.application_type_syncml));
        sb.append(":");

        ContentResolver cr = mContext.getContentResolver();
        Cursor settingsCursor = null;
        Cursor dataSourceCursor = null;
        try {
            settingsCursor = cr.query(SyncMLSettings.CONTENT_URI, 
                    new String[] {
                            "_id", 
                            "name",
                            "sync_url" 
                    }, 
                    null,
                    null, 
                    null);
            if (settingsCursor == null || !settingsCursor.moveToFirst()) {
                return sb.append("<NONE>").toString();
            }
            long id = settingsCursor.getLong(settingsCursor.getColumnIndexOrThrow("_id"));
            sb.append(settingsCursor.getString(settingsCursor.getColumnIndexOrThrow("name")));
            sb.append("|");
            sb.append(settingsCursor.getString(settingsCursor.getColumnIndexOrThrow("sync_url")));
            sb.append("|");
            // The id is a long read from the cursor, so it is joined into the selection as plain
            // digits.
            dataSourceCursor = cr.query(SyncMLSettings.DataSource.CONTENT_URI, 
                    new String[] {
                            "uri"
                    }, 
                    "sync_settings_id = " + id,  
                    null, null);
            if (dataSourceCursor != null) {
                // One "uri|" is appended per data-source row in cursor order; an empty cursor adds
                // nothing before "$".
                for (dataSourceCursor.moveToFirst(); !dataSourceCursor.isAfterLast(); dataSourceCursor.moveToNext()) {
                    sb.append(dataSourceCursor.getString(dataSourceCursor.getColumnIndexOrThrow("uri")));
                    sb.append("|");                    
                }
            }
            sb.append("$");
        } finally {
            // Both cursors are closed here on every path, including the early "<NONE>" return.
            if (settingsCursor != null) {
                settingsCursor.close();
            }
            if (dataSourceCursor != null) {
                dataSourceCursor.close();
            }            
        }
        return sb.toString();
    }

    public boolean profileExists(String profileName)
    {
        // Always false whatever rows the provider holds.
        return false; // not one of our
    }

    public int getProfilesCount()
    {
        return 0; // not one of our
    }

    public List<String> getAllProfileNames()
    {
        return new ArrayList<String>(); // not one of our
    }

    /**
     * profilesNames is not consulted. A non-empty suffix is appended after "_". suffix must not be
     * null.
     */
    public String getUniqueName(List<String> profilesNames, String suffix)
    {
        // profilesNames is ignored, so the same suffix always gives the same name, for example
        // suffix "2" gives "<label>_2".
        String name = mContext.getText(R.string.application_type_syncml).toString();
        if (suffix.length() > 0) {
            name += "_" + suffix;
        }
        return name;
    }

    public String getUniqueAttribute()
    {
        return "name";
    }

    public String getProfileNameAttribute()
    {
        return "name";
    }

    /**
     * Looks up the settings row by name and rebuilds a Profile holding exactly the attributes
     * getProfileHash(Profile) reads, so the result matches an incoming profile with the same name,
     * url and uris in the same order.
     */
    public String getProfileHash(String name)
    {
        String NONE = "<NONE>";
        Profile p = new Profile();
        ContentResolver cr = mContext.getContentResolver();
        Cursor settingsCursor = null;
        Cursor dataSourceCursor = null;
        int i = 0;
        try {
            settingsCursor = cr.query(SyncMLSettings.CONTENT_URI, 
                    new String[] {
                            "_id", 
                            "sync_url" 
                    }, 
                    "name = ?",
                    new String[] { String.valueOf(name) }, 
                    null);
            if ((settingsCursor == null) || !settingsCursor.moveToFirst()) {
                // No matching row gives "<NONE>", which differs from any hash the Profile overload
                // builds, since that always has a ":".
                return NONE;
            }    
            long id = settingsCursor.getLong(settingsCursor.getColumnIndexOrThrow("_id"));
            p.setAttribute("name", name);
            p.setAttribute("sync_url", 
                    settingsCursor.getString(settingsCursor.getColumnIndexOrThrow("sync_url")));
            dataSourceCursor = cr.query(SyncMLSettings.DataSource.CONTENT_URI, 
                    new String[] {
                            "uri"
                    }, 
                    "sync_settings_id = " + id, 
                    null, null);
            if (dataSourceCursor != null) {
                // i advances with each row, so after the loop it equals the number of uris stored
                // as RESOURCE_1_uri, RESOURCE_2_uri and so on.
                for (dataSourceCursor.moveToFirst(); !dataSourceCursor.isAfterLast(); dataSourceCursor.moveToNext(), i++) {
                    String val = dataSourceCursor.getString(dataSourceCursor.getColumnIndexOrThrow("uri"));
                    p.setAttribute("RESOURCE_" + (i + 1) + "_uri", val);
                }
            }
            // If the data-source query returned null, i is still 0 and the hash lists no uris.
            p.setAttribute("res_count", 
                        String.valueOf(i));
        } finally {
            if (settingsCursor != null) {
                settingsCursor.close();
            }
            if (dataSourceCursor != null) {
                dataSourceCursor.close();
            }
        }
        return getProfileHash(p);
    }

    /**
     * For name "A", sync_url "u" and res_count 2 with uris x and y, the result is "A:u|x|y|"; a
     * missing attribute is appended as the text "null".
     */
    public String getProfileHash(Profile profile)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(profile.getAttribute("name")).append(":");
        sb.append(profile.getAttribute("sync_url")).append("|");
        int i;
        try {
            // A missing or non-numeric res_count is treated as 0, so only name and sync_url take
            // part.
            i = Integer.parseInt(profile.getAttribute("res_count"));
        }
        catch (NumberFormatException e) {
            i = 0;
        }
        for (int j = 1; j <= i; j++) {
            String dsIdxAttr = "RESOURCE_" + j + "_uri";
            sb.append(profile.getAttribute(dsIdxAttr)).append("|");
        }
        return sb.toString();
    }

    /**
     * Returns true at the first profile that has a non-empty sync_url, a non-zero res_count and a
     * non-empty first resource uri. Profiles failing any check are skipped.
     */
    public boolean preprocess(Application app) 
    {
        // Profiles are checked in order and the first one passing every check ends the loop.
        for (int i = 0; i < app.getProfilesCount(); i++) {
            Profile p = app.getProfile(i);
            String sync_addr = p.getAttribute("sync_url");
            if (sync_addr == null || sync_addr.length() == 0) {
                continue;
            }
            int dsCount;
            try {
                // A null res_count makes parseInt throw NumberFormatException, so that profile is
                // skipped like one with a non-numeric count.
                dsCount = Integer.parseInt(p.getAttribute("res_count"));
            }
            catch (NumberFormatException e) {
                continue;
            }
            if (dsCount == 0) {
                continue;
            }
            // Only the first resource is checked; later RESOURCE_<n>_uri values are not consulted
            // here.
            String dsIdxAttr = "RESOURCE_1_uri";
            String dsUri = p.getAttribute(dsIdxAttr);
            if (dsUri != null && dsUri.length() != 0) {
                return true;
            }
        }
        return false;
    }
}
