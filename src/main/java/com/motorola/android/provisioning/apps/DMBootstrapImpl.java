/*
 * Writes DM bootstrap profiles into the DM content provider and answers the remaining worker
 * queries with fixed values. preprocess stamps every profile of an Application with a constant
 * node name under DMUNIQUENAME, the attribute that getUniqueAttribute and getProfileNameAttribute
 * also name. addProfile first checks the DM tree status, then inserts all of a profile's
 * attributes in one call. When the tree is not available, it stores a locked flag in the default
 * shared preferences instead. The only state is the context, used for the resolver, resources and
 * preferences.
 */
package com.motorola.android.provisioning.apps;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.motorola.android.provisioning.R;
import com.motorola.android.provisioning.process.Log;
import com.motorola.android.provisioning.process.MessageParser;
import com.motorola.android.provisioning.process.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * DM Bootstrap class implementation
 */
public class DMBootstrapImpl implements GenericImpl
{
    /**
     * String debug tag
     */
    private static final String TAG = "PROV_DM_IMPL";
    
    /**
     * The reference to the given application's context.
     */
    private Context context = null;

    /**
     * Constructor.
     * @param context Caller's context.
     */
    public DMBootstrapImpl(Context context)
    {
        // The context must be non-null; every provider, resource and preference call goes through
        // it.
        this.context = context;
    }
    
    /* (non-Javadoc)
     * @see com.motorola.android.provisioning.apps.GenericImpl#addProfile(com.motorola.android.provisioning.apps.Profile)
     */
    @Override
    public boolean addProfile(Profile prof) throws Exception
    {
        // Stays false on the unavailable branch and when the insert returns null.
        boolean res = false;

        // Nothing is inserted unless the DM tree reports available or silent processing is on.
        if(!isDMTAvailable())
        {
        	if(Log.isLoggable(android.util.Log.DEBUG))Log.dbg(TAG, "!!====#####====!!Fail to add DM profile: DMT is not available");
        	addErrorToSharedPrefs();
        }
        else
        {
	    	// Each attribute key is used unchanged as a column name.
	    	ContentValues cv = dataToContentValues(prof);
	            
	    	ContentResolver cr = context.getContentResolver();
	    	
	    	Uri res_uri = cr.insert(Fields.DM.CONTENT_URI, cv);
	    	// The returned row Uri reaches Util before it is checked, so this call also runs with
	    	// null when the insert fails.
	    	Util.saveServerIdToSharedPref(res_uri, context);
	
	    	if(res_uri != null)
	    	{
	    		res = true;
	    	}
        }
    	return res;
    }

    /* (non-Javadoc)
     * @see com.motorola.android.provisioning.apps.GenericImpl#updateProfile(com.motorola.android.provisioning.apps.Profile)
     */
    @Override
    public boolean updateProfile(Profile prof) throws Exception
    {
        // should not be used
        Log.err(TAG, "Error! The method 'update' should not be called.");
        // Update, replace and delete are refused for bootstrap profiles; each logs an error and
        // reports failure without touching the provider.
        return false;
    }

    /* (non-Javadoc)
     * @see com.motorola.android.provisioning.apps.GenericImpl#replaceProfile(com.motorola.android.provisioning.apps.Profile)
     */
    @Override
    public boolean replaceProfile(Profile prof) throws Exception
    {
        // should not be used
        Log.err(TAG, "Error! The method 'replace' should not be called.");
        return false;
    }

    /* (non-Javadoc)
     * @see com.motorola.android.provisioning.apps.GenericImpl#deleteProfile(java.lang.String)
     */
    @Override
    public boolean deleteProfile(String UniqueName) throws Exception
    {
        // should not be used
        Log.err(TAG, "Error! The method 'deleteProfile' should not be called.");
        return false;
    }

    /* (non-Javadoc)
     * @see com.motorola.android.provisioning.apps.GenericImpl#setCurrentProfile(com.motorola.android.provisioning.apps.Profile)
     */
    @Override
    public void setCurrentProfile(Profile prof)
    {
        // does nothing...
    }

    /* (non-Javadoc)
     * @see com.motorola.android.provisioning.apps.GenericImpl#profileExists(java.lang.String)
     */
    @Override
    public boolean profileExists(String UniqueName)
    {
        // should not be used
        return false;
    }

    /* (non-Javadoc)
     * @see com.motorola.android.provisioning.apps.GenericImpl#contentToString()
     */
    @Override
    public String contentToString() throws Exception
    {
    	// Fake string...
        return "<CONST_STRING>";
    }

    /* (non-Javadoc)
     * @see com.motorola.android.provisioning.apps.GenericImpl#getProfilesCount()
     */
    @Override
    public int getProfilesCount()
    {
        // should not be used
        return 0;
    }

    /* (non-Javadoc)
     * @see com.motorola.android.provisioning.apps.GenericImpl#getAllProfileNames()
     */
    @Override
    public List<String> getAllProfileNames()
    {
        // should not be used
        return new ArrayList<String>();
    }

