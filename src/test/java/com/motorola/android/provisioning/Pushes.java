/*
 * Reads test push files, looking in src/test/resources/push first and in stubs/push otherwise, and
 * joins a header and body into one PDU. pdu(String) reads the name's .header and .body files and
 * joins them the same way.
 */
package com.motorola.android.provisioning;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test pushes made with shared/push from XML documents: those of src/test/resources/push, and the
 * phone's sample push stubs/push/sample.
 */
public final class Pushes {

    private Pushes() {
    }

    public static byte[] resource(String name) throws IOException {
        File file = new File("src/test/resources/push", name);
        // Paths are relative to the working directory, so tests must run from the module root.
        return Files.readAllBytes((file.exists() ? file : new File("stubs/push", name)).toPath());
    }

    /** Header and body joined as MsgReceiver joins them: header length (low byte first) first. */
    public static byte[] pdu(byte[] header, byte[] body) {
        byte[] pdu = new byte[header.length + 2 + body.length];
        // Two length bytes, low first: a 300-byte header gives 0x2C then 0x01; a length over 65535
        // loses its high bits.
        pdu[0] = (byte) (header.length & 0xFF);
        pdu[1] = (byte) ((header.length >> 8) & 0xFF);
        System.arraycopy(header, 0, pdu, 2, header.length);
        System.arraycopy(body, 0, pdu, header.length + 2, body.length);
        return pdu;
    }

    public static byte[] pdu(String name) throws IOException {
        return pdu(resource(name + ".header"), resource(name + ".body"));
    }
}
