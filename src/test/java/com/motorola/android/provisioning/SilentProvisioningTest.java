/*
 * Checks pushes that install without any dialog, mostly under ui_mode=minimum. Each test builds a
 * Phone with overlay settings, sends pushes read from test resources with a content type, runs the
 * phone and reads the rows written to the carrier, account, SyncML and DM tables, plus queue,
 * alarms, notifications and broadcasts. It covers merged APN profiles, DM bootstrap blobs, profile
 * limits, refused or malformed pushes, message dumps and the stress-test extra. The After hook
 * clears the overlay property.
 */
package com.motorola.android.provisioning;

import static com.motorola.android.provisioning.Pushes.resource;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.motorola.android.provider.SyncMLSettings;
import com.motorola.android.provisioning.process.Util;
import com.motorola.flex.OverlayHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import phone.Phone;

/** Pushes in, settings stored in the other apps, nothing shown. */
@RunWith(RobolectricTestRunner.class)
public class SilentProvisioningTest {

    /**
     * Content type of DM bootstrap pushes; the others use Phone.CONNECTIVITY.
     */
    private static final String DM_WBXML = "application/vnd.syncml.dm+wbxml";

    private Phone phone;

    /**
     * The overlay is written before the phone is built, and the phone is kept for the push
     * helpers.
     */
    private Phone phone(String... settings) throws Exception {
        Phone.overlay(settings);
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
        return phone;
    }

    @After
    public void clearOverlay() {
        System.clearProperty(OverlayHelper.OVERLAY_PROPERTY);
    }

    private void push(String header, String body, String type) throws Exception {
        phone.send(Phone.push(resource(header + ".header"), resource(body + ".body"), type));
        phone.run();
    }

    /**
     * Header and body resources share the name, and the type is CONNECTIVITY.
     */
    private void push(String name) throws Exception {
        push(name, name, Phone.CONNECTIVITY);
    }

    @Test
    public void networkPinPushStoresEverySetting() throws Exception {
        phone("ui_mode=minimum");
        push("sample");

        List<String> apns = phone.rows(Phone.CARRIERS);
        assertEquals(2, apns.size());
        // the browser's default profile and the MMS profile of NAP1, merged into one row
        assertEquals("_id=1, name=Operator, apn=internet.operator, proxy=10.1.1.1, port=8080,"
                + " mmsproxy=10.2.2.2, mmsport=9201, user=webuser, password=webpass,"
                + " mmsc=http://mms.operator/, authtype=1, mcc=001, mnc=01, numeric=00101,"
                + " protocol=IP", apns.get(0));
        assertTrue(apns.get(1), apns.get(1).startsWith("_id=2, name=Operator data, apn=data.operator, type=default"));
        // The preferred APN points at row 2, Operator data, and not at the merged Operator row.
        assertTrue(phone.rows(Phone.PREFERAPN).get(0).endsWith(", apn_id=2"));

        List<String> accounts = phone.rows(Phone.ACCOUNTS);
        assertEquals(1, accounts.size());
        assertTrue(accounts.get(0), accounts.get(0).contains("insrv_server=pop.mail.operator")
                && accounts.get(0).contains("outsrv_server=smtp.mail.operator"));

        assertEquals(1, phone.rows(SyncMLSettings.CONTENT_URI).size());
        // One SyncML profile; its two resources become two datasource rows.
        assertEquals(2, phone.rows(SyncMLSettings.DataSource.CONTENT_URI).size());
        assertTrue(phone.broadcasts().contains(SyncMLSettings.INTENT_NEW_SETTINGS_RECEIVED.getAction()));

        List<String> dm = phone.rows(Phone.DMTREE);
        assertEquals(1, dm.size());
        assertTrue(dm.get(0), dm.get(0).startsWith("_id=1, rootnode=Device management_1, serverid=DMSERVER, blob=<characteristic"));
        assertEquals(1, phone.dmSessions.size());
        // One DM session is started, carrying the pushed server id.
        assertEquals("DMSERVER", phone.dmSessions.get(0).getStringExtra("ServerID"));

        // Everything was installed, so nothing is queued, notified or shown.
        assertEquals(List.of(), phone.queue());
        assertEquals(List.of(), phone.notifications());
        assertEquals(null, phone.dialog());
    }

    @Test
    public void accountOnTheNapdefOfAMergedApnKeepsItsMmsSettings() throws Exception {
        phone("ui_mode=minimum");
        push("sharednap");
        List<String> apns = phone.rows(Phone.CARRIERS);
        assertEquals(1, apns.size());
        assertTrue(apns.get(0), apns.get(0).startsWith("_id=1, name=Carrier, apn=carrier.apn, mmsc=http://mmsc.carrier,"));
        assertEquals(1, phone.rows(Phone.ACCOUNTS).size());
    }

    @Test
    public void dmBootstrapPushIsStoredAsOneHexBlob() throws Exception {
        phone("ui_mode=minimum");
        push("dmboot", "dmboot", DM_WBXML);

        // The DM body is not parsed: the whole body, hex-encoded by Util.byteArrToHex, becomes one
        // row.
        assertEquals(List.of("_id=1, rootnode=DM_BOOTSTRAP, serverid=<DUMMY>, blob="
                + Util.byteArrToHex(resource("dmboot.body"))), phone.rows(Phone.DMTREE));
        assertEquals(List.of(), phone.queue());
    }

