/*
 * Holds one provisioning profile as a map from attribute name to string value, plus processing
 * flags and an optional nested connection profile. EmailImpl uses the nested profile for APN
 * settings. New profiles start marked for insert, not processed, not updated and not skipped.
 */
package com.motorola.android.provisioning.apps;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Profile implements Serializable{
    private static final long serialVersionUID = 2806526252L;
    private Map<String,String> attributes;
    private boolean forInsert;
    private boolean isProceeded;
    private boolean updateStatus;
    private String  profileForReplacement;
    private boolean skipMe;
    /**
     * Nested connection settings; EmailImpl merges them over APN attributes and stores them
     * through the APN worker.
     */
    private Profile connProfile;


    public Profile(){
        this.attributes = new HashMap<String, String>();
        forInsert = true;
        isProceeded = false;
        updateStatus = false;
        profileForReplacement = null;
        skipMe = false;
        connProfile = null;
    }

    public final void setAttribute(final String name,final String value){
        attributes.put(name, value);
    }

    /**
     * Missing or null-valued attributes read as empty strings; getRawAttribute tells absence from
     * an empty value, which mergeProfile relies on.
     */
    public final String getAttribute(final String name){
        String value = attributes.get(name);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public final String getRawAttribute(final String name){
        return attributes.get(name);
    }

    /**
     * Returns the map's live key set, so removing a key from it removes that attribute.
     */
    public final Set<String> getKeys(){
        return attributes.keySet();
    }

    public void setIsProceeded(final boolean isProceeded) {
        this.isProceeded = isProceeded;
    }

    public boolean getIsProceeded() {
        return isProceeded;
    }

    public void setForInsert(final boolean forInsert) {
        this.forInsert = forInsert;
	}
	
	public boolean getForInsert() {
        return forInsert;
	}

    public void setUpdateStatus(final boolean updateStatus) {
        this.updateStatus = updateStatus;
    }

    public boolean getUpdateStatus() {
        return updateStatus;
    }

    public void setProfileForReplacement(final String profileForReplacement) {
        this.profileForReplacement = profileForReplacement;
    }

    public String getProfileForReplacement() {
        return profileForReplacement;
    }

    /**
     * One-way: nothing in this class clears skipMe once it is set.
     */
    public void setSkipMe() {
        skipMe = true;
    }

    public boolean getSkipMe() {
        return skipMe;
    }

    public void setConnProfile(Profile connProf) {
        connProfile = connProf;
    }

    public Profile getConnProfile() {
        return connProfile;
    }
}
