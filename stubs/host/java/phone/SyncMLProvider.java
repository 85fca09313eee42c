/*
 * Stand-in for the SyncML client's settings provider (SyncMLSettings): the settings rows and
 * their data sources.
 */
package phone;

import com.motorola.android.provider.SyncMLSettings;

public class SyncMLProvider extends SQLiteProvider {

    public static final String AUTHORITY = SyncMLSettings.AUTHORITY;

    public SyncMLProvider() {
        super("settings(name, sync_url, sync_port, sync_proxy, provider_id, nap_id, addr_type,"
                        + " auth_level, auth_type, auth_user, auth_pass, auth_data)",
                "datasource(sync_settings_id, name, uri, content_types, auth_user, auth_pass,"
                        + " auth_type)");
    }
}
