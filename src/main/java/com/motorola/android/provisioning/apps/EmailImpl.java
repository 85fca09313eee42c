/*
 * Stores provisioning profiles as rows in the email accounts content provider. It inserts,
 * updates, deletes and lists account rows at Fields.EMAIL.CONTENT_URI, and passes any attached
 * connection profile to the APN worker. A static map from account name to row uuid is filled
 * lazily by readProfiles and shared by all instances. Update, delete, exists, count and name
 * listing all look names up in that map, while preprocess always rereads it. Before storage,
 * preprocess merges incoming profiles that share a provider id and drops any that lack required
 * fields.
 */
package com.motorola.android.provisioning.apps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.android.provisioning.R;
import com.motorola.android.provisioning.process.Log;
import com.motorola.android.provisioning.process.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmailImpl implements GenericImpl {

    /**
     * Thirteen email columns, in this order, that are written to the provider, compared when
     * merging and joined into hashes, so changing the order changes every hash.
     */
    private static String emailAttrs[] = new String []{
        Fields.EMAIL.Names.ACCOUNT_NAME,
        Fields.EMAIL.Names.EMAIL_ADDR,
        Fields.EMAIL.Names.INSRV_USER,
        Fields.EMAIL.Names.INSRV_PWD,
        Fields.EMAIL.Names.INSRV_TYPE,
        Fields.EMAIL.Names.INSRV_SERVER,
        Fields.EMAIL.Names.INSRV_PORT,
        Fields.EMAIL.Names.INSRV_SECURITY,
        Fields.EMAIL.Names.OUTSRV_USER,
        Fields.EMAIL.Names.OUTSRV_PWD,
        Fields.EMAIL.Names.OUTSRV_SERVER,
        Fields.EMAIL.Names.OUTSRV_PORT,
        Fields.EMAIL.Names.OUTSRV_SECURITY,
    };
    /**
     * Fifteen APN attributes compared when merging attached connection profiles; _ID and PROTOCOL
     * are not listed, so a merge neither compares nor copies them.
     */
    private static String apnAttrs[] = new String []{
        Fields.APN.Names.NAME,
        Fields.APN.Names.APN,
        Fields.APN.Names.PROXY,
        Fields.APN.Names.PORT,
        Fields.APN.Names.USER,
        Fields.APN.Names.SERVER,
        Fields.APN.Names.PASSWORD,
        Fields.APN.Names.MMSC,
        Fields.APN.Names.MCC,
        Fields.APN.Names.MNC,
        Fields.APN.Names.NUMERIC,
        Fields.APN.Names.MMSPROXY,
        Fields.APN.Names.MMSPORT,
        Fields.APN.Names.TYPE,
        Fields.APN.Names.AUTHTYPE,
    };

    private final String TAG = "PROV_EMAIL_IMPL";
    private Context context = null;
    /**
     * Maps account name to row uuid; being static, every instance sees the same map, it is null
     * until the first read, and addProfile and deleteProfile here leave it unchanged.
     */
    private static HashMap<String, String> existingProfiles;
    /**
     * APN worker fetched once from ConfSourceFactory by storeConnProfile and then reused by every
     * instance.
     */
    private static ApnImpl apnImpl;

    public EmailImpl(Context context) {
        this.context = context;
    }

    /**
     * Copies every non-null attribute of from into to for the given keys. A key present in both
     * with different values stops the loop and returns false, after earlier keys have already been
     * copied. Example: to has server=a and from has server=b, so the result is false; equal
     * values, or a value missing on either side, pass.
     */
    private boolean mergeProfile(Profile to, Profile from, String[] attributes) {
        for (String key : attributes) {
            String val1 = to.getRawAttribute(key);
            String val2 = from.getRawAttribute(key);
            if (val2 != null) {
                if ((val1 != null) && !val1.equals(val2)) {
                    Log.err(TAG, "attribute mismatch: " + key);
                    return false;
                }
                to.setAttribute(key, val2);
            }
        }
        return true;
    }
    
    /**
     * Returns true only when incoming type, incoming server, address and outgoing server are all
     * non-empty; absent attributes read as empty and fail.
     */
    private boolean checkProfile(Profile p) {
        // check fields that actually go to the App db
        return ((p.getAttribute(Fields.EMAIL.Names.INSRV_TYPE).length() > 0) &&
                (p.getAttribute(Fields.EMAIL.Names.INSRV_SERVER).length() > 0) &&
                (p.getAttribute(Fields.EMAIL.Names.EMAIL_ADDR).length() > 0) &&
                (p.getAttribute(Fields.EMAIL.Names.OUTSRV_SERVER).length() > 0));
    }
    
    /**
     * Rebuilds the cache from every provider row. Rows are first grouped by account name, skipping
     * rows whose name is null or empty, and a name held by only one row maps straight to its uuid.
     */
    private void readProfiles() {
        existingProfiles = new HashMap<String, String>();
        HashMap<String, ArrayList<String>> profs =
            new HashMap<String, ArrayList<String>>();

        Cursor c = context.getContentResolver().query(Fields.EMAIL.CONTENT_URI,
                                                     null, null, null, null);
        if (c != null) {
            final int UUID_INDEX = c.getColumnIndex(Fields.EMAIL.Names._UUID);
            final int NAME_INDEX = c.getColumnIndex(Fields.EMAIL.Names.ACCOUNT_NAME);
            // On an empty cursor isAfterLast is already true, so the loop below does not run and
            // the cache stays empty.
            c.moveToFirst();

            if (Log.isLoggable(android.util.Log.DEBUG)) {
                Log.dbg(TAG, "row count: " + c.getCount());
            }

            while (!c.isAfterLast()) {
                String uuid = Util.nullToStr(c.getString(UUID_INDEX));
                String name = Util.nullToStr(c.getString(NAME_INDEX));
                if (name.length() == 0) {
                    c.moveToNext();
                    continue;
                }

                ArrayList<String> uuids = profs.get(name);
                if (uuids == null) {
                    uuids = new ArrayList<String>();
                    profs.put(name, uuids);
                }
                uuids.add(uuid);
                c.moveToNext();
            }
            c.close();

            // accounts sharing a name get numbered names "name<n>"
            for (String name : profs.keySet()) {
                ArrayList<String> uuids = profs.get(name);
                if (uuids.size() == 1) {
                    existingProfiles.put(name, uuids.get(0));
                } else {
                    // count is not reset between uuids, so two rows named Work become Work<1> and
                    // Work<2>. If a real account is already called Work<1>, the loop skips it and
                    // yields Work<2> and Work<3>; names already placed in the cache are skipped
                    // too.
                    int count = 1;
                    for (String uuid : uuids) {
                        String uniqName;
                        while(true) {
                            uniqName = name + "<" + count + ">";
                            if (!profs.containsKey(uniqName)
                                    && !existingProfiles.containsKey(uniqName)) {
                                break;
                            }
                            count++;
                        }
                        existingProfiles.put(uniqName, uuid);
                    }
                }
            }
        } else if (Log.isLoggable(android.util.Log.DEBUG)) {
            // Reached only when the query returned no cursor; the cache is left as a new empty
            // map.
            Log.dbg(TAG, "No profiles exist");
        }
    }

    /**
     * Builds insert or update values from all thirteen email attributes, storing a missing
     * attribute as an empty string, so an update blanks any column the profile lacks.
     */
    private ContentValues dataToContentValues(Profile data) {
        ContentValues values = new ContentValues();

        for (String key :  emailAttrs) {
            values.put(key, data.getAttribute(key));
        }

        return values;
    }

    /**
     * Synchronized because it lazily sets the static apnImpl; the connection profile goes
     * unchanged to the APN worker's add-or-update, and callers ignore its result.
     */
    private synchronized boolean storeConnProfile(Profile data) throws Exception {
        if (apnImpl == null) {
            apnImpl = (ApnImpl) ConfSourceFactory.getAppWorker(R.string.application_type_apn, context);
        }
        return apnImpl.addUpdateProfile(data);
    }

    /**
     * Inserts one new account row. The connection profile is stored only after a successful
     * insert, and the returned status reflects the email insert alone, though an exception from
     * storing the connection profile still propagates.
     */
    public boolean addProfile(Profile data) throws Exception {
        boolean status = false;
        Uri insert = context.getContentResolver().insert(Fields.EMAIL.CONTENT_URI,
                                                         dataToContentValues(data));
        if ((insert != null) && (data.getConnProfile() != null)) {
            storeConnProfile(data.getConnProfile());
        }
        status = (insert != null);
        return status;
    }

    /**
     * Updates the row whose uuid the cache maps to the profile's account name. The name must match
     * a cache key exactly, including any <n> suffix; an empty or unknown name returns false
     * without touching the provider.
     */
    public boolean updateProfile(Profile data) throws Exception {
        boolean status = false;
        if (existingProfiles == null) {
            readProfiles();
        }
        String uuid = null;
        String name = data.getAttribute(Fields.EMAIL.Names.ACCOUNT_NAME);
        if (name.length() > 0) {
            uuid = existingProfiles.get(name);
        }
        if (uuid != null) {
            int update = context.getContentResolver().update(Fields.EMAIL.CONTENT_URI,
                                                             dataToContentValues(data),
                                                             Fields.EMAIL.Names._UUID + "=?s",
                                                             new String[]{uuid});
            status = (update > 0);
            if ((status == true) && (data.getConnProfile() != null)) {
                storeConnProfile(data.getConnProfile());
            }
        }
        return status;
    }

    /**
     * Deletes the named replacement target first, then adds whether or not that delete found a
     * row; only the add decides the result.
     */
    public boolean replaceProfile(Profile data) throws Exception {
        deleteProfile(data.getProfileForReplacement());
        return addProfile(data);
    }

    public void setCurrentProfile(Profile data) {
        // not implemented
    }

    /**
     * Deletes the row mapped to profileName. Null, empty or uncached names return false with no
     * provider call, and the cache entry stays after a successful delete.
     */
    public boolean deleteProfile(String profileName) throws Exception {
        boolean status = true;
        if (existingProfiles == null) {
            readProfiles();
        }
        String uuid = null;
        if ((profileName != null) && (profileName.length() > 0)) {
            uuid = existingProfiles.get(profileName);
        }
        if (uuid != null) {
            int deleted = context.getContentResolver().delete(Fields.EMAIL.CONTENT_URI,
                             Fields.EMAIL.Names._UUID + "=?s", new String[]{uuid});
            status = (deleted > 0);
        } else {
            status = false;
        }
        return status;
    }

    /**
     * Produces the type label, a colon, then each cached account name followed by a pipe, e.g.
     * label:Work|Home|; name order follows the HashMap and is not fixed.
     */
    public String contentToString() throws Exception {
        List<String> accounts = getAllProfileNames();
        final StringBuffer out = new StringBuffer();
        out.append(context.getText(R.string.application_type_email));
        out.append(":");
        for (String account: accounts) {
            out.append(account);
            out.append("|");
        }

        return out.toString();
    }

    public boolean profileExists(String name) {
        if (existingProfiles == null) {
            readProfiles();
        }
        return existingProfiles.containsKey(name);
    }

    public int getProfilesCount() {
        if (existingProfiles == null) {
            readProfiles();
        }
        return existingProfiles.size();
    }

    public List<String> getAllProfileNames() {
        if (existingProfiles == null) {
            readProfiles();
        }
        // Returns a copy, so callers may change the list without affecting the cache.
        return new ArrayList<String>(existingProfiles.keySet());
    }

    /**
     * Tries base-1, base-2 and so on, where base is the email type label plus _suffix when suffix
     * is non-empty. It returns the first candidate that is neither a cached account name nor in
     * genProfile. Example: with label L and suffix x, if L_x-1 is taken the result is L_x-2.
     */
    public String getUniqueName(List<String> genProfile, String suffix) {
        String docName = "";
        docName = context.getText(R.string.application_type_email).toString();
        if (suffix.length() > 0) {
            docName += "_" + suffix;
        }

        docName += "-";
        int nCount = 1;
        while (true) {
            String newName = docName + nCount;
            nCount++;
            if (! profileExists(newName) && 
                ! genProfile.contains(newName) ) {
                docName = newName;
                break;
            }
        }

        return docName;
    }

    public String getUniqueAttribute() {
        return Fields.EMAIL.Names.ACCOUNT_NAME;
    }

    public String getProfileNameAttribute() {
        return Fields.EMAIL.Names.ACCOUNT_NAME;
    }

    /**
     * Queries rows with this account name and hashes the row only when exactly one matches; zero
     * or several matches give an empty string. Null columns read back as empty through
     * getAttribute, so a stored row and an incoming profile with the same values hash alike.
     */
    public String getProfileHash(String name) {
        String hash = "";
        Cursor c = context.getContentResolver().query(
                Fields.EMAIL.CONTENT_URI, null, 
                Fields.EMAIL.Names.ACCOUNT_NAME + "=?s",
                new String[] {name}, null);
        if (c != null && c.getCount() == 1) {
            Profile p = new Profile();
            c.moveToFirst();
            for (String key: emailAttrs) {
                p.setAttribute(key, c.getString(c.getColumnIndex(key)));
            }
            hash = getProfileHash(p);
        }
        if (c != null) {
            c.close();
        }
        return hash;
    }

    /**
     * Joins the thirteen email attribute values in array order, each followed by $, with missing
     * values empty; a profile holding only account_name=A gives A followed by thirteen $ signs.
     */
    public String getProfileHash(Profile p) {
        StringBuffer hash = new StringBuffer();
        for(String key: emailAttrs) {
            hash.append(p.getAttribute(key)).append("$");
        }
        return hash.toString();
    }

    /**
     * Find duplicates (replace profiles) and merge them.
     * Check each profile for the minimum attributes.
     *
     */
    public boolean preprocess(Application app) {
        boolean ok = true;

        if (Log.isLoggable(android.util.Log.DEBUG)) {
            Log.dbg(TAG,"preprocess");
        }
        // The cache is reread here on every call, unlike the lazy reads in the other methods.
        readProfiles();
        int count = 0; 
        // count advances only when p1 survives; removing p1 shifts the next profile into the same
        // index, which is then examined.
        while (count < app.getProfilesCount()) {
            Profile p1 = app.getProfile(count);
            // getAttribute returns empty for a missing provider id, so all profiles lacking one
            // count as duplicates of each other.
            String  p1_providerid = p1.getAttribute(Fields.EMAIL.Names._PROVIDER_ID);
            boolean p1_bad = false;
            // Walking backwards lets removeProfile(i) drop a duplicate without shifting indices
            // still to visit. Example: ids x, y, x at 0, 1, 2; at count 0, index 2 merges into
            // index 0 and is removed, and index 1 is left alone.
            for (int i = app.getProfilesCount()-1; i > count; i--) {
                Profile p2 = app.getProfile(i);
                String p2_providerid = p2.getAttribute(Fields.EMAIL.Names._PROVIDER_ID);
                if (p1_providerid.equals(p2_providerid)) {
                    // Once p1 is bad, later duplicates are removed without any merging.
                    if (!p1_bad) {
                        if (! mergeProfile(p1, p2, emailAttrs)) {
                            p1_bad = true;
                        } else {
                            p1_bad = false;
                        }
                        // A duplicate's connection profile is adopted when p1 has none, and
                        // otherwise merged over the APN attributes; a conflict there also marks p1
                        // bad.
                        if (p2.getConnProfile() != null) {
                            if (p1.getConnProfile() == null) {
                                p1.setConnProfile(p2.getConnProfile());
                            } else if (p1_bad ||
                                    !mergeProfile(p1.getConnProfile(), p2.getConnProfile(), apnAttrs)) {
                                p1_bad = true;
                            }
                        }
                    }
                    // Every matching duplicate is removed, whether or not its merge succeeded.
                    app.removeProfile(i);
                }
            }
            // A profile with a merge conflict or missing required fields is dropped, and its
            // duplicates are already gone.
            if (p1_bad || !checkProfile(p1)) {
                app.removeProfile(count);
            } else {
                count++;
            }
        }

        // Returns false when no profile is left to store.
        if (app.getProfilesCount() <= 0) {
            ok = false;
        }

        return ok;
    }

}
