/*
 * Keeps APN rows in the telephony carriers content provider in step with provisioned profiles. It
 * can add, update, replace, delete, count and list rows, and it builds a settings hash per
 * profile. Profile attributes go through dataToContentValues or updateDataToContentValues into
 * ContentValues, which are then inserted or updated through the ContentResolver. Those builders
 * also set the shared currentCountry flag, which addProfile and updateProfile read afterwards to
 * decide whether the written row becomes the preferred APN. Before an mms profile is stored, other
 * rows of the same MCC/MNC are adjusted in a fixed order: rows with an empty type get a default
 * type, rows typed exactly mms are deleted, and mms is stripped from the rest. preprocess
 * normalizes authtype and protocol and merges default/mms pairs before storing.
 */
package com.motorola.android.provisioning.apps;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.NetworkUtils;
import android.net.Uri;

import com.motorola.android.provisioning.R;
import com.motorola.android.provisioning.process.Log;
import com.motorola.android.provisioning.process.MessageParser;
import com.motorola.android.provisioning.process.Util;

import java.util.ArrayList;
import java.util.List;

public class ApnImpl implements GenericImpl {

    /**
     * Tag passed to every Log.err call in this class.
     */
    private final String TAG = "PROV_APN_IMPL";

    /**
     * Source of the ContentResolver, the boolean and string resources, and the network MCC/MNC
     * read through MessageParser.
     */
    Context context;

    /**
     * Updating this URI with an apn_id value selects which carriers row is the preferred APN.
     */
    private final static Uri PREFERAPN_URI =
        Uri.parse("content://telephony/carriers/preferapn");

    /**
     * Set by the two ContentValues builders to whether the profile's effective MCC/MNC equal the
     * network's. It keeps that value until addProfile or updateProfile clears it, and those read
     * it only after building values within the same call.
     */
    private boolean currentCountry = false;

    public ApnImpl(Context appContext) {
        context = appContext;
    }

    /**
     * Removes the first "mms" token from a comma-separated type list. For "default,mms,supl", sub
     * is 8, and substring(0,7) + substring(11) gives "default,supl". For "mms,default" the leading
     * token and its comma are dropped, giving "default". Exactly "mms" becomes "".
     */
    private String removeMMSString(String type) {

        String typeAfterRemovingMMSString = type;
        // Only the first occurrence is found, so a list naming mms twice keeps the second one.
        int sub = typeAfterRemovingMMSString.indexOf("mms");
        if (sub < 0) {
            typeAfterRemovingMMSString = type;
        } else if (sub > 0) {
            // Drops the separator before the token as well as the three letters, so "default,mms"
            // becomes "default" with no trailing comma.
            typeAfterRemovingMMSString = typeAfterRemovingMMSString.substring(
                    0,sub - 1) + typeAfterRemovingMMSString.
                    substring(sub + 3);
        } else {
            // At index 0 there is no separator in front, so the comma after the token is removed
            // instead, unless the whole string is the token.
            if (typeAfterRemovingMMSString.length() == 3) {
                typeAfterRemovingMMSString = "";
            } else {
                typeAfterRemovingMMSString = typeAfterRemovingMMSString.
                            substring(sub + 4);
            }
        }
        return typeAfterRemovingMMSString;
    }

    /**
     * Selects every row of this MCC/MNC whose type contains mms anywhere, then hands the cursor
     * over to have mms stripped and the MMS settings blanked. It runs last in the add path, after
     * exact "mms" rows are already deleted.
     */
    private void invalidateCurrentMMSProfiles(String mcc, String mnc) {

        String selection = "mcc=? AND mnc=? AND type like ?";
        // The LIKE pattern matches mms at any position, so "default,mms" and "mms,supl" are both
        // selected.
        String[] selectionArgs = {mcc, mnc , "%mms%"};
        String[] projection = {"_id" , "type"};

        Cursor c = context.getContentResolver().query(
                Fields.APN.CONTENT_URI, projection, selection,
                selectionArgs, null);

        updateTypeInDatabaseUsingTheCursor(c);
    }

    /**
     * Gives rows of this MCC/MNC with an empty type the fixed type list, so they stay usable as
     * data APNs. It runs before the strip step, so rows that the strip step empties afterwards are
     * not affected.
     */
    private void validateEmptyTypeProfileForAddProfiles(String mcc, String mnc) {

        ContentValues uvalues = new ContentValues();
        uvalues.put("type",
                "default,supl,agps,ota");

        String selection = "mcc=? AND mnc=? AND type =?";
        String[] selectionArgs = {mcc, mnc , "" };

        context.getContentResolver().update(Fields.APN.CONTENT_URI,
                uvalues, selection, selectionArgs);
    }

    /**
     * Deletes the rows of this MCC/MNC whose type is exactly "mms". Those are replaced by the
     * incoming mms profile rather than being stripped down to an empty type.
     */
    private void DeleteMmsTypeProfileForAddProfiles(String mcc, String mnc) {

        String selection = "mcc=? AND mnc=? AND type =?";
        String[] selectionArgs = {mcc, mnc , "mms" };

            context.getContentResolver().delete(Fields.APN.CONTENT_URI,
                            selection, selectionArgs);
    }

