/*
 * Checks that overlay key=value settings reach Config's getters, and that absent or unparseable
 * values fall back to defaults. Each test writes its overlay through Phone.overlay and then has
 * Config read it against the Robolectric application. The After hook clears the overlay system
 * property so one test's settings never reach the next.
 */
package com.motorola.android.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.motorola.flex.OverlayHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @After
    public void clearOverlay() {
        System.clearProperty(OverlayHelper.OVERLAY_PROPERTY);
    }

    private void load(String... overlay) throws Exception {
        Phone.overlay(overlay);
        Context context = RuntimeEnvironment.getApplication();
        // Config is initialised and then reset after the overlay is written, so its getters
        // reflect this test's settings and not an earlier test's.
        Config.init(context);
        Config.reset(context);
    }

    @Test
    public void overlayValuesReachConfig() throws Exception {
        load("ui_mode=confirmation_and_result", "apn_max_profiles=2", "email_max_profiles=4",
                "max_password_retries=5", "enable_sim_provisioning=true", "auto_check_interval=60");
        // ui_mode=confirmation_and_result reads as UI flag 2; the default in the next test is 3.
        assertEquals(2, Config.getUIFlag());
        assertEquals(2, Config.getMaxProfilesNum(R.string.application_type_apn));
        assertEquals(4, Config.getMaxProfilesNum(R.string.application_type_email));
        assertEquals(5, Config.getMaxPasswordRetries());
        assertTrue(Config.getEnableSIMProvisioning());
        assertEquals(60, Config.getAlertRepeat());
    }

    @Test
    public void absentOrUnreadableValuesGiveDefaults() throws Exception {
        // dm_max_profiles is not a number, so the DM limit reads as 9999, the same default as the
        // APN limit, which is absent.
        load("dm_max_profiles=many");
        assertEquals(3, Config.getUIFlag());
        assertEquals(9999, Config.getMaxProfilesNum(R.string.application_type_apn));
        assertEquals(9999, Config.getMaxProfilesNum(R.string.application_type_dm));
        assertEquals(3, Config.getMaxPasswordRetries());
        assertFalse(Config.getEnableSIMProvisioning());
        assertFalse(Config.getDumpMsg());
        // With no auto_check_interval the alert repeat is 900, against 60 when it is set in the
        // test above.
        assertEquals(900, Config.getAlertRepeat());
    }
}
