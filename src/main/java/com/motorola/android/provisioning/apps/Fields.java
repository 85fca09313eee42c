/*
 * Declares content provider URIs and column or tag names, grouped by target: device management
 * settings, SyncML settings, email accounts and APN carriers. Every member is a constant.
 * EmailImpl builds its queries, content values and merge key lists from the EMAIL and APN names.
 */
package com.motorola.android.provisioning.apps;

import android.net.Uri;

import com.android.email.provider.AccountProviderHelper;
import com.motorola.android.dm.service.DMSettingsHelper;
import com.motorola.android.provider.SyncMLSettings;

public interface Fields {
    /**
     * Device management tree and tree status URIs, both taken from DMSettingsHelper.
     */
    public interface DM {
        Uri CONTENT_URI = DMSettingsHelper.DM_TREE_URI;
        Uri TREE_STATUS_URI = DMSettingsHelper.DM_TREE_STATUS_URI;
        public interface Names {
            String COL_SERVER_ID = "serverid";
            String BLOB = "blob";
            String XML_UNIQUE_TAG = "PROVIDER-ID";
            String DM_UNIQUE_ROOT_TAG = "DMUNIQUENAME";
            String COL_ROOT_NODE = "rootnode";
        }
    }

    public interface SyncML {
        /**
         * SyncML settings URI, taken from SyncMLSettings.
         */
        Uri CONTENT_URI = SyncMLSettings.CONTENT_URI;
        public interface Names {
            String DATA_SOURCE_PREFIX = "RESOURCE";

            String NAME = "name";
            String PROVIDER_ID = "provider_id";
            String SYNC_PROXY = "sync_proxy";
            String SYNC_PORT = "sync_port";
            String SYNC_ADDR = "sync_url";
            String ADDR_TYPE = "addr_type";
            String NAP_ID = "nap_id";
            String AUTH_TYPE = "auth_type";
            String AUTH_USER_NAME = "auth_user";
            String AUTH_DATA = "auth_data";
            String AUTH_PASS = "auth_pass";
            String AUTH_LEVEL = "auth_level";

            /**
             * Data source names reuse strings already used above, e.g. name, auth_type, auth_user
             * and auth_pass, so the paired constants are interchangeable as keys.
             */
            String DATA_SOURCE_NAME = "name";
            String DATA_SOURCE_CONTENT_TYPE = "content_types";
            String DATA_SOURCE_URI = "uri";
            String DATA_SOURCE_AUTH_TYPE = "auth_type";
            String DATA_SOURCE_AUTH_USER_NAME = "auth_user";
            String DATA_SOURCE_AUTH_PASS = "auth_pass";
            String DATA_SOURCE_COUNT = "res_count";
        }
    }

    public interface EMAIL {
        /**
         * Email accounts URI from AccountProviderHelper; EmailImpl queries, inserts, updates and
         * deletes rows here.
         */
        Uri CONTENT_URI = AccountProviderHelper.CONTENT_URI_ACCOUNTS;
        public interface Names {
            /**
             * Row key that EmailImpl caches per account name and uses to select rows for update
             * and delete.
             */
            String _UUID = "uuid";
            /**
             * Groups duplicate incoming profiles in preprocess; it is not in the written attribute
             * list, so dataToContentValues never sends it to the provider.
             */
            String _PROVIDER_ID = "_provider_id";

            String ACCOUNT_NAME = "account_name";
            String EMAIL_ADDR = "email_addr";
            String INSRV_USER = "insrv_user";
            String INSRV_PWD = "insrv_pwd";
            String INSRV_TYPE = "insrv_type";
            String INSRV_SERVER = "insrv_server";
            String INSRV_PORT = "insrv_port";
            String INSRV_SECURITY = "insrv_security";
            String OUTSRV_USER = "outsrv_user";
            String OUTSRV_PWD = "outsrv_pwd";
            String OUTSRV_SERVER = "outsrv_server";
            String OUTSRV_PORT = "outsrv_port";
            String OUTSRV_SECURITY = "outsrv_security";
        }
    }

    public interface APN {
        /**
         * Telephony carriers table, parsed from a fixed string when the interface is initialized.
         */
        Uri CONTENT_URI = Uri.parse("content://telephony/carriers");
        public interface Names {
            String _ID = "_id";
            String USER = "user";
            String SERVER = "server";
            String PASSWORD = "password";
            String PROXY = "proxy";
            String PORT = "port";
            String MMSPROXY = "mmsproxy";
            String MMSPORT = "mmsport";
            String MMSC = "mmsc";
            String APN = "apn";
            String NAME = "name";
            String NUMERIC = "numeric";
            String MCC = "mcc";
            String MNC = "mnc";
            String TYPE = "type";
            String AUTHTYPE = "authtype";
            String PROTOCOL = "protocol";
        }
    }
}