    @Test
    public void everyProfileOfAnApplicationIsStored() throws Exception {
        phone("ui_mode=minimum");
        push("twodm");
        List<String> dm = phone.rows(Phone.DMTREE);
        assertEquals(2, dm.size());
        // DM root nodes are numbered from 1 in push order.
        assertTrue(dm.toString(), dm.get(0).contains("rootnode=Device management_1, serverid=DM1"));
        assertTrue(dm.toString(), dm.get(1).contains("rootnode=Device management_2, serverid=DM2"));
        // the first SyncML profile has no address; the second is checked on its own first resource
        List<String> syncml = phone.rows(SyncMLSettings.CONTENT_URI);
        assertTrue(syncml.toString(), syncml.get(0).contains("name=Notes sync"));
    }

    @Test
    public void queuedPushesAreAllProcessedAndTheAlarmFollowsTheQueue() throws Exception {
        phone("ui_mode=minimum", "auto_check_interval=120");
        // the queue check's handler is still at work when the pushes' starts come in
        phone.send(new Intent(Phone.PACKAGE + ".CHECK_MSG_QUEUE"));
        phone.send(Phone.push(resource("sample.header"), resource("sample.body"), Phone.CONNECTIVITY));
        phone.send(Phone.push(resource("twoapns.header"), resource("twoapns.body"), Phone.CONNECTIVITY));
        phone.run();
        assertEquals(4, phone.rows(Phone.CARRIERS).size());
        assertEquals(List.of(), phone.queue());
        // With every message installed and the queue empty, no alarm is left.
        assertEquals(List.of(), phone.alarms());

        // a message that waits for the user's PIN keeps the queue, and the alarm, going
        push("userpin", "sample", Phone.CONNECTIVITY);
        // A message waiting for its PIN stays queued, so the alert sets the next alarm.
        phone.send(new Intent(Phone.PACKAGE + ".TIME_ALERT"));
        phone.run();
        assertEquals(1, phone.queue().size());
        assertEquals(1, phone.alarms().size());
        long in = phone.alarms().get(0).getTriggerAtMs() - System.currentTimeMillis();
        // The alarm is due 120000 ms after the alert; the window down to 110000 allows for the
        // time spent running the phone.
        assertTrue("alarm in " + in + " ms", in > 110_000 && in <= 120_000);
    }

    @Test
    public void profilesOverTheLimitAreIgnored() throws Exception {
        phone("ui_mode=minimum", "apn_max_profiles=1");
        push("twoapns");
        List<String> apns = phone.rows(Phone.CARRIERS);
        assertEquals(1, apns.size());
        // With a limit of 1 the second APN is dropped without asking, leaving First.
        assertTrue(apns.get(0), apns.get(0).contains("name=First"));
    }

    @Test
    public void refusedPushesQueueNothing() throws Exception {
        phone("ui_mode=minimum");
        push("otherimsi", "sample", Phone.CONNECTIVITY);   // MAC of another SIM
        // a type that the manifest does not name reaches the receiver only when called directly
        new MsgReceiver().onReceive(phone.app, Phone.push(resource("sample.header"),
                resource("sample.body"), "application/vnd.wap.sic"));
        // An empty body.
        phone.send(Phone.push(resource("sample.header"), new byte[0], Phone.CONNECTIVITY));
        // A header with no body extra at all.
        phone.send(new Intent(Phone.WAP_PUSH).setType(Phone.CONNECTIVITY)
                .putExtra("header", resource("sample.header")));
        // A body that does not parse.
        push("garbage");
        phone.run();
        assertEquals(List.of(), phone.queue());
        assertEquals(List.of(), phone.rows(Phone.CARRIERS));
        assertEquals(List.of(), phone.rows(Phone.DMTREE));
    }

    @Test
    public void dumpMsgWritesTheReceivedPush() throws Exception {
        phone("ui_mode=minimum", "dump_msg=true");
        push("garbage");
        File dump = new File(phone.app.getDir("dump", 0), "dump.bin");
        // The dump holds the joined length, header and body as Pushes.pdu builds them, even for a
        // push that does not parse.
        assertArrayEquals(Pushes.pdu("garbage"), Files.readAllBytes(dump.toPath()));
    }

    @Test
    public void stressTestNeedsTheMinimumUiMode() throws Exception {
        phone("ui_mode=full");
        phone.send(Phone.push(resource("sample.header"), resource("sample.body"), Phone.CONNECTIVITY)
                .putExtra("stresstest", true));
        phone.run();
        // Under ui_mode=full the stresstest push is neither queued nor notified.
        assertEquals(List.of(), phone.queue());
        assertEquals(List.of(), phone.notifications());

        // The overlay changes on the same phone; the test expects the new ui_mode to take effect
        // for the next push.
        Phone.overlay("ui_mode=minimum");
        phone.app.deleteDatabase("settings.db");
        phone.send(Phone.push(resource("twoapns.header"), resource("twoapns.body"), Phone.CONNECTIVITY)
                .putExtra("stresstest", true));
        phone.run();
        assertEquals(2, phone.rows(Phone.CARRIERS).size());
    }
}
