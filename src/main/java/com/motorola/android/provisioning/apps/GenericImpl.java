/*
 * Defines the contract for per-application workers that store provisioning profiles. Workers add,
 * update, replace and delete by name, list and count stored profiles, generate unused names, hash
 * profiles for comparison, and preprocess an Application before storage. EmailImpl implements it
 * over the email accounts provider.
 */
package com.motorola.android.provisioning.apps;

import java.util.List;

public interface GenericImpl {
    boolean addProfile(Profile data) throws Exception;
    boolean updateProfile(Profile data) throws Exception;
    boolean replaceProfile(Profile data) throws Exception;
    public void setCurrentProfile(Profile data);
    boolean deleteProfile(String profileName) throws Exception;
    public String contentToString() throws Exception;
    public boolean profileExists(String name);
    public int getProfilesCount();
    public List<String> getAllProfileNames();
    public String getUniqueName(List<String> generatedProfileNames, String suffix);
    public String getUniqueAttribute();
    public String getProfileNameAttribute();
    public String getProfileHash(String name);
    public String getProfileHash(Profile p);
    public boolean preprocess(Application app);
}
