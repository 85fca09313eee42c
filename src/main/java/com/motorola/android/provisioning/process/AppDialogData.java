package com.motorola.android.provisioning.process;

import java.io.Serializable;

/**
 * This class contains the data for the dialog listing the profiles handled
 * for an application.
 */
public class AppDialogData implements Serializable {

    /**
     * A fixed UID keeps earlier serialized instances readable while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 18987823975689L;

    /** Application id */
    public int appId;

    /** An array of names, updated profiles */
    public String[] updateAppProfiles = null;

    /** An array of names, added profiles */
    public String[] addAppProfiles = null;

    /** An array of names, failed profiles */
    public String[] failedProfiles = null;

    /** An array of names, skipped profiles */
    public String[] skippedAppProfiles = null;

    /** An array of names, replaced profiles */
    public String[] replacedAppProfiles = null;

    /**
     * @param appId the application id
     * @param addAppProfiles Newly added profile names
     * @param updateAppProfiles Updated profile names
     * @param failedProfiles Failed profile names
     * @param skippedAppProfiles Skipped profile names
     * @param replacedAppProfiles Replaced profile names
     */
    public AppDialogData(int appId, String[] addAppProfiles,
            String[] updateAppProfiles, String[] failedProfiles,
            String[] skippedAppProfiles, String[] replacedAppProfiles) {
        this.appId = appId;
        this.addAppProfiles = addAppProfiles;
        this.updateAppProfiles = updateAppProfiles;
        this.failedProfiles = failedProfiles;
        this.skippedAppProfiles = skippedAppProfiles;
        this.replacedAppProfiles = replacedAppProfiles;
    }
}
