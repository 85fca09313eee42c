/*
 * Maps an application type's string resource id to the worker that stores its profiles, and to the
 * hash key names used for its SIM profile keys and values. Each method compares the id against the
 * same five resource ids in turn. Any other id gets null, including the -1 an Application gets for
 * an unknown type name.
 */
package com.motorola.android.provisioning.apps;

import android.content.Context;

import com.motorola.android.provisioning.R;

public final class ConfSourceFactory
{

    /**
     * Factory method; gettor for Application implementation
     * according to <code>appId</code> and <code>context</code>
     * @param appId application type string resource id
     * @param context caller's context
     * @return the implementation for the application, or null if the id is unknown
     */
    public final static GenericImpl getAppWorker(int appId, Context context)
    {
        // Builds a new worker bound to the given context on every call; callers must handle null,
        // for example for appId -1.
        return (appId == R.string.application_type_apn ?
                    new ApnImpl(context) :
                    (appId == R.string.application_type_syncml ?
                            new SyncMLImpl(context) :
                            (appId == R.string.application_type_email ?
                                    new EmailImpl(context) :
                                    (appId == R.string.application_type_dm ?
                                            new DMImpl(context) :
                                            appId == R.string.application_type_dm_bootstrap ?
                                                new DMBootstrapImpl(context) : null))));
    }
    
    public static final String getSIMHashKeyForKeys(int appId) {
    	// DM and DM bootstrap map to the same key name here, and likewise in
    	// getSIMHashKeyForValues, so both types share one pair of SIM entries.
    	return appId == R.string.application_type_apn ?
    			"APN_SIM_PROF_KEYS" :
    			(appId == R.string.application_type_syncml ?
    					"SYNCML_SIM_PROF_KEYS" :
    					(appId == R.string.application_type_email ?
    							"EMAIL_SIM_PROF_KEYS" :
    							appId == R.string.application_type_dm ?
    									"DM_SIM_PROF_KEYS" :
    									appId == R.string.application_type_dm_bootstrap ?
    										"DM_SIM_PROF_KEYS" : null));
    }

    public static final String getSIMHashKeyForValues(int appId) {
    	return appId == R.string.application_type_apn ?
    			"APN_SIM_PROF_VALS" :
    			(appId == R.string.application_type_syncml ?
    					"SYNCML_SIM_PROF_VALS" :
    					(appId == R.string.application_type_email ?
    							"EMAIL_SIM_PROF_VALS" :
    							appId == R.string.application_type_dm ?
    									"DM_SIM_PROF_VALS" :
    									appId == R.string.application_type_dm_bootstrap ?
    										"DM_SIM_PROF_VALS" : null));
    }

}
