/*
 * Static helpers: null-to-empty strings, adding or removing one trailing byte by copying into a
 * new array, hex encoding through a 16-entry lookup table, and storing a URI's "serverId" query
 * parameter in the default shared preferences.
 */
package com.motorola.android.provisioning.process;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class Util {

    public static final String nullToStr(String str) {
        return str == null ? "" : str;
    }

    /**
     * Builds a new array one element longer; the input is not modified. For example, {1,2} with 3
     * gives {1,2,3}.
     */
    public static byte[] addByteToEnd(byte[] arr, byte ele) {
        byte[] newarr = new byte[arr.length+1];
        System.arraycopy(arr, 0, newarr, 0, arr.length);
        newarr[newarr.length-1] = ele;
        return newarr;
    }
    
    /**
     * Copies all but the last byte into a new array; an empty input gives size -1, which throws
     * NegativeArraySizeException.
     */
    public static byte[] removeByteFromEnd(byte[] arr) {
        byte[] newarr = new byte[arr.length-1];
        System.arraycopy(arr, 0, newarr, 0, newarr.length);
        return newarr;
    }
    
    /**
     * Convert a byte array to a hex string. 
    */
    public static String byteArrToHex(byte[] b) {
        // A null input returns null.
        String ret = null;
        if (b != null) {
            byte[] hex = new byte[2*b.length];
            int index = 0;
           
            byte[] HEX_TABLE = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46 };
            try {
                for (int i = 0; i < b.length; i++) {
                    // Masking keeps v in 0..255 so a negative byte never gives a negative index.
                    // For example, byte -85 gives v=171, so the table entries at 10 (high nibble)
                    // and 11 (low nibble) are written. The output is two characters per input
                    // byte.
                    int v = b[i] & 0xFF;
                    hex[index++] = HEX_TABLE[v >>> 4];
                    hex[index++] = HEX_TABLE[v & 0xF];
                }
                ret = new String(hex);
            } catch (Exception e) {
                Log.err("Util", "Error convert byte array to hex");
            }
        }
        return ret;
    }

    /**
     * extract the uri parameter "serverId" and save it to SharedPreferences file
     */
    public static final void saveServerIdToSharedPref(Uri uri, Context context) {
        // A null URI, or an empty or missing serverId, returns without touching any stored value.
        if (uri == null) {
            return;
        }
        String serverId = null; 
        serverId = uri.getQueryParameter("serverId");
        if (TextUtils.isEmpty(serverId)) {
            if (Log.isLoggable(android.util.Log.DEBUG)) {
                Log.dbg("Util", "saveServerIdToSharedPref URI serverid is empty + uri="+uri.toString()); // Debug
            }
            return;
        } else {
            if (Log.isLoggable(android.util.Log.DEBUG)) {
                Log.dbg("Util", "starting DM Client session serverId="+serverId); // Debug
            }
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor settings = sharedPref.edit();
            // Overwrites any earlier value under this key; commit writes it synchronously.
            settings.putString("START_SESSION_SERVER_IDS", serverId);
            settings.commit();
        }
    }
}
