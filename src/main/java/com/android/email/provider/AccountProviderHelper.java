/*
 * Defines the account provider's content URIs: the accounts collection, and that URI with "/uuid"
 * appended.
 */
package com.android.email.provider;

import android.net.Uri;

public interface AccountProviderHelper {
    static final Uri CONTENT_URI_ACCOUNTS = Uri.parse("content://com.android.email.accountprovider/accounts");
    static final Uri CONTENT_URI_UUID = Uri.parse(CONTENT_URI_ACCOUNTS + "/uuid");
}
