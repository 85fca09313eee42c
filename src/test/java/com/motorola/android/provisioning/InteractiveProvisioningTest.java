/*
 * Drives user-PIN provisioning pushes through the simulated phone's notification and dialogs,
 * tapping buttons and typing text as a person would and checking each dialog's title and message.
 * receive builds the Phone on first use with its overlay settings, sends a push whose header and
 * body are named test resources, and runs pending work. tap checks the title of the dialog on top
 * before each run of taps and runs the phone after every tap, so the next dialog is up before the
 * next tap. Results are read from provider rows, the queue, notifications, alarms and broadcasts.
 */
package com.motorola.android.provisioning;

import static com.motorola.android.provisioning.Pushes.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;

import com.motorola.android.provider.SyncMLSettings;
import com.motorola.flex.OverlayHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import phone.Phone;

/** User-PIN messages, the notification and the provisioning screen's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveProvisioningTest {

    /**
     * Built once per test, by receive or directly; null means not built yet.
     */
    private Phone phone;

    private void receive(String header, String body, String... settings) throws Exception {
        // Settings apply only on the first call; later calls reuse the existing phone and ignore
        // them.
        if (phone == null) {
            Phone.overlay(settings);
            // Phone output goes to a null stream, so nothing is printed.
            phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
        }
        phone.send(Phone.push(resource(header + ".header"), resource(body + ".body"), Phone.CONNECTIVITY));
        phone.run();
    }

    @After
    public void clearOverlay() {
        System.clearProperty(OverlayHelper.OVERLAY_PROPERTY);
    }

    /** Taps each line as the person would, after checking that the dialog on top has this title. */
    private void tap(String title, String... lines) throws Exception {
        // A null title means no dialog is showing, as before tapping "open" on the notification.
        assertEquals(title, phone.dialog() == null ? null : Phone.title(phone.dialog()));
        for (String line : lines) {
            // phone.tap returns false when nothing matches, which fails the test with the line
            // named.
            assertTrue("nothing to tap: " + line, phone.tap(line));
            phone.run();
        }
    }

    private String message() {
        // The dialog on top must be an AlertDialog, or the cast throws.
        return shadowOf((AlertDialog) phone.dialog()).getMessage().toString();
    }

    /**
     * mcc 001 and mnc 01 give the row the same operator as the sample push, so a pushed APN named
     * like this one is found as an existing profile.
     */
    private void storeApn(String name) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("apn", "old.apn");
        row.put("mcc", "001");
        row.put("mnc", "01");
        phone.app.getContentResolver().insert(Phone.CARRIERS, row);
    }

    /**
     * An account row with only its name, enough to count against the e-mail limit.
     */
    private void storeAccount(String name) {
        ContentValues row = new ContentValues();
        row.put("account_name", name);
        phone.app.getContentResolver().insert(Phone.ACCOUNTS, row);
    }

    @Test
    public void userPinMessagesAreInstalledOneAfterTheOther() throws Exception {
        Phone.overlay("ui_mode=full");
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
        storeApn("Operator");
        phone.send(Phone.push(resource("userpin.header"), resource("sample.body"), Phone.CONNECTIVITY));
        // Both pushes are sent before one run, so a single notification counts the two of them.
        phone.send(Phone.push(resource("twoapnsupin.header"), resource("twoapns.body"), Phone.CONNECTIVITY));
        phone.run();
        assertEquals("2 new provisioning updates", phone.notifications().get(0).tickerText.toString());

        tap(null, "open");
        // Opening clears the notification; the two messages are then shown one at a time.
        assertEquals(List.of(), phone.notifications());
        tap("New settings received", "Install");
        tap("Enter the PIN for the new settings", "1234", "Submit");
        // sample holds an APN named Operator, which clashes with the stored row.
        tap("Profile exists", "Overwrite");
        assertTrue(message(), message().contains("Operator updated") && message().contains("Office mail added"));
        tap("Settings installed", "OK");
        // The second message asks for its own PIN; these taps follow with only the first title
        // checked.
        tap("New settings received", "Install", "1234", "Submit");
        assertTrue(message(), message().contains("First added") && message().contains("Second added"));
        tap("Settings installed", "OK");

        assertNull(phone.dialog());
        assertEquals(List.of(), phone.queue());
        // 4 rows: the overwritten Operator, Operator data from sample, and First and Second from
        // twoapns.
        assertEquals(4, phone.rows(Phone.CARRIERS).size());
        assertTrue(phone.rows(Phone.CARRIERS).get(0).contains("apn=internet.operator"));
        assertEquals(1, phone.rows(Phone.ACCOUNTS).size());
        assertEquals(1, phone.rows(Phone.DMTREE).size());
        assertEquals(1, phone.dmSessions.size());
    }

    @Test
    public void wrongPinsAreRetriedUntilTheMessageIsDropped() throws Exception {
        receive("userpin", "sample", "ui_mode=full");
        tap(null, "open", "Install");
        // An empty PIN counts as a failed try: with the default of 3 retries, the empty PIN, 4321
        // and 1111 use them all up.
        tap("Enter the PIN for the new settings", "", "Submit");
        tap("Authentication failed", "OK");
        tap("Enter the PIN for the new settings", "4321", "Submit");
        assertEquals("The PIN is wrong. Try again.", message());
        tap("Authentication failed", "OK", "1111", "Submit");
        assertEquals("The PIN was wrong too many times. The settings were deleted.", message());
        tap("Authentication failed", "OK");
        assertNull(phone.dialog());
        assertEquals(List.of(), phone.queue());
        // The dropped message stored nothing.
        assertEquals(List.of(), phone.rows(Phone.CARRIERS));
    }

    @Test
    public void anExistingProfileGetsAValidUnusedNewName() throws Exception {
        receive("userpin", "sample", "ui_mode=full");
        storeApn("Operator");
        tap(null, "open", "Install", "1234", "Submit");
        tap("Profile exists", "New name");
        // A name of only blanks is refused as invalid.
        tap("Enter a new profile name", "  ", "Submit");
        tap("Invalid name", "OK");
        tap("Enter a new profile name", "Operator", "Submit");
        assertEquals("A profile named Operator exists already. Enter another name.", message());
        tap("Name exists", "OK");
        // A name with a dollar sign is stored as typed.
        tap("Enter a new profile name", "Mine $1", "Submit");
        assertTrue(message(), message().contains("Mine $1 added"));
        tap("Settings installed", "OK");
        List<String> apns = phone.rows(Phone.CARRIERS);
        // The stored Operator keeps its old APN and stays first; the pushed profile is added after
        // it.
        assertTrue(apns.get(0), apns.get(0).contains("name=Operator, apn=old.apn"));
        assertTrue(apns.get(1), apns.get(1).contains("name=Mine $1, apn=internet.operator"));
    }

    @Test
    public void profilesOverTheLimitAreChosenByTheUser() throws Exception {
        receive("twoapnsupin", "twoapns", "ui_mode=full", "apn_max_profiles=1");
        storeApn("Operator");
        tap(null, "open", "Install", "1234", "Submit");
        tap("Too many profiles", "OK");
        // The taps expect First to start checked, so tapping Second checks two, over the limit of
        // 1.
        tap("Choose the profiles to keep", "Second", "OK");
        tap("Choose at most 1 profiles", "OK");
        // The list shows again with both still checked, so tapping Second leaves only First.
        tap("Choose the profiles to keep", "Second", "OK");
        tap("Profile limit reached", "Replace");
        // With one stored APN and a limit of 1, First replaces the chosen Operator row.
        tap("Choose the Internet (APN) profile to overwrite", "Operator", "OK");
        assertTrue(message(), message().contains("Operator replaced"));
        tap("Settings installed", "OK");
        List<String> apns = phone.rows(Phone.CARRIERS);
        assertEquals(1, apns.size());
        assertTrue(apns.get(0), apns.get(0).contains("name=First"));
    }

    @Test
    public void theNextApplicationIsAskedAboutItsOwnProfiles() throws Exception {
        receive("twoapps", "twoapps", "ui_mode=full", "apn_max_profiles=1", "email_max_profiles=3");
        storeApn("Old");
        storeAccount("Mail A");
        storeAccount("Home");
        storeAccount("Work");
        tap(null, "open", "Install", "1234", "Submit");
        tap("Profile limit reached", "Replace");
        // OK with no tap keeps the list's first item, the only stored APN.
        tap("Choose the Internet (APN) profile to overwrite", "OK");
        tap("Profiles will be overwritten", "OK");
        tap("Profile limit reached", "Replace");
        // the list holds the e-mail accounts; a choice given up with Cancel is not kept when the
        // list shows again with its first item checked
        CharSequence[] accounts = shadowOf((AlertDialog) phone.dialog()).getItems();
        assertEquals(2, accounts.length);
        tap("Choose the E-mail profile to overwrite", accounts[1].toString(), "Cancel");
        // Cancel on the list asks whether to delete; No returns to the list.
        tap("Delete settings", "No");
        tap("Choose the E-mail profile to overwrite", "OK");
        assertTrue(message(), message().contains("Old replaced") && message().contains(accounts[0] + " replaced"));
        tap("Settings installed", "OK");
    }

    @Test
    public void postponeAndCancelKeepTheMessageAndDeleteRejectsIt() throws Exception {
        receive("syncmlupin", "syncml", "ui_mode=full", "auto_check_interval=60");
        // back on the install dialog asks whether to cancel; No brings the install dialog back.
        tap(null, "open", "back");
        tap("Cancel installing the new settings?", "No");
        // Postpone keeps the message queued with its notification, and sets an alarm for the next
        // check.
        tap("New settings received", "Postpone");
        assertNull(phone.dialog());
        assertEquals(1, phone.queue().size());
        assertEquals(1, phone.notifications().size());
        assertEquals(1, phone.alarms().size());

        tap(null, "open", "back");
        // Cancelling with Yes also keeps the message queued.
        tap("Cancel installing the new settings?", "Yes");
        assertNull(phone.dialog());
        assertEquals(1, phone.queue().size());

        tap(null, "open", "Delete");
        // Deleting drops the message, broadcasts the rejected action and stores no SyncML
        // settings.
        tap("Delete settings", "Yes");
        assertNull(phone.dialog());
        assertEquals(List.of(), phone.queue());
        assertTrue(phone.broadcasts().contains(SyncMLSettings.INTENT_NEW_SETTINGS_REJECTED.getAction()));
        assertEquals(List.of(), phone.rows(SyncMLSettings.CONTENT_URI));
    }

    @Test
    public void messageWithoutSettingsShowsTheParsingError() throws Exception {
        // A push with no settings is dropped after the parsing error is shown.
        receive("emptyupin", "empty", "ui_mode=full");
        tap(null, "open");
        tap("Invalid settings", "OK");
        assertNull(phone.dialog());
        assertEquals(List.of(), phone.queue());
    }

    @Test
    public void settingsChangedWhileAwayAreShownBeforeGoingOn() throws Exception {
        receive("userpin", "sample", "ui_mode=full");
        tap(null, "open");
        // home leaves the dialog; opening again shows the same message.
        tap("New settings received", "home");
        tap(null, "open");
        tap("New settings received", "home");
        // Changing the carrier table while away makes the next open report the change instead of
        // installing.
        storeApn("Other");
        tap(null, "open");
        assertEquals("The Internet (APN) settings have changed since they were shown. Nothing was installed.",
                message());
        tap("Settings changed", "OK");
        tap("New settings received", "Install", "1234", "Submit");
        tap("Settings installed", "OK");
        // 3 rows: Other plus the two APN rows of sample.
        assertEquals(3, phone.rows(Phone.CARRIERS).size());
    }

    @Test
    public void lockedDmTreeShowsSystemBusyAndKeepsTheMessage() throws Exception {
        receive("userpin", "sample", "ui_mode=full");
        ContentValues locked = new ContentValues();
        locked.put("dmavailability", "locked");
        // A locked DM tree makes opening report the system as busy; the message stays queued with
        // an alarm and no DM row is written.
        phone.app.getContentResolver().update(Phone.DMTREESTATUS, locked, null, null);
        tap(null, "open");
        tap("System busy", "OK");
        assertNull(phone.dialog());
        assertEquals(1, phone.queue().size());
        assertEquals(1, phone.alarms().size());
        assertEquals(List.of(), phone.rows(Phone.DMTREE));
    }

    @Test
    public void confirmationAndResultModeSavesInTheServiceAndShowsTheResult() throws Exception {
        // In this mode the install is saved by the service and only its result is shown.
        receive("userpin", "sample", "ui_mode=confirmation_and_result");
        tap(null, "open", "Install", "1234", "Submit");
        tap("Settings installed", "OK");
        assertEquals(2, phone.rows(Phone.CARRIERS).size());
        assertEquals(List.of(), phone.queue());
    }

    @Test
    public void minimumModeAsksOnlyForThePin() throws Exception {
        receive("userpin", "sample", "ui_mode=minimum");
        tap(null, "open");
        // Minimum mode shows no install or result dialog, only the PIN prompt.
        tap("Enter the PIN to install the new settings", "1234", "Submit");
        assertNull(phone.dialog());
        assertEquals(2, phone.rows(Phone.CARRIERS).size());
        assertEquals(List.of(), phone.queue());
    }

    @Test
    public void userPinMacIsCheckedOnUnsignedHmacBytes() throws Exception {
        // the body's HMAC with key 1234 starts with bytes 0xBD 0xF5: the PIN is 1234 and 9501
        receive("sec3", "sample", "ui_mode=full");
        // a 22-digit key whose 20 HMAC digits all match, and 2 more: more than the HMAC can check
        tap(null, "open", "Install", "1234123412341234123412" + "89273775785064430464" + "00", "Submit");
        // The PIN followed by the four digits named in the comment above is accepted on the second
        // try.
        tap("Authentication failed", "OK", "12349501", "Submit");
        tap("Settings installed", "OK");
        assertEquals(2, phone.rows(Phone.CARRIERS).size());
    }
}
