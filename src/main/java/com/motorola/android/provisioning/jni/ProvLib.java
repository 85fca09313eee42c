package com.motorola.android.provisioning.jni;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.motorola.android.provisioning.apps.OmacpMessage;

public class ProvLib {

    static {
        // The native library must load before any call to parseImpl or isDirEmpty. If it is
        // missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("provlib");
    }

    /**
     * Determines whether or not user PIN security is being used.
     * Returns true for security methods 1, 2 and 3, false otherwise or if
     * the message cannot be parsed.
     * @param byteArrMsg the OMA CP protected message
     * @return true if we need to prompt for the user pin
     */
    public static boolean isUserPinRequired(byte[] byteArrMsg) {
        // Stays false when the PDU header cannot be parsed, so a malformed message never asks for
        // a PIN.
        boolean required = false;
        PduParser parser = new PduParser();
        if (parser.init(byteArrMsg)) {
            switch (parser.getSecurityMethod()) {
            case 1:
            case 2:
            case 3:
                required = true;
                break;
            default:
                break;
            }
        }
        return required;
    }

    /**
     * Returns true only when the message parses, the telephony service exists, every credential
     * the security method needs is non-null, and the native check accepts it. Unknown methods
     * always give false.
     */
    public static boolean validateSecurity(Context context, String userPin,
            byte[] byteArrMsg) {
        boolean validated = false;
        PduParser parser = new PduParser();
        if (parser.init(byteArrMsg)) {
            TelephonyManager tm =
                    (TelephonyManager)
                            context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // The subscriber ID serves as the network PIN. If it is null, methods 0 and 2
                // cannot validate.
                String netwPin = tm.getSubscriberId();
                byte[] userPinBytes = null;
                if (userPin != null) {
                    // String.getBytes uses the platform default charset, so the PIN bytes follow
                    // that encoding.
                    userPinBytes = userPin.getBytes();
                }
                byte[] netwPinBytes = null;
                if (netwPin != null) {
                    netwPinBytes = netwPin.getBytes();
                }
                // Security methods: 0 network PIN, 1 user PIN,
                // 2 user and network PIN, 3 user PIN MAC
                switch (parser.getSecurityMethod()) {
                case 0:
                    if (netwPinBytes != null) {
                        validated =
                                Pin.verifyNetwPin(netwPinBytes, parser.getMac(),
                                        parser.getMsgBody());
                    }
                    break;
                case 1:
                    if (userPinBytes != null) {
                        validated =
                                Pin.verifyUserPin(userPinBytes,
                                        parser.getMac(), parser.getMsgBody());
                    }
                    break;
                case 2:
                    if (userPinBytes != null && netwPinBytes != null) {
                        validated =
                                Pin.verifyUserNetwPin(userPinBytes,
                                        netwPinBytes, parser.getMac(),
                                        parser.getMsgBody());
                    }
                    break;
                case 3:
                    // Method 3 passes only the body, with no MAC from the header, unlike methods 0
                    // to 2.
                    if (userPinBytes != null) {
                        validated =
                                Pin.verifyUserPinMac(userPinBytes,
                                        parser.getMsgBody());
                    }
                    break;
                default:
                    break;
                }
            }
        }
        return validated;
    }

    /**
     * Parses the body of an OMA CP message.
     *
     * @param byteArrMsg the WBXML message
     * @return null on error
     */
    public static OmacpMessage parse(byte[] byteArrMsg) {
        PduParser parser = new PduParser();
        // Only the body after the parsed header goes to the native WBXML parser. A header that
        // fails to parse gives null without reaching native code.
        if (parser.init(byteArrMsg)) {
            return parseImpl(parser.getMsgBody());
        }
        return null;
    }

    /**
     * Parses the SIM's provisioning file, a provisioning document without push header.
     */
    public static OmacpMessage parseSIM(byte[] byteArrMsg) {
        return parseImpl(byteArrMsg);
    }

    public static native OmacpMessage parseImpl(byte[] msgBody);

    /**
     * Tests to see if a directory is empty.
     * @param path the path to the presumably empty directory
     * @return true if the directory is empty
     */
    public static native boolean isDirEmpty(String path);
}
