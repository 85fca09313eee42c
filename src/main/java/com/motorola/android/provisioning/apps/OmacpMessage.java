/*
 * Serializable container for a list of Application objects and a separate list of AppDialogData,
 * both created empty and accessed by index.
 */
package com.motorola.android.provisioning.apps;

import com.motorola.android.provisioning.process.AppDialogData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OmacpMessage implements Serializable {
    private static final long serialVersionUID = 4286797570L;

    /**
     * List of <code>Application</code> objects.
     */
    private List<Application> applications;
    private List<AppDialogData> appDialogData;

    public OmacpMessage(){
        applications = new ArrayList<Application>();
        appDialogData = new ArrayList<AppDialogData>();
    }

    public void addApplication(final Application application){
        applications.add(application);
    }

    public Application getApplication(final int applicationIndex){
        return applications.get(applicationIndex);
    }

    public final int getApplicationsCount(){
        return applications.size();
    }

    public void addAppDialogData(final AppDialogData appDialogData){
        this.appDialogData.add(appDialogData);
    }

    /**
     * Returns the live list, so changes made by the caller affect this message.
     */
    public List<AppDialogData> getAppDialogData() {
        return appDialogData;
    }

    /**
     * List.set replaces in place and throws for an index outside the list.
     */
    public void replaceAppDialogData(final int index, final AppDialogData parAppDialogData){
        appDialogData.set(index, parAppDialogData);
    }

    /**
     * Indexes at or past the end are ignored instead of throwing; a negative index still reaches
     * List.remove and throws.
     */
    public void removeApplication(final int applicationIndex) {
        if (applicationIndex < applications.size()) {
            applications.remove(applicationIndex);
        }
    }
}
