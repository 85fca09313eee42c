/*
 * Holds the profiles of one provisioning application type, in insertion order, plus the string
 * resource id for that type. The constructor resolves the id once, and the profile methods index
 * straight into the list.
 */
package com.motorola.android.provisioning.apps;

import com.motorola.android.provisioning.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * POJO class which represents list of profiles for the
 * application
 */
public class Application implements Serializable
{
    private static final long serialVersionUID = 4206637826L;
    /**
     * String resource id for the type, or -1 when the constructor's name matched none.
     */
    private final int appId;

    /**
     * just a simple list of profiles;
     */
    private List<Profile> profiles = new ArrayList<Profile>();
    
    public Application(String appCppName)
    {
    	// Matching is exact and case-sensitive, so "apn" or null falls through to -1.
    	if ("APN".equals(appCppName)) {
    		appId = R.string.application_type_apn;
    	}
    	else if ("SYNCML".equals(appCppName)) {
    		appId = R.string.application_type_syncml;
    	}
    	else if ("EMAIL".equals(appCppName)) {
    		appId = R.string.application_type_email;
    	}
    	else if ("DM".equals(appCppName)) {
    		appId = R.string.application_type_dm;
    	}
    	else if ("DM_BOOTSTRAP".equals(appCppName)) {
    		appId = R.string.application_type_dm_bootstrap;
    	}
    	else {
    		appId = -1;
    	}
    }

    public final void addProfile(Profile profile)
    {
        profiles.add(profile);
    }
    
    /**
     * Indexes follow insertion order; an index outside 0 to size minus one makes the list throw
     * IndexOutOfBoundsException, here and in getProfile.
     */
    public final void removeProfile(int profileIndex)
    {
    	profiles.remove(profileIndex);
    }

    public final Profile getProfile(int profileIndex)
    {
        return profiles.get(profileIndex);
    }
    
    public final int getProfilesCount()
    {
        return profiles.size();
    }

    public final int getAppId()
    {
        return appId;
    }
}
