package com.motorola.android.provisioning;

import java.io.IOException;
import java.io.InputStream;

/**
 * Test pushes made with shared/push from the XML documents in test resources push/.
 */
public final class Pushes {

    private Pushes() {
    }

    public static byte[] resource(String name) throws IOException {
        try (InputStream in = Pushes.class.getResourceAsStream("/push/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Header and body joined as MsgReceiver joins them: header length (low byte first) first. */
    public static byte[] pdu(byte[] header, byte[] body) {
        byte[] pdu = new byte[header.length + 2 + body.length];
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