    /**
     * Walks every row in the cursor and rewrites it by _id. The type loses its mms token and the
     * four MMS columns are set to empty strings. A null cursor is ignored, and the cursor is
     * closed once the loop ends.
     */
    private void updateTypeInDatabaseUsingTheCursor(Cursor c) {
        if (c != null) {
            Log.err(TAG,"Cursor count : " + c.getCount());
            for (c.moveToFirst(); !(c.isAfterLast()); c.moveToNext()) {

                String type = c.getString(c.getColumnIndex("type"));
                Log.err(TAG, "Type of the profile " + type );
                int _id = c.getInt(c.getColumnIndex("_id"));

                // For example, a type of "default,mms" is written back as "default".
                String typeAfterRemovingMMSString =
                    removeMMSString(type);
                Log.err(TAG, "Type of the profile after removing mms " +
                        typeAfterRemovingMMSString);
                ContentValues uvalues = new ContentValues();
                uvalues.put("type",
                        typeAfterRemovingMMSString);
                uvalues.put("mmsproxy", "");
                uvalues.put("mmsport", "");
                uvalues.put("mmsc", "");
                uvalues.put("mmsc2", "");

                // Updating by _id changes only the row currently under the cursor, even when
                // several rows share a name.
                String selection = "_id=?";

                String[] selectionArgs = {String.valueOf(_id)};
                int numberOfRowsUpdated =  context.getContentResolver().
                update(Fields.APN.CONTENT_URI,
                        uvalues, selection, selectionArgs);
                Log.err(TAG, "Rows Updated " + numberOfRowsUpdated);
            }
            // The cursor is owned and closed here, so callers must not use it after this call.
            c.close();
        }
    }

    /**
     * Inserts a new carriers row. When the profile is of the current network and of type default,
     * the row also becomes the preferred APN. The method returns false when the insert yields no
     * URI, or when the inserted row's _id cannot be read back.
     */
    @Override
    public boolean addProfile(Profile profile) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        // Building the values also sets currentCountry, which is checked after the insert.
        ContentValues values = dataToContentValues(profile);
        Log.err(TAG, ":enetered addProfile and profile values : "+values.toString());
        // If either mcc or mnc is empty, both come from the network. For example, mcc "123" with
        // mnc "" uses the network's MCC and MNC, never a mix of the two.
        boolean replaceWithParamsMccMNC = (((profile.getAttribute("mcc").length()!=0) &&
                (profile.getAttribute("mnc").length()!=0)) ?false:true);

        String mcctouse = (replaceWithParamsMccMNC ? MessageParser.getMCC(context):profile.getAttribute("mcc"));
        String mnctouse = (replaceWithParamsMccMNC ? MessageParser.getMNC(context):profile.getAttribute("mnc"));
        Log.err(TAG, "MCC :"+mcctouse);
        Log.err(TAG, "MNC :"+mnctouse);

        // Only a type of exactly "mms" triggers the cleanup; a combined list such as "default,mms"
        // does not.
        if (profile.getAttribute("type").
                equals("mms")) {
            // Order matters: empty types are filled first, exact mms rows are removed next, and
            // the remaining mms types are stripped last. This leaves the new row as the only one
            // carrying mms for this network.
            validateEmptyTypeProfileForAddProfiles(mcctouse, mnctouse);
            DeleteMmsTypeProfileForAddProfiles(mcctouse, mnctouse);
            invalidateCurrentMMSProfiles(mcctouse, mnctouse);
        }

