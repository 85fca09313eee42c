/*
 * Holds the provider authority, the settings and datasource table URIs built from it, and two
 * broadcast intents whose actions tell other code that pushed SyncML settings were stored or
 * rejected.
 */
package com.motorola.android.provider;

import android.content.Intent;
import android.net.Uri;

/**
 * Definition of the SyncML settings provider's constants
 *
 */
public class SyncMLSettings {

    public static final String AUTHORITY = "com.motorola.android.provider.syncml";
    /**
     * Both URIs are built from AUTHORITY, so changing it moves the settings and the datasource
     * tables together.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/settings");

    /**
     * Each intent is one shared, mutable static instance; the tests use only its action string.
     */
    public static final Intent INTENT_NEW_SETTINGS_RECEIVED =
            new Intent("com.motorola.android.provider.syncml.NEW_SETTINGS_RECEIVED");
    public static final Intent INTENT_NEW_SETTINGS_REJECTED =
            new Intent("com.motorola.android.provider.syncml.NEW_SETTINGS_REJECTED");

    public static class DataSource {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/datasource");
    }
}
