/*
 * Checks ProvLib's parsing of the sample push into applications and profiles with their
 * attributes, its null results for bodies that hold no provisioning document, and isDirEmpty. The
 * sample is parsed once into a static field shared by every test; app finds an application by its
 * id and fails the test when none has it.
 */
package com.motorola.android.provisioning.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.motorola.android.provisioning.Pushes;
import com.motorola.android.provisioning.R;
import com.motorola.android.provisioning.apps.Application;
import com.motorola.android.provisioning.apps.OmacpMessage;
import com.motorola.android.provisioning.apps.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProvLibTest {

    /**
     * Parsed on first use and reused, so a test that changed it would affect the tests after it.
     */
    private static OmacpMessage full;

    private static Application app(int appId) throws Exception {
        if (full == null) {
            full = ProvLib.parse(Pushes.pdu("sample"));
        }
        for (int i = 0; i < full.getApplicationsCount(); i++) {
            if (full.getApplication(i).getAppId() == appId) {
                return full.getApplication(i);
            }
        }
        throw new AssertionError("no application " + appId);
    }

    /**
     * Takes an even count of arguments, each name followed by its value; the name labels a failing
     * assert.
     */
    private static void assertAttributes(Profile p, String... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            assertEquals(nameValues[i], nameValues[i + 1], p.getAttribute(nameValues[i]));
        }
    }

    @Test
    public void napdefGivesDefaultAndMmsApnProfiles() throws Exception {
        Application apn = app(R.string.application_type_apn);
        assertEquals(2, apn.getProfilesCount());
        assertAttributes(apn.getProfile(0), "name", "Operator", "apn", "internet.operator",
                "user", "webuser", "password", "webpass", "authtype", "PAP",
                "proxy", "10.1.1.1", "port", "8080", "type", "default");
        // The MMS profile repeats the default profile's name and apn and adds the MMS attributes.
        assertAttributes(apn.getProfile(1), "name", "Operator", "apn", "internet.operator",
                "mmsc", "http://mms.operator/", "mmsproxy", "10.2.2.2", "mmsport", "9201",
                "type", "mms");
    }

    @Test
    public void pop3AndSmtpGiveTwoEmailProfilesWithTheirConnection() throws Exception {
        Application email = app(R.string.application_type_email);
        assertEquals(2, email.getProfilesCount());
        Profile in = email.getProfile(0);
        Profile out = email.getProfile(1);
        assertAttributes(in, "_provider_id", "MAIL1", "account_name", "Office mail",
                "email_addr", "me@mail.operator", "insrv_type", "pop3",
                "insrv_server", "pop.mail.operator", "insrv_port", "995", "insrv_security", "995",
                "insrv_user", "me", "insrv_pwd", "inpass");
        assertAttributes(out, "_provider_id", "MAIL1", "outsrv_server", "smtp.mail.operator",
                "outsrv_port", "465", "outsrv_user", "me", "outsrv_pwd", "outpass");
        // The outgoing profile holds no insrv_type, so that attribute belongs only to the incoming
        // profile.
        assertNull(out.getRawAttribute("insrv_type"));
        // The incoming profile's connection is the data.operator APN.
        assertAttributes(in.getConnProfile(), "apn", "data.operator", "type", "default");
    }

    @Test
    public void syncmlResourcesAreNumberedFromOne() throws Exception {
        Application syncml = app(R.string.application_type_syncml);
        assertEquals(1, syncml.getProfilesCount());
        Profile p = syncml.getProfile(0);
        // Resources are numbered from 1 and res_count gives how many there are, 2 here.
        assertAttributes(p, "name", "Contacts sync", "provider_id", "SYNC1",
                "sync_url", "http://sync.operator/sync", "addr_type", "URI", "sync_port", "80",
                "nap_id", "NAP2", "auth_level", "APPSRV", "auth_type", "BASIC",
                "auth_user", "syncuser", "auth_pass", "syncpass", "res_count", "2",
                "RESOURCE_1_uri", "./contacts", "RESOURCE_1_name", "Contacts",
                "RESOURCE_1_content_types", "text/x-vcard",
                "RESOURCE_2_uri", "./calendar", "RESOURCE_2_name", "Calendar");
        assertAttributes(p.getConnProfile(), "name", "Operator data");
    }

    @Test
    public void dmApplicationIsKeptAsXml() throws Exception {
        Application dm = app(R.string.application_type_dm);
        assertEquals(1, dm.getProfilesCount());
        Profile p = dm.getProfile(0);
        // The DM attributes use the pushed key PROVIDER-ID, and the application's characteristic
        // is kept as XML text in blob.
        assertEquals("DMSERVER", p.getAttribute("PROVIDER-ID"));
        String blob = p.getAttribute("blob");
        assertTrue(blob, blob.startsWith("<characteristic type=\"APPLICATION\"><parm name=\"APPID\" value=\"w7\"/>"));
        assertTrue(blob, blob.contains("<parm name=\"ADDR\" value=\"http://dm.operator/dm\"/>"));
        assertTrue(blob, blob.endsWith("</characteristic>"));
    }

    @Test
    public void bodyThatIsNoProvisioningDocumentGivesNull() throws Exception {
        byte[] header = Pushes.resource("sample.header");
        // A body of a few bytes parses to null.
        assertNull(ProvLib.parse(Pushes.pdu(header, new byte[] {3, 1, 106, 0, 0x45, 0x7F})));
        // Plain text is no SIM image, so parseSIM gives null.
        assertNull(ProvLib.parseSIM("ABCDEFG".getBytes()));
        // a SyncML DM document decodes, but is no wap-provisioningdoc
        assertNull(ProvLib.parse(Pushes.pdu("dmboot")));
    }

    @Test
    public void isDirEmptyTellsWhetherTheDirectoryHoldsAFile() throws Exception {
        File dir = Files.createTempDirectory("queue").toFile();
        assertTrue(ProvLib.isDirEmpty(dir.getPath()));
        // Any file makes the directory count as not empty.
        File file = new File(dir, "1U.wbxml");
        Files.write(file.toPath(), new byte[] {1});
        assertFalse(ProvLib.isDirEmpty(dir.getPath()));
        file.delete();
        dir.delete();
    }
}