    /* (non-Javadoc)
     * @see com.motorola.android.provisioning.apps.GenericImpl#getUniqueName(java.util.List, java.lang.String)
     */
    @Override
    public String getUniqueName(List<String> names, String suffix)
    {
        // Always the same constant; names and suffix are ignored.
        return context.getString(R.string.application_type_dm_bootstrap_const_name);
    }

    /* (non-Javadoc)
     * @see com.motorola.android.provisioning.apps.GenericImpl#getUniqueAttribute()
     */
    @Override
    public String getUniqueAttribute()
    {
        // This is the same key that preprocess sets, so every preprocessed profile carries its
        // unique name under it.
        return "DMUNIQUENAME";
    }

    /* (non-Javadoc)
     * @see com.motorola.android.provisioning.apps.GenericImpl#getProfileNameAttribute()
     */
    @Override
    public String getProfileNameAttribute()
    {
        return "DMUNIQUENAME";
    }

    /* (non-Javadoc)
     * @see com.motorola.android.provisioning.apps.GenericImpl#getProfileHash(java.lang.String)
     */
    @Override
    public String getProfileHash(String profileName)
    {
    	// Fake string...
    	return "<CONST_STRING>";
    }

    /* (non-Javadoc)
     * @see com.motorola.android.provisioning.apps.GenericImpl#getProfileHash(com.motorola.android.provisioning.apps.Profile)
     */
    @Override
    public String getProfileHash(Profile profile)
    {
    	// Fake string...
    	return "<CONST_STRING>";
    }

    /* (non-Javadoc)
     * @see com.motorola.android.provisioning.apps.GenericImpl#preprocess(com.motorola.android.provisioning.apps.Application)
     */
    @Override
    public boolean preprocess(Application app)
    {
        for(int i=0; i<app.getProfilesCount(); ++i)
        {
        	// Every bootstrap profile gets the constant
        	// DMUNIQUENAME attribute.
        	String nodeRoot = context.getString(R.string.application_type_dm_bootstrap_const_name);
        	
        	Profile prof = app.getProfile(i);
        	// Overwrites any existing DMUNIQUENAME, so all profiles of the application end up with
        	// the same name.
        	prof.setAttribute("DMUNIQUENAME", nodeRoot);
        }

        // An application with no profiles is left untouched and reported as false.
        return (app.getProfilesCount() > 0);
    }

    /**
     * Converts given actual data to ContentValues.
     * @param prof Given actual data.
     * @return Data as ContentValues.
     */
    private ContentValues dataToContentValues(Profile prof)
    {
        // Copies attributes one by one, in the iteration order of getKeys; the Profile itself is
        // not changed.
        Iterator<String> keys = prof.getKeys().iterator();
        ContentValues cv = new ContentValues();
       
        String key = null;
        String value = null;
       
        while(keys.hasNext())
        {
            key = keys.next();
            value = prof.getAttribute(key);
            cv.put(key, value);
        }
       
        return cv;
    }
    
    /**
     * Checks whether the DM plug-in is available.
     * @return TRUE if it's available; otherwise FALSE. 
     */
    private boolean isDMTAvailable()
    {
    	if(Log.isLoggable(android.util.Log.DEBUG))Log.dbg(TAG, "!!====#####====!! Check DMT is available");
    	
    	boolean res = false;
    	
    	// When the silent-processing flag is set, the provider is not queried and the tree is
    	// taken as available.
    	if(MessageParser.IS_SILENT_PROC)
    	{
    		if(Log.isLoggable(android.util.Log.DEBUG))Log.dbg(TAG, "!!====#####====!! Proc for silent message");
    		res = true;
    	}
    	else
    	{
	    	ContentResolver cr = context.getContentResolver();
	    	
			// A null projection requests all columns; only dmavailability in the first row is
			// read.
			Cursor cursor = cr.query(Fields.DM.TREE_STATUS_URI, null, null, null, null);
			// A null cursor means no status could be read, which counts as not available.
			if(cursor == null)
			{
				Log.err(TAG, "!!====#####====!!Error occured during getting info from DM Tree.");
				res = false;
			}
			else
			{
				// An empty result also counts as not available; the cursor is closed before the
				// method returns.
				if (!cursor.moveToFirst())
				{
					cursor.close();
					Log.err(TAG, "!!====#####====!!Cursor is empty.");
					res = false;
				}
				else
				{
					// getColumnIndexOrThrow throws IllegalArgumentException if the column is
					// absent, and that exception propagates out of addProfile.
					String dmStatus = cursor.getString(cursor.getColumnIndexOrThrow("dmavailability"));
					
					cursor.close();
					
					if(Log.isLoggable(android.util.Log.DEBUG))Log.dbg(TAG, "!!====#####====!! dmStatus: " + dmStatus);
					
					// This is an exact, case-sensitive match, so a null status or "Available"
					// gives false.
					res = "available".equals(dmStatus);
				}
			}
    	}
    	
		return res;
    }
    
    /**
     * Stores the "locked" DM status in the default shared preferences.
     */
    private void addErrorToSharedPrefs()
    {
    	Log.err(TAG, "DMT is LOCKED.");
    	
    	// commit writes synchronously, so the flag is stored before addProfile returns false.
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = sharedPref.edit();
    	editor.putString("DM_STATUS_LOCKED_KEY", "locked");
    	editor.commit();
    }
}
