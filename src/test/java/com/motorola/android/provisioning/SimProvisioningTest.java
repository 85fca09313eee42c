/*
 * Exercises SIM provisioning at boot, its test broadcast and the Test screen, with the SIM image
 * taken from a test push body through a system property that SIMReaderSimulator reads. Each test
 * builds the phone with overlay settings and that image, sends intents and runs, then checks
 * carrier names and the shared preferences that keep the SIM serial and the SIM profiles' names
 * and recorded values. Both system properties are cleared after each test.
 */
package com.motorola.android.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.android.provisioning.process.SIMReaderSimulator;
import com.motorola.flex.OverlayHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import phone.Phone;

/** Boot, SIM provisioning and the Test screen. */
@RunWith(RobolectricTestRunner.class)
public class SimProvisioningTest {

    /**
     * Broadcast that starts SIM provisioning directly, without a boot.
     */
    private static final String TEST_SIM_PROVISIONING = Phone.PACKAGE + ".TEST_SIM_PROVISIONING";

    private Phone phone;

    /** A phone whose SIM holds the image of this test body. */
    private void phone(String simImage, String... settings) throws Exception {
        Phone.overlay(settings);
        // The image is the .body file of the named resource in src/test/resources/push.
        System.setProperty(SIMReaderSimulator.SIM_IMAGE_PROPERTY,
                new File("src/test/resources/push", simImage + ".body").getPath());
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void clearProperties() {
        System.clearProperty(OverlayHelper.OVERLAY_PROPERTY);
        System.clearProperty(SIMReaderSimulator.SIM_IMAGE_PROPERTY);
    }

    private void send(String action) throws Exception {
        phone.send(new Intent(action));
        phone.run();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(phone.app);
    }

    private List<String> apnNames() {
        // Keeps the name column of each row: "_id=3, name=Second, apn=x" gives Second; a row the
        // pattern does not match is kept whole.
        return phone.rows(Phone.CARRIERS).stream()
                .map(row -> row.replaceFirst("^_id=\\d+, name=([^,]*).*", "$1")).toList();
    }

    @Test
    public void bootWithANewSimStoresItsProfilesAndTheSameSimOnlyChecksTheQueue() throws Exception {
        phone("twoapns", "enable_sim_provisioning=true");
        ContentValues first = new ContentValues();
        first.put("name", "First");
        phone.app.getContentResolver().insert(Phone.CARRIERS, first);

        send(Intent.ACTION_BOOT_COMPLETED);
        // The stored First clashes with the SIM's first profile, which is stored as Internet
        // (APN)_SIM_1.
        assertEquals(List.of("First", "Internet (APN)_SIM_1", "Second"), apnNames());
        assertEquals(Phone.SERIAL, prefs().getString("SERNUM", null));
        // Keys name only the SIM's two profiles, one per line, and VALS holds one line for each.
        assertEquals("Internet (APN)_SIM_1\nSecond", prefs().getString("APN_SIM_PROF_KEYS", null));
        assertEquals(2, prefs().getString("APN_SIM_PROF_VALS", "").split("\n").length);
        assertEquals(List.of(), phone.queue());

        phone.app.getContentResolver().delete(Phone.CARRIERS, null, null);
        // Same serial on the next boot: nothing is stored again, even with the table emptied, and
        // no alarm is set.
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(List.of(), apnNames());
        assertEquals(List.of(), phone.alarms());
    }

    @Test
    public void aNewSimRemovesTheOldSimsUnchangedProfiles() throws Exception {
        phone("twoapns", "enable_sim_provisioning=true");
        send(TEST_SIM_PROVISIONING);
        assertEquals(List.of("First", "Second"), apnNames());
        ContentValues changed = new ContentValues();
        changed.put("apn", "changed.operator");
        phone.app.getContentResolver().update(Phone.CARRIERS, changed, "name=?", new String[] {"Second"});

        // Another serial makes the next boot treat the SIM as new.
        phone.sim(Phone.IMSI, "89010000000000000002", Phone.OPERATOR);
        send(Intent.ACTION_BOOT_COMPLETED);
        // First matched its recorded hash and was removed, then stored again from the new SIM;
        // the changed Second is kept, so the new SIM's Second gets another name
        assertEquals(List.of("Second", "First", "Internet (APN)_SIM_1"), apnNames());
        assertEquals("First\nInternet (APN)_SIM_1", prefs().getString("APN_SIM_PROF_KEYS", null));
    }

    @Test
    public void simRecordsWhoseCountsDifferRemoveNothing() throws Exception {
        phone("twoapns", "enable_sim_provisioning=true");
        send(TEST_SIM_PROVISIONING);
        // An extra VALS line makes its count differ from the keys'.
        prefs().edit().putString("APN_SIM_PROF_VALS", prefs().getString("APN_SIM_PROF_VALS", "")
                + "\nextra").commit();

        phone.sim(Phone.IMSI, "89010000000000000002", Phone.OPERATOR);
        send(Intent.ACTION_BOOT_COMPLETED);
        // Nothing is removed: the old First and Second stay and the new SIM adds two more, 4 in
        // all.
        assertEquals(4, apnNames().size());
    }

    @Test
    public void disabledSimProvisioningOnlyChecksTheQueue() throws Exception {
        phone("twoapns", "enable_sim_provisioning=false");
        send(TEST_SIM_PROVISIONING);
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(List.of(), apnNames());
        // Disabled provisioning never records the serial.
        assertNull(prefs().getString("SERNUM", null));
    }

    @Test
    public void testScreenDeletesTheSimHashAndStartsSimProvisioning() throws Exception {
        phone("twoapns", "enable_sim_provisioning=true");
        send(Intent.ACTION_BOOT_COMPLETED);
        phone.app.getContentResolver().delete(Phone.CARRIERS, null, null);

        phone.open(com.motorola.android.provisioning.Test.class);
        phone.run();
        // Deleting the hash clears the recorded serial, so the SIM counts as new again.
        assertTrue(phone.tap("delete SIM hash"));
        assertNull(prefs().getString("SERNUM", null));
        assertTrue(phone.tap("start SIM provisioning"));
        phone.run();
        assertTrue(phone.broadcasts().contains(TEST_SIM_PROVISIONING));
        // The screen sends the test broadcast, which stores both profiles again.
        assertEquals(List.of("First", "Second"), apnNames());
    }

    @Test
    public void simImageThatDoesNotParseStoresNothing() throws Exception {
        phone("garbage", "enable_sim_provisioning=true");
        send(TEST_SIM_PROVISIONING);
        assertEquals(List.of(), apnNames());
        assertEquals(List.of(), phone.queue());
        // A failed parse stores nothing and records no profile keys.
        assertFalse(prefs().contains("APN_SIM_PROF_KEYS"));
    }
}
