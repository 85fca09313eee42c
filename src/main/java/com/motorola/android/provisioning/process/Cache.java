package com.motorola.android.provisioning.process;

import com.motorola.android.provisioning.apps.OmacpMessage;

import java.io.Serializable;
import java.util.List;

/**
 * A class used for caching provisioning state information.
 */
public class Cache implements Serializable {

    /**
     * Fixed UID for serialized state. Every field, including OmacpMessage and the list's runtime
     * type, must be serializable, or writing throws NotSerializableException.
     */
    private static final long serialVersionUID = 110692586256401L;

    /**
     * The name of the message currently being provisioned. Defaults to null.
     */
    public String currentMessageName = null;

    /**
     * The last state of the provisioning process. Defaults to 2.
     */
    public int lastState = 2;

    /**
     * The number of user PIN entry attempts. Defaults to 1.
     */
    public int userPinAttempts = 1;

    /**
     * A counter of applications. Defaults to 0.
     */
    public int countApps = 0;

    /**
     * The number of added profiles. Defaults to 0.
     */
    public int countProfsAdd = 0;

    /**
     * The number of updated profiles. Defaults to 0.
     */
    public int countProfsUpd = 0;

    /**
     * The number of updated profiles counted as new. Defaults to 0.
     */
    public int numUpdatedProfsAsNew = 0;

    /**
     * The content of the message as a string. Defaults to null.
     */
    public String contentAsString = null;

    /**
     * Whether the user PIN is required. Defaults to false.
     */
    public boolean isUserPinReq = false;

    /**
     * A list of existing profile names. Defaults to null.
     */
    public List<String> existingProfiles = null;

    /**
     * The state of the UI. Defaults to 3.
     */
    public int uiFlag = 3;

    /**
     * The OMA CP message being processed.
     */
    public OmacpMessage omacpMessage = null;
}