        Uri newRow =
                context.getContentResolver().insert(Fields.APN.CONTENT_URI,
                        values);
        // A null URI means the provider stored nothing, so the preferred-APN step is skipped and
        // the flag is cleared.
        if (newRow == null) {
            Log.err(TAG, ":uri is NULL");
            currentCountry = false;
            return false;
        } else {
        Log.err(TAG, "insert to DB is success");
        }
        if (currentCountry) {
            // Set Default APN
            String whereClause = getWhereClauseByName(profile);
            String[] projection = { "_id" };
            Cursor cursor =
                    context.getContentResolver().query(
                            Fields.APN.CONTENT_URI, projection,
                            whereClause, null,
                            "name ASC");
            Log.err(TAG, ":Current_Country == true");
            if ((cursor != null) && (cursor.getCount() > 0)) {
                Log.err(TAG, "Cursor count is greater than zero");
                if (cursor.moveToFirst()) {
                    // A cursor without an _id column cannot identify the row, so the add is
                    // reported as failed, although the row has already been inserted.
                    if (cursor.getColumnIndex("_id") == -1) {
                        Log
                                .err(TAG,
                                        ":failed cursor.getColumnIndex(Fields.APN.Names._ID)==-1");
                        if (cursor != null)
                            cursor.close();
                        currentCountry = false;
                        return false;
                    }
                    // Only a profile of type "default" becomes the preferred APN
                    if (profile.getAttribute("type").equals(
                            "default")) {
                        Log.err(TAG, "Profile type is default so set it to default");
                        String strPrefId =
                                cursor
                                        .getString(cursor
                                                .getColumnIndex("_id"));
                        ContentValues values2 = new ContentValues();
                        values2.put("apn_id", strPrefId);
                        Log.err(TAG, "added profile as default");
                        resolver.update(PREFERAPN_URI, values2, null, null);
                    }
                    else {
                        Log.err(TAG, "This is not a browser profile , no need to set as default apn");
                    }
                }
            } else {
                Log
                        .err(TAG,
                                ":failed (cursor != null) && (cursor.getCount()>0)");
            }
            if (cursor != null)
                cursor.close();
        }
        currentCountry = false;
        // newRow is known to be non-null here, so this returns true.
        return newRow != null;
    }

    /**
     * Same strip step as in the add path, but it excludes the profile being updated. The exclusion
     * uses its _id when one is given and otherwise its name, so the updated row keeps its own mms
     * type.
     */
    private void invalidateCurrentMMSProfilesForUpdateProfile(String mcc, String mnc,
            String idOfUpdatedProfile,String profilename) {

        String selection;
        String selectionArgs[];
        String[] selectionArgs1 = {mcc, mnc , "%mms%",idOfUpdatedProfile};
        String[] selectionArgs2 = {mcc, mnc , "%mms%",profilename};

        // An empty _id means the profile is identified by name, matching how updateProfile picks
        // its target row.
        if (idOfUpdatedProfile.length() > 0) {
            selection = "mcc=? AND mnc=? AND type like ? AND _id!=?";
            selectionArgs = new String[4];
            System.arraycopy(selectionArgs1,0,selectionArgs,0,4);
        } else {
            selection = "mcc=? AND mnc=? AND type like ? AND name!=?";
            selectionArgs = new String[4];
            System.arraycopy(selectionArgs2,0,selectionArgs,0,4);
        }
        String[] projection = {"_id" , "type"};

        Cursor c = context.getContentResolver().query(
                Fields.APN.CONTENT_URI, projection, selection,
                selectionArgs, null);

        updateTypeInDatabaseUsingTheCursor(c);
    }

    /**
     * Fills empty types of other rows of this network with the default type list, leaving out the
     * profile being updated in the same way as the strip step.
     */
    private void validateEmptyTypeProfilesForUpdateProfile(String mcc, String mnc,
                    String idOfUpdatedProfile,String profilename) {

        String selection;
        String selectionArgs[];
        String[] selectionArgs1 = {mcc, mnc , "",idOfUpdatedProfile};
        String[] selectionArgs2 = {mcc, mnc , "",profilename};
        ContentValues uvalues = new ContentValues();
        uvalues.put("type",
                "default,supl,agps,ota");

        if (idOfUpdatedProfile.length() > 0) {
            selection = "mcc=? AND mnc=? AND type =? AND _id!=?";
            selectionArgs = new String[4];
            System.arraycopy(selectionArgs1,0,selectionArgs,0,4);
        } else {
            selection = "mcc=? AND mnc=? AND type=? AND name!=?";
            selectionArgs = new String[4];
            System.arraycopy(selectionArgs2,0,selectionArgs,0,4);
        }
        context.getContentResolver().update(Fields.APN.CONTENT_URI,
                uvalues, selection, selectionArgs);
    }

    /**
     * Deletes other rows of this network typed exactly "mms", never the profile being updated,
     * which is excluded by _id or by name.
     */
    private void DeleteMmsTypeProfileForUpdateProfile(String mcc, String mnc,
                                    String idOfUpdatedProfile,String profilename) {
        String selection;
        String selectionArgs[];
        String[] selectionArgs1 = {mcc, mnc , "mms",idOfUpdatedProfile};
        String[] selectionArgs2 = {mcc, mnc , "mms",profilename};

        if (idOfUpdatedProfile.length() > 0) {
            selection = "mcc=? AND mnc=? AND type =? AND _id!=?";
            selectionArgs = new String[4];
            System.arraycopy(selectionArgs1,0,selectionArgs,0,4);
        } else {
            selection = "mcc=? AND mnc=? AND type=? AND name!=?";
            selectionArgs = new String[4];
            System.arraycopy(selectionArgs2,0,selectionArgs,0,4);
        }
        context.getContentResolver().delete(Fields.APN.CONTENT_URI,
                            selection, selectionArgs);
    }

    /**
     * Writes a profile over an existing row, or inserts it when the network_match_required
     * resource is true and no row has this name for the effective MCC/MNC. On success, a
     * default-type profile of the current network becomes the preferred APN. The method returns
     * true only when a row was written and, where needed, found again.
     */
    @Override
    public boolean updateProfile(Profile profile) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values2 = new ContentValues();
        Uri uri = Fields.APN.CONTENT_URI;
        String whereClause = null;
        String _id =
                profile.getAttribute("_id");
        // Count of rows written: the update's return value, or 1 for a successful insert.
        int res = 0;
        ContentValues values = null;

        // Same rule as in addProfile: a missing mcc or mnc makes both come from the network.
        boolean replaceWithParamsMccMNC = (((profile.getAttribute("mcc").length()!=0) &&
                (profile.getAttribute("mnc").length()!=0)) ?false:true);

        String mcctouse = (replaceWithParamsMccMNC ? MessageParser.getMCC(context):profile.getAttribute("mcc"));
        String mnctouse = (replaceWithParamsMccMNC ? MessageParser.getMNC(context):profile.getAttribute("mnc"));
        Log.err(TAG, "MCC :"+mcctouse);
        Log.err(TAG, "MNC :"+mnctouse);

        // The mms cleanup runs before the target row is chosen and excludes that row by _id or
        // name.
        if (profile.getAttribute("type").
            equals("mms")) {
            Log.err(TAG, "MMS profile is updated, make other mms profiles type as invalid");
            String profilename = profile.getAttribute("name");
            validateEmptyTypeProfilesForUpdateProfile(mcctouse, mnctouse, _id, profilename);
            DeleteMmsTypeProfileForUpdateProfile(mcctouse, mnctouse, _id, profilename);
            invalidateCurrentMMSProfilesForUpdateProfile(mcctouse, mnctouse, _id,profilename);
        }

        Log.err(TAG, ":entered to updateProfile");
        if ( _id.length() > 0) {
            try {

                // With an _id, the URI alone names the row and whereClause stays null. A
                // non-numeric _id makes parseLong throw, which ends the call with false.
                uri  = ContentUris.withAppendedId(Fields.APN.CONTENT_URI,
                        Long.parseLong(_id));
            } catch (Exception ue) {
                // An _id that names no row cannot pick the row to update.
                Log.err(TAG, ue.getMessage());
                return false;
            }
        } else {
            // Without its own mcc/mnc, the profile is matched by name alone. Otherwise rows of
            // other networks with the same name are left untouched.
            if (replaceWithParamsMccMNC){
                whereClause =
                        getWhereClauseByName(profile);
            }else
            {
                whereClause =
                    getWhereClauseByNameandMccMnc(profile,profile.getAttribute("mcc"),profile.getAttribute("mnc"));
            }
        }

      // Check whether the networkMatchRequired boolean resource is set.
      Boolean networkMatchRequired = context.getResources().getBoolean(R.bool.network_match_required);
        Log.err(TAG, "networkMatchRequired:" + networkMatchRequired +", mccmncEmpty:" + replaceWithParamsMccMNC);
        // This query only decides between insert and update. It always uses the effective MCC/MNC,
        // even when the update itself matches by name or _id.
        String selection = "mcc=? AND mnc=? AND name =?";
        String[] selectionArgs = { mcctouse,mnctouse,profile.getAttribute("name")};
        Cursor c = null;
        // Verifing whether the profile need to inserted or updated.
        String[] projection = { "_id" };

        c = context.getContentResolver().query(
                Fields.APN.CONTENT_URI, projection, selection,
                selectionArgs, null);

        // Insert happens only when the resource is true and no row matches. When the resource is
        // false, an existing or missing row is always updated, and a missing row gives res 0, so
        // the call returns false.
        if (networkMatchRequired && (c == null || c.getCount() <= 0)) {
            Log.err(TAG, "Performing insert");
            values = dataToContentValues(profile);
            Uri newRow =
                context.getContentResolver().insert(Fields.APN.CONTENT_URI,
                        values);
            // Either branch calls a builder, so currentCountry is current for the check after this
            // block.
            if (newRow == null) {
                res = 0;
            } else {
            res = 1;
            // The new row, not the given _id, becomes the preferred APN below: it is found by name.
            _id = "";
            }
    } else {
        Log.err(TAG, "Performing update");
        // The update values leave out mcc, mnc and numeric when the profile lacks them, so the
        // stored row keeps its existing network.
        values = updateDataToContentValues(profile);
            res = context.getContentResolver().update(uri, values, whereClause, null);
    }
        if (c != null) {
            c.close();
    }
        // Only a written row of type exactly "default" on the current network is made the
        // preferred APN.
        if ((res > 0) && currentCountry && profile.getAttribute("type").equals("default")) {
            Log.err(TAG, "updated profile as default");
            // A given _id already names the row, so no lookup is needed.
            if (_id.length()>0) {
                values2.put("apn_id", _id);
                resolver.update(PREFERAPN_URI, values2, null, null);
            } else {
                String[] columns = { "_id" };
                // The row is looked up by name and effective MCC/MNC. After an insert this finds
                // the new row, because the _id was cleared.
                Cursor cursor = context.getContentResolver().
                query(Fields.APN.CONTENT_URI, columns, getWhereClauseByNameandMccMnc(profile,mcctouse,mnctouse), null,
                        "name ASC");
                // If the written row cannot be found again, the call reports false and the
                // preferred APN is left as it was.
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    if (cursor.moveToFirst()) {
                        if (cursor.getColumnIndex("_id") == -1) {
                            if (cursor != null) {
                                cursor.close();
                            }
                            currentCountry = false;
                            return false;
                        }
                        String strPrefId = cursor.getString(cursor
                                    .getColumnIndex("_id"));
                        values2.put("apn_id", strPrefId);
                        resolver.update(PREFERAPN_URI, values2, null, null);
                        if (cursor != null) {
                            cursor.close();
                        }
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        currentCountry = false;
                        return false;
                    }
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    currentCountry = false;
                    return false;
                }
            }
        }
        currentCountry = false;
        return res > 0;
    }


    /**
     * Builds name='...' with each single quote doubled so the value stays one SQL literal. For
     * example, O'Net becomes name='O''Net'.
     */
    private String getWhereClauseByName(Profile p) {
        StringBuffer sb = new StringBuffer();

        sb.append("name");
        sb.append("='");
        sb.append(String.valueOf(p.getAttribute("name")).replace("'", "''"));
        sb.append("'");

        return sb.toString();
    }

    /**
     * Extends the name clause with the given mcc and mnc, quoted the same way. Name a, mcc 123 and
     * mnc 45 give name='a' AND mcc='123' AND mnc='45'.
     */
    private String getWhereClauseByNameandMccMnc(Profile p, String mcc, String mnc) {
        StringBuffer sb = new StringBuffer(getWhereClauseByName(p));

        sb.append(" AND ");
        sb.append("mcc");
        sb.append("='");
        sb.append(String.valueOf(mcc).replace("'", "''"));
        sb.append("' AND ");
        sb.append("mnc");
        sb.append("='");
        sb.append(String.valueOf(mnc).replace("'", "''"));
        sb.append("'");

        return(sb.toString());
    }


    /**
     * Overwrites every row whose name equals the profile's replacement name with the full value
     * set, including the new name. It returns true if at least one row changed.
     */
    @Override
    public boolean replaceProfile(Profile profile) throws Exception {
        Uri uri = Fields.APN.CONTENT_URI;
        StringBuffer sb = new StringBuffer();

        sb.append("name");
        sb.append("='");
        sb.append(String.valueOf(profile.getProfileForReplacement()).replace("'", "''"));
        sb.append("'");
        String whereClause = sb.toString();
        ContentValues values = dataToContentValues(profile);
        int res =
            context.getContentResolver().update(uri, values, whereClause, null);
        return res > 0;
    }

    /**
     * Tells the provider which network is current by inserting only the numeric value into the
     * "current" path. Any exception is logged and not rethrown.
     */
    @Override
    public void setCurrentProfile(Profile profile) {
        try {
            ContentValues values =
                dataToContentValues(profile);
            ContentValues numeric = new ContentValues(1);
            // numeric is the effective MCC followed by the MNC, as built by dataToContentValues.
            numeric.put("numeric", (String)values.get("numeric"));
            Uri uri = Uri.withAppendedPath(Fields.APN.CONTENT_URI, "current");
            context.getContentResolver().insert(uri, numeric);
        } catch (Exception e) {
            Log.err(TAG, "Can't set current profile", e);
        }
    }


    /**
     * Produces the type label from resources, a colon, then each stored name followed by "|". With
     * rows a and b this gives label:a|b|, and with no rows just label:.
     */
    @Override
    public String contentToString() throws Exception {
        List<String> names = getAllProfileNames();
        StringBuffer sb = new StringBuffer();
        sb.append(context.getText(R.string.application_type_apn));
        sb.append(":");
        for (int i = 0; i < names.size(); i++) {
            sb.append(names.get(i));
            sb.append("|");
        }
        return sb.toString();
    }


    /**
     * True when at least one row has exactly this name. A null cursor is logged and counts as not
     * existing.
     */
    @Override
    public boolean profileExists(String name) {
        String [] projection = { "name" };

        String whereClause =
            "name='" + String.valueOf(name).replace("'", "''") + "'";
        Cursor cursor =
            context.getContentResolver().query(Fields.APN.CONTENT_URI,
                projection, whereClause, null, "name ASC");
        boolean result = false;
        if ( cursor == null ) {
            Log.err(TAG, "Error occured during" +
                " checking existence profiles. Cursor is null.");
        } else {
            cursor.moveToFirst();
            // The count alone decides the result; the cursor position is not used.
            result = (cursor.getCount() > 0);
            cursor.close();
        }
        return result;
    }


    /**
     * Counts all carriers rows regardless of network. It returns 0 when the query gives a null
     * cursor.
     */
    @Override
    public int getProfilesCount() {
        String [] projection = { "_id" };
        Cursor cursor =
            context.getContentResolver().query(Fields.APN.CONTENT_URI,
                projection, null, null, "name ASC");
        int count = 0;
        if ( cursor == null ) {
            Log.err(TAG, "Error occured during" +
                " checking profiles count. Cursor is null.");
        } else {
            cursor.moveToFirst();
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }


    @Override
    public String getUniqueName(List<String> autoGenProfNames, String suffix) {
        int id = 1;
        String prefix = context.getText(R.string.application_type_apn).toString();
        String name;

        // The underscore is added only for a non-empty suffix, so no double underscore appears.
        if (suffix.length() > 0) {
            suffix = "_" + suffix;
        }
        do {
            name = prefix + suffix + "_" + id;
            ++id;
        } while (profileExists(name) ||
                 profAutoGenExists(name, autoGenProfNames));

        return name;
    }


    /**
     * Returns every stored name in ascending order, with null names turned into strings by
     * Util.nullToStr. A null cursor yields an empty list, never null.
     */
    @Override
    public List<String> getAllProfileNames() {
        String projection[] = { "name" };
        Cursor cursor =
            context.getContentResolver().query(Fields.APN.CONTENT_URI,
                projection, null, null, "name ASC");
        List<String> result = null;
        if (cursor == null) {
            Log.err(TAG, "Error occured during" +
                " getting profiles names. Cursor is null.");
            result = new ArrayList<String>();
        } else {
            cursor.moveToFirst();
            result = new ArrayList<String>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                result.add(Util.nullToStr(cursor.getString(0)));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }


    /**
     * Profiles are keyed by name, which matches the name-based where clauses used throughout this
     * class.
     */
    @Override
    public String getUniqueAttribute() {
        return "name";
    }


    @Override
    public String getProfileNameAttribute() {
        return "name";
    }


    /**
     * Linear scan using equals, so the match is exact and case-sensitive.
     */
    private final boolean profAutoGenExists(String p,
            List<String> autoGenProfNames) {
        boolean exists = false;

        for (int i = 0; i < autoGenProfNames.size(); i++) {
            if (p.equals(autoGenProfNames.get(i))) {
                exists = true; break;
            }
        }
        return exists;
    }


    /**
     * Builds the full column set for an insert or a replacement. getAttribute must not return null
     * for proxy, mmsproxy, mmsc, mcc or mnc, since trim and length are called on them. As a side
     * effect it sets currentCountry to whether the profile is of the current network.
     */
    private final ContentValues dataToContentValues(Profile newProfile) {
        ContentValues values = new ContentValues();
        String attrName = null;
        String attrValue = null;

        attrName = "name";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "apn";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "proxy";
        attrValue = newProfile.getAttribute(attrName);
        attrValue = NetworkUtils.trimV4AddrZeros(attrValue.trim());
        values.put(attrName, attrValue);
        attrName = "port";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "mmsproxy";
        attrValue = newProfile.getAttribute(attrName);
        attrValue = NetworkUtils.trimV4AddrZeros(attrValue.trim());
        values.put(attrName, attrValue);
        attrName = "mmsport";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "user";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "server";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "password";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "mmsc";
        attrValue = newProfile.getAttribute(attrName);
        attrValue = NetworkUtils.trimV4AddrZeros(attrValue.trim());
        values.put(attrName, attrValue);
        attrName = "type";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "authtype";
        attrValue = newProfile.getAttribute(attrName);
        // Word forms are mapped to the numeric codes the provider stores; see getNAPAuthtypeVal.
        attrValue = getNAPAuthtypeVal(attrValue);
        values.put(attrName, attrValue);
        // get the mcc and mnc attributes and check their values with MNC and MCC values of country code
        //if they are equal set "currentCountry" to true.
        //this variable is checked in add or update profile to set it as default profile.
        boolean replaceParamsWithMccMNC = (((newProfile.getAttribute("mcc").length()!=0) &&
                (newProfile.getAttribute("mnc").length()!=0)) ?false:true);
        // The network's MCC/MNC, compared against the effective values to set currentCountry.
        String mccOfCountry = MessageParser.getMCC(context);
        String mncOfCountry = MessageParser.getMNC(context);
        String mcctouse = "";
        String mnctouse = "";
        mcctouse = (replaceParamsWithMccMNC ? MessageParser.getMCC(context):newProfile.getAttribute("mcc"));
        mnctouse = (replaceParamsWithMccMNC ? MessageParser.getMNC(context):newProfile.getAttribute("mnc"));
        // Both codes must match. A matching MCC with a different MNC counts as another network.
        if (( mncOfCountry.equals(mnctouse)) && ( mccOfCountry.equals(mcctouse)))
         {
            Log.err(TAG, "MNC & MCC values are same as country code");
            currentCountry = true;
         }
        else {
            Log.err(TAG, "MNC & MCC values are not same as country code");
            currentCountry = false;
        }
         attrName = "mcc";
         values.put(attrName, mcctouse);

         attrName = "mnc";
         values.put(attrName, mnctouse);

        attrName = "numeric";
        // mcc + mnc
        attrValue = mcctouse + mnctouse;
        values.put(attrName, attrValue);
        attrName = "protocol";
        attrValue = newProfile.getAttribute(attrName);
        // Protocol is stored only in its normalized form: IP, IPV6 or IPV4V6.
        attrValue = parseProtocol(attrValue);
        values.put("protocol", attrValue);
    return values;
    }

    /**
     * Same as dataToContentValues, except that mcc, mnc and numeric are included only when the
     * profile gives both. An update therefore never moves a row to the network read from
     * MessageParser. It also sets currentCountry.
     */
    private final ContentValues updateDataToContentValues(Profile newProfile) {
        ContentValues values = new ContentValues();
        String attrName = null;
        String attrValue = null;

        attrName = "name";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "apn";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "proxy";
        attrValue = newProfile.getAttribute(attrName);
        attrValue = NetworkUtils.trimV4AddrZeros(attrValue.trim());
        values.put(attrName, attrValue);
        attrName = "port";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "mmsproxy";
        attrValue = newProfile.getAttribute(attrName);
        attrValue = NetworkUtils.trimV4AddrZeros(attrValue.trim());
        values.put(attrName, attrValue);
        attrName = "mmsport";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "user";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "server";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "password";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "mmsc";
        attrValue = newProfile.getAttribute(attrName);
        attrValue = NetworkUtils.trimV4AddrZeros(attrValue.trim());
        values.put(attrName, attrValue);
        attrName = "type";
        attrValue = newProfile.getAttribute(attrName);
        values.put(attrName, attrValue);
        attrName = "authtype";
        attrValue = newProfile.getAttribute(attrName);
        attrValue = getNAPAuthtypeVal(attrValue);
        values.put(attrName, attrValue);
        boolean replaceParamsWithMccMNC = (((newProfile.getAttribute("mcc").length()!=0) &&
                (newProfile.getAttribute("mnc").length()!=0)) ?false:true);
        String mcctouse = "";
        String mnctouse = "";
        // When either code is missing, none of the three network columns are put, so the update
        // leaves them unchanged.
        if (!replaceParamsWithMccMNC) {
        mcctouse = newProfile.getAttribute("mcc");
        mnctouse = newProfile.getAttribute("mnc");
        attrName = "mcc";
            values.put(attrName, mcctouse);
        attrName = "mnc";
            values.put(attrName, mnctouse);
        attrName = "numeric";
            // mcc + mnc
        attrValue = mcctouse + mnctouse;
        values.put(attrName, attrValue);
        }

        String mccOfCountry = MessageParser.getMCC(context);
        String mncOfCountry = MessageParser.getMNC(context);
        // The flag still compares against effective values, so a profile without codes always
        // counts as the current network.
        mcctouse = (replaceParamsWithMccMNC ? MessageParser.getMCC(context):newProfile.getAttribute("mcc"));
        mnctouse = (replaceParamsWithMccMNC ? MessageParser.getMNC(context):newProfile.getAttribute("mnc"));
        if (( mncOfCountry.equals(mnctouse)) && ( mccOfCountry.equals(mcctouse)))
        {
            Log.err(TAG, "MNC & MCC values are same as country code");
            currentCountry = true;
        }
        else {
            Log.err(TAG, "MNC & MCC values are not same as country code");
            currentCountry = false;
        }
        attrName = "protocol";
        attrValue = newProfile.getAttribute(attrName);

        attrValue = parseProtocol(attrValue);

        values.put("protocol", attrValue);
        return values;
    }

    /**
     * Reads the first row with this name and hashes its settings in the same format as the Profile
     * overload, so a stored row can be compared with an incoming profile. It returns null when
     * there is no cursor, no row, or an exception.
     */
    @Override
    public String getProfileHash(String name) {
        String[] projection = {
            "apn",
            "proxy",
            "port",
            "mmsproxy",
            "mmsport",
            "user",
            "server",
            "password",
            "mmsc",
            "type",
            "mcc",
            "mnc",
            "protocol",
            "authtype"};

        String hash = null;
        Profile p = null;
        Cursor cursor = null;

        try {
            // The projection order fixes the column indexes 0 to 13 read below.
            String whereClause = "name='" + String.valueOf(name).replace("'", "''") + "'";
            cursor = context.getContentResolver().query(Fields.APN.CONTENT_URI,
                    projection, whereClause, null, "name ASC");

            if (cursor == null) {
                return hash;
            }

            if (!cursor.moveToFirst()) {
                return hash;
            }

            p = new Profile();

            p.setAttribute("apn",
                    Util.nullToStr(cursor.getString(0)));
            p.setAttribute("proxy",
                    Util.nullToStr(cursor.getString(1)));
            p.setAttribute("port",
                    Util.nullToStr(cursor.getString(2)));
            p.setAttribute("mmsproxy",
                    Util.nullToStr(cursor.getString(3)));
            p.setAttribute("mmsport",
                    Util.nullToStr(cursor.getString(4)));
            p.setAttribute("user",
                    Util.nullToStr(cursor.getString(5)));
            p.setAttribute("server",
                    Util.nullToStr(cursor.getString(6)));
            p.setAttribute("password",
                    Util.nullToStr(cursor.getString(7)));
            p.setAttribute("mmsc",
                    Util.nullToStr(cursor.getString(8)));
            p.setAttribute("type",
                    Util.nullToStr(cursor.getString(9)));
            p.setAttribute("mcc",
                    Util.nullToStr(cursor.getString(10)));
            p.setAttribute("mnc",
                    Util.nullToStr(cursor.getString(11)));
                p.setAttribute("protocol",
                        Util.nullToStr(cursor.getString(12)));
            // authtype is read as an int and turned into text such as "1", matching the codes from
            // getNAPAuthtypeVal.
            p.setAttribute("authtype",
                        "" + cursor.getInt(13));

            hash = getProfileHash(p);

        } catch (Exception ex) {
            Log.err(TAG, "Error occured during" +
                " building hash for APN record", ex);
        } finally {
            // The finally block closes the cursor on every path, including the early returns of
            // null.
            if (cursor != null) {cursor.close();}
            cursor = null;
        }

        return hash;
    }

    // The name, _id and mmsc2 are not part of the hash
    @Override
    public String getProfileHash(Profile p) {
        StringBuffer sb = new StringBuffer();

        sb.append(p.getAttribute("apn"))
          .append("$");
        sb.append(p.getAttribute("proxy"))
          .append("$");
        sb.append(p.getAttribute("port"))
          .append("$");
        sb.append(p.getAttribute("mmsproxy"))
          .append("$");
        sb.append(p.getAttribute("mmsport"))
          .append("$");
        sb.append(p.getAttribute("user"))
          .append("$");
        sb.append(p.getAttribute("server"))
          .append("$");
        sb.append(p.getAttribute("password"))
          .append("$");
        sb.append(p.getAttribute("mmsc"))
          .append("$");
        sb.append(p.getAttribute("type"))
          .append("$");
        String mcc = p.getAttribute("mcc");
        String mnc = p.getAttribute("mnc");
        // Both are replaced together, as in the builders, so the hash never mixes profile and
        // network values.
        if ((mcc.length() == 0) || (mnc.length() == 0)) {
            mcc = MessageParser.getMCC(context);
            mnc = MessageParser.getMNC(context);
        }
       sb.append(mcc)
          .append("$");
        sb.append(mnc)
          .append("$");
        sb.append(p.getAttribute("protocol"))
        .append("$");
        sb.append(p.getAttribute("authtype"))
        .append("$");

        return sb.toString();
    }


    /**
     * Deletes every row with this exact name, across all networks, and returns true if any was
     * removed.
     */
    @Override
    public boolean deleteProfile(String profileName) throws Exception {
        String whereClause = "name='" + String.valueOf(profileName).replace("'", "''") + "'";
        int result = context.getContentResolver().
                         delete(Fields.APN.CONTENT_URI, whereClause, null);
        return result > 0;
    }


    /**
     * Updates when a row with the profile's name exists and adds otherwise. A null profile returns
     * false without touching the provider.
     */
    public boolean addUpdateProfile(Profile profile) throws Exception {
        boolean result = false;

        if (profile == null) return false;

        String profileName =
            profile.getAttribute(
                getProfileNameAttribute() );

        result = profileExists(profileName) ?
                 // update if profile is already added
                 updateProfile(profile) :
                 // add otherwise
                 addProfile(profile);

        return result;
    }


    /**
     * Rewrites authtype and protocol of each profile into their stored forms, then looks for later
     * duplicates to merge. It returns true if any profile is left.
     */
    @Override
    public boolean preprocess(Application app) {
        String tmp = "";

        // Check for duplicates: same non-empty name, apn and user.
        // A differing password stops the search for the current profile;
        // otherwise a default/mms pair of different types is merged
        // into the first profile and the second one is removed.
        for(int j=0; j<app.getProfilesCount(); j++) {
            // Normalizing again in a later pass leaves values unchanged, since "0", "1", "2", IP,
            // IPV6 and IPV4V6 map to themselves.
            tmp = app.getProfile(j).getAttribute("authtype");
            app.getProfile(j).setAttribute("authtype",
                    getNAPAuthtypeVal(tmp));
        tmp = app.getProfile(j).getAttribute("protocol");
        app.getProfile(j).setAttribute("protocol",
                        parseProtocol(tmp));
            Profile p1 = app.getProfile(j);
            // Scans from the last profile down to j+1, so the last matching duplicate is the one
            // considered first.
            for(int k=app.getProfilesCount()-1; k>j; k--) {
                tmp = app.getProfile(k).getAttribute("authtype");
                app.getProfile(k).setAttribute("authtype",
                        getNAPAuthtypeVal(tmp));
                tmp = app.getProfile(k).getAttribute("protocol");
                app.getProfile(k).setAttribute("protocol",
                        parseProtocol(tmp));
                Profile p2 = app.getProfile(k);
                String profName1 = p1.getAttribute("name");
                String profName2 = p2.getAttribute("name");
                String apn1 = p1.getAttribute("apn");
                String apn2 = p2.getAttribute("apn");
                String usr1 = p1.getAttribute("user");
                String usr2 = p2.getAttribute("user");
                String pwd1 = p1.getAttribute("password");
                String pwd2 = p2.getAttribute("password");
                String type1 = p1.getAttribute("type");
                String type2 = p2.getAttribute("type");
                // An empty name never matches, so unnamed profiles are never merged.
                if ((profName1.length() != 0)   &&
                    profName1.equals(profName2) &&
                    apn1.equals(apn2)           &&
                    usr1.equals(usr2)) {
                    if (!pwd1.equals(pwd2)) {
                        break;
                    }
                    // Merging happens only for one default and one mms profile. Two profiles of
                    // the same type, or other types, stay separate.
                    if (!type2.equals(type1) &&
                        ((type1.equals("default")) ||
                        (type1.equals("mms"))) &&
                        ((type2.equals("default")) ||
                        (type2.equals("mms")))) {
                        //resetting the type of first profile to empty.
                        app.getProfile(j).setAttribute("type", "");
                        //below two attributes may be null if this is a mms profile, else may not be null
                        if (p1.getAttribute("proxy").length() == 0) {
                            tmp = p2.getAttribute("proxy");
                            app.getProfile(j).setAttribute("proxy", tmp);
                        }
                        if (p1.getAttribute("port").length() == 0) {
                            tmp = p2.getAttribute("port");
                            app.getProfile(j).setAttribute("port", tmp);
                        }
                        //below four attributes may ne null if this is not a mms profile.
                        //they may not be null if this is a mms profile.
                        if (p1.getAttribute("server").length() == 0) {
                            tmp = p2.getAttribute("server");
                            app.getProfile(j).setAttribute("server", tmp);
                        }
                        if (p1.getAttribute("mmsc").length() == 0) {
                            tmp = p2.getAttribute("mmsc");
                            app.getProfile(j).setAttribute("mmsc", tmp);
                        }
                        if (p1.getAttribute("mcc").length() == 0) {
                            tmp = p2.getAttribute("mcc");
                            app.getProfile(j).setAttribute("mcc", tmp);
                        }
                        if (p1.getAttribute("mnc").length() == 0) {
                            tmp = p2.getAttribute("mnc");
                            app.getProfile(j).setAttribute("mnc", tmp);
                        }
                        //below two are attribute which are specific to MMS.
                        if (p1.getAttribute("mmsproxy").length() == 0) {
                            tmp = p2.getAttribute("mmsproxy");
                            app.getProfile(j).setAttribute("mmsproxy", tmp);
                        }
                        if (p1.getAttribute("mmsport").length() == 0) {
                            tmp = p2.getAttribute("mmsport");
                            app.getProfile(j).setAttribute("mmsport", tmp);
                        }
                        //authtype defaults to none ("0"), so take the value of the other profile
                        if (p1.getAttribute("authtype").equals("0")) {
                            tmp = p2.getAttribute("authtype");
                            app.getProfile(j).setAttribute("authtype", tmp);
                        }
                        // Different protocols are widened to dual stack; for example, IP and IPV6
                        // become IPV4V6.
                        if (!p1.getAttribute("protocol").equals(p2.getAttribute("protocol")))
                            app.getProfile(j).setAttribute("protocol", "IPV4V6");
                        // Once k is removed the loop ends, so each profile j absorbs at most one
                        // duplicate.
                        app.removeProfile(k);
                        break;
                    }
                }
            }
        }

        return (app.getProfilesCount() > 0);
    }

    /**
     * Keeps "0", "1" and "2", and maps PAP to "1" and CHAP to "2" in any letter case. Anything
     * else, including null or an empty string, becomes "0".
     */
    private String getNAPAuthtypeVal(String in) {
        String result = in;

        if (!"1".equals(in) && !"2".equals(in) && !"0".equals(in)) {
            if ("PAP".equalsIgnoreCase(in)) {
                result = "1";
            } else if ("CHAP".equalsIgnoreCase(in)) {
                result = "2";
            } else {
                result = "0";
            }
        }

        return result;
    }

    private String parseProtocol(String protocolStr) {
            //This function will parse the ip value and maps to the required ip version values.
            // Input protocol can be of IP, IPV4, IPV6, IPV4V6, IPV4IPV6, IPV6IPV4, IPV4V6, IPV6IPV4

            Log.err(TAG, "Inside parseProtocol");

            //If the protocol is not sent , default IP will be mapped to IP, dont be confused by
            //this.
            String outProtoString = "IP";

            // A null or empty input keeps the IP default, and any unrecognized value also falls
            // through to IP.
            if ((protocolStr != null) && (protocolStr.length() > 0)) {
                   if (protocolStr.equalsIgnoreCase("IPV4") ||
                           protocolStr.equalsIgnoreCase("IP")) {
                      outProtoString = "IP";
                   }
                   else if (protocolStr.equalsIgnoreCase("IPV6")) {
                      outProtoString = "IPV6";
                   }
                   else if (protocolStr.equalsIgnoreCase("IPV4V6") ||
                           protocolStr.equalsIgnoreCase("IPV6V4") ||
                           protocolStr.equalsIgnoreCase("IPV4IPV6") ||
                           protocolStr.equalsIgnoreCase("IPV6IPV4") ||
                           protocolStr.equalsIgnoreCase("IPV4/IPV6") ||
                           protocolStr.equalsIgnoreCase("IPV6/IPV4") ||
                           protocolStr.equalsIgnoreCase("IPV4,IPV6") ||
                           protocolStr.equalsIgnoreCase("IPV6,IPV4")) {
                           // Every dual-stack spelling, with or without a separator and in either
                           // order, is stored as IPV4V6.
                           outProtoString = "IPV4V6";
                   }
            }

           return outProtoString;
    }

}
