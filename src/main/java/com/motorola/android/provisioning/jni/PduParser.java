package com.motorola.android.provisioning.jni;

import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * OTA provisioning PDU parser. It reads provisioning security attributes and
 * MAC from inbound message, collects the message body bytes.
 */
public class PduParser
{
    /**
     * Read position in the PDU. It starts at 0 and is never reset, so init works only once per
     * instance.
     */
    private int mIndex = 0;
    private byte[] mMac;
    private byte[] mMsgBody;
    /**
     * -1 until a SEC value is parsed. A text header without SEC leaves it at -1 even when init
     * succeeds.
     */
    private int mSecMethod = -1;

    public static final int[] SEC_TYPES = {0, 1, 2, 3};

    /**
     * Returns false on any parsing exception, for example a PDU shorter than its header claims.
     */
    public boolean init(byte[] pdu)
    {
        boolean bRetcode = false;
        try {
            // Two-byte header length, low byte first. Bytes 0x05 0x01 give 0x0105 = 261.
            int headerLength = pdu[mIndex++] & 0xFF;
            headerLength += (pdu[mIndex++] << 8) & 0xFF00;
            // Text Header first value: less that 0x80 means
            // it is Content Type since well-known field codes are >0x80
            // otherwise (>0x80) it is text field.
            if ((pdu[mIndex] & 0xFF) <= 0x1E) {
                // Steps over the single length byte that precedes the encoded content type.
                mIndex += 1;
                bRetcode = parseEncodedHeader(pdu);
            } else if (pdu[mIndex] == 0x1F) { // Parameters follow the Content
                // type
                mIndex += 2;
                bRetcode = parseEncodedHeader(pdu);
            } else if (pdu[mIndex] == (byte) 0xC3 || pdu[mIndex] == (byte) 0xC2) {
                bRetcode = parseEncodedHeader(pdu);
            } else if (pdu[mIndex] < 0x80) {
                // Text header
                bRetcode = parseTextHeader(pdu, mIndex, (headerLength - 2));
            }

            if (bRetcode) {
                // Exclude the length bytes from the body
                int dataIndex = headerLength + 2;
                mMsgBody = new byte[pdu.length - dataIndex];
                System.arraycopy(pdu, dataIndex, mMsgBody, 0, mMsgBody.length);
            }
        }
        catch (Exception e) {
            Log.e("ProvPduParser", "Error in parsing of provisioning PDU");
            return false;
        }
        Log.d("ProvPduParser", "======= Code supports text tags. ========== ");
        return bRetcode;
    }

    public byte[] getMsgBody()
    {
        return mMsgBody;
    }

    public int getSecurityMethod()
    {
        return mSecMethod;
    }

    public byte[] getMac()
    {
        return mMac;
    }

    // ===========================================================================
    /**
     * Parses binary versions of OTA provisioning PDU headers.
     * 
     * @param pdu PDU bytes
     * @return true if the operation was successual
     */
    private boolean parseEncodedHeader(byte[] pdu)
    {
        boolean bRetcode = false;

        // The first parameter must be one of the accepted content-type codes. Text names are
        // mapped to the same codes by getParamId.
        byte paramId = getParamId(pdu);
        if (paramId == (byte) 0xB6 || paramId == (byte) 0xC2 || paramId == (byte) 0xC3) {
            paramId = getParamId(pdu);
            if (paramId == (byte) 0x91) { // wsp-param-token "SEC"
                // The high bit is masked off before the value is compared.
                int secMethod = pdu[mIndex++] & 0x7F;
                switch (secMethod) { // wsp-sec-method
                case 0x00: // network pin = 0x00;
                case 0x01: // user pin = 0x01
                case 0x02: // user network pin = 0x02
                case 0x03: // user pin mac = 0x03
                    mSecMethod = secMethod;
                    // Methods 0 to 2 need a MAC parameter next. Method 3 carries none.
                    if (mSecMethod != 0x03) {
                        // MAC attribute
                        paramId = getParamId(pdu);
                        if (paramId != (byte) 0x92) { // 0x00 + wsp-param-token:
                            // "MAC"
                            Log.e("ProvPduParser", "MAC parameter is missing");
                        } else {
                            mMac = new byte[40];
                            // Copies 40 bytes at the current position without advancing it. A PDU
                            // shorter than that throws, and init then returns false.
                            System.arraycopy(pdu, mIndex, mMac, 0, mMac.length);
                            bRetcode = true;
                        }
                    } else {
                        bRetcode = true;
                    }
                    break;
                default:
                    Log.e("ProvPduParser", "Unknown SEC parameter value: " + secMethod);
                    break;
                }
            } else {
                Log.e("ProvPduParser", "SEC parameter is missing");
            }
        } else {
            Log.e("ProvPduParser", "Received non-Provisioning PDU");
        }
        return bRetcode;
    }

