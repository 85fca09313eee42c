/*
 * Holds the content URIs of one provider authority, for its dmtree, dmtreestatus and flexs paths,
 * so other code can reach them without repeating the strings.
 */
package com.motorola.android.dm.service;

import android.net.Uri;

/**
 * Definition of content provider related constants
 *
 */
public class DMSettingsHelper {

    public static final Uri DM_TREE_URI = Uri.parse("content://com.motorola.android.dm.service/dmtree");
    public static final Uri DM_TREE_STATUS_URI = Uri.parse("content://com.motorola.android.dm.service/dmtreestatus");
    public static final Uri DM_DMFLEXS_URI = Uri.parse("content://com.motorola.android.dm.service/flexs");
}