    // ===========================================================================
    /**
     * Parses text versions of OTA provisioning PDU headers.
     * 
     * @param pdu PDU bytes
     * @param startPos index into the PDU
     * @param maxLength maximum bytes for this type will be parsed
     * @return true if the operation was successual
     */
    private boolean parseTextHeader(byte[] pdu, int startPos, int maxLength)
    {
        Log.d("ProvPduParser",
              new StringBuilder().append("parsing content type, starting index=")
                      .append(startPos).append("maxLength=").append(maxLength).toString());
        int count = 0;
        boolean bRetcode = true;
        int index = startPos;
        /*
         * The text representation of the Content-type field will be the MIME
         * type name (such as "text/plain") optionally followed by the
         * parameters (separated by a ";"). The parameter field is required.
         */
        while (pdu[index++] != 0 && count <= maxLength) {
            count++;
        }
        String contentType = new String(pdu, startPos, count);
        Log.d("ProvPduParser", new StringBuilder().append("count=").append(count)
                .append(" Content-type=").append(contentType).toString());
        try {
            // Parameters are ";"-separated "name=value" pairs. A name with no value, or an empty
            // value, throws IndexOutOfBoundsException and the method returns false.
            String[] attribs = contentType.split(";");
            for (int i = 0; i < attribs.length; i++) {
                String attribStr = attribs[i].trim();
                String[] nameValuePair = attribStr.split("=");
                if ("SEC".equals(nameValuePair[0].trim())) {
                    char secMethodChar = nameValuePair[1].trim().charAt(0);
                    if (secMethodChar >= '0' && secMethodChar <= '3') {
                        // Only '0' to '3' are accepted, mapping to methods 0 to 3.
                        mSecMethod = SEC_TYPES[secMethodChar - '0'];
                    } else {
                        Log.e("ProvPduParser", new StringBuilder()
                                .append("Unknown SEC parameter value: ").append(secMethodChar)
                                .toString());
                        bRetcode = false;
                    }
                } else if ("MAC".equals(nameValuePair[0].trim())) {
                    mMac = new byte[40];
                    String strMac = nameValuePair[1].trim();
                    byte[] macBytes = strMac.getBytes("ASCII");
                    // The MAC must be exactly 40 ASCII bytes. Any other length leaves mMac
                    // zero-filled and returns false.
                    if (macBytes.length == 40) {
                        System.arraycopy(macBytes, 0, mMac, 0, 40);
                    }
                    Log.d("ProvPduParser", "MAC parameter getBytes length=" + macBytes.length);
                    if (macBytes.length != 40) {
                        Log.e("ProvPduParser", new StringBuilder()
                                .append("MAC parameter is not 40 bytes:").append(strMac).toString());
                        bRetcode = false;
                    }
                }
            }
        }
        catch (IndexOutOfBoundsException e) {
            Log
                    .e("ProvPduParser",
                       "Array out of bounds while parsing WAP text header, e="
                               + e.toString());
            bRetcode = false;
        }
        catch (UnsupportedEncodingException e) {
            Log.e("ProvPduParser", "Unable to convert MAC String to ascii bytes, e="
                    + e.toString());
            bRetcode = false;
        }
        return bRetcode;
    }

    /**
     * Bytes 0x80 and above are binary codes, returned and consumed. Otherwise a NUL-terminated
     * name is read and mapped to the same codes. Unknown names give 0.
     */
    private byte getParamId(byte[] pdu)
    {
        byte paramHolder = pdu[mIndex];
        // Well-known binary parameter codes are 0x80 and above
        if ((paramHolder & 0xFF) >= 0x80) {
            mIndex++;
            return paramHolder;
        }
        // A 127 byte is skipped before the name that follows it.
        if (paramHolder == 127) {
            mIndex++;
        }
        String tagNameString = getStringParamName(pdu);
        if ("SEC".equalsIgnoreCase(tagNameString)) {
            return (byte) 0x91;
        } else if ("MAC".equalsIgnoreCase(tagNameString)) {
            return (byte) 0x92;
        } else if ("application/vnd.syncml.dm+wbxml".equalsIgnoreCase(tagNameString)) {
            return (byte) 0xC2;
        } else if ("application/vnd.syncml.dm+xml".equalsIgnoreCase(tagNameString)) {
            return (byte) 0xC3;
        }
        return 0;
    }

    /**
     * If a {@link String} type is detected, method reads the parameter name as
     * the value of this field. There must be a terminated null "byte" (0x00) at
     * the end of the field.
     * 
     * @return a string parameter name without the null byte at the end.
     */
    private String getStringParamName(byte[] pdu)
    {
        // Advances mIndex past the NUL. Without a terminator mIndex ends at pdu.length and "" is
        // returned. Bytes map one-to-one to chars 0 to 255.
        StringBuffer sb = new StringBuffer();
        for (int i = mIndex; i < pdu.length; i++) {
            mIndex++;
            byte b = pdu[i];
            if (b == 0x00) {
                return sb.toString();
            }
            char c = (char) (b & 0xFF);
            sb.append(c);
        }
        Log.e("ProvPduParser", "Cannot get name as a string. There is no null terminator 0x00.");

        return "";
    }
}
