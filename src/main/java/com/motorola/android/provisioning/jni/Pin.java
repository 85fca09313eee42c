package com.motorola.android.provisioning.jni;

import android.util.Log;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of Pin authentication for provisioning messages.
 * MAC is received as a 40 bytes HEX string.
 */
public class Pin {
   
   /**
    * Verifies userpin authentiocation.
    * @param PIN User authentication PIN
    * @param macHex MAC for verification
    * @param msgBody Message body for MAC calculation
    * @return True if calculated and received MAC are the same, false otherwise
    */
   public static boolean verifyUserPin(final byte[] PIN, final byte[] macHex, final byte[] msgBody) {
      
      boolean res = false;
      // An empty PIN passes isUserPinValid, but SecretKeySpec rejects an empty key. The exception
      // is caught and false is returned.
      final byte[] key = PIN;
      
      if (isUserPinValid(key)) {
         
         try 
         {
            Mac macCalc = Mac.getInstance("HMACSHA1");
            Key sk = new SecretKeySpec(key, "SHA1");
            macCalc.init(sk);
            byte[] macCalcBytes = macCalc.doFinal(msgBody);
            // compressMac turns the 40 hex characters into 20 bytes, the HMAC-SHA1 length. An
            // odd-length MAC yields null, and the comparison then fails.
            res = Arrays.equals(compressMac(macHex), macCalcBytes);
         }
         catch (Exception e) 
         {
            Log.e("ProvPin", "Failed to calculate HMAC for USERPIN");
         }         
      }
      
      return res;
   }
   
   /**
    * Verifies networkpin authentiocation.
    * @param netwPin Network authentication PIN
    * @param macHex MAC for verification
    * @param msgBody Message body for MAC calculation
    * @return True if calculated and received MAC are the same, false otherwise
    */
   public static boolean verifyNetwPin(final byte[] netwPin, final byte[] macHex, final byte[] msgBody) {
      
      boolean res = false;
      
      try 
      {
         Mac macCalc = Mac.getInstance("HMACSHA1");
         // The network PIN digits are packed into semi-octets before being used as the key.
         Key sk = new SecretKeySpec(toSemiOctet(netwPin), "SHA1");
         macCalc.init(sk);
         byte[] macCalcBytes = macCalc.doFinal(msgBody);
         res = Arrays.equals(compressMac(macHex), macCalcBytes);
      }
      catch (Exception e) 
      {
         Log.e("ProvPin", "Failed to calculate HMAC for NETWPIN");
      }   
      
      return res;
   }
   
   /**
    * Verifies user network pin authentiocation.
    * @param userPin User authentication PIN
    * @param netwPin Network authentication PIN
    * @param macHex MAC for verification
    * @param msgBody Message body for MAC calculation
    * @return True if calculated and received MAC are the same, false otherwise
    */
   public static boolean verifyUserNetwPin(final byte[] userPin, final byte[] netwPin, final byte[] macHex, final byte[] msgBody) {      
      
      boolean res = false;         
      
      if (isUserPinValid(userPin)) {
         // The key is the packed network PIN followed by the user PIN's ASCII digits, in that
         // order.
         byte[] netwPinSemiOctet = toSemiOctet(netwPin);
         byte[] pin = new byte[netwPinSemiOctet.length + userPin.length];
         System.arraycopy(netwPinSemiOctet, 0, pin, 0, netwPinSemiOctet.length);
         System.arraycopy(userPin, 0, pin, netwPinSemiOctet.length, userPin.length);
         
         try 
         {
            Mac macCalc = Mac.getInstance("HMACSHA1");
            Key sk = new SecretKeySpec(pin, "SHA1");
            macCalc.init(sk);
            byte[] macCalcBytes = macCalc.doFinal(msgBody);
            res = Arrays.equals(compressMac(macHex), macCalcBytes);
         }
         catch (Exception e) 
         {
            Log.e("ProvPin", "Failed to calculate HMAC for NETWPIN");
         }   
      }
      
      return res;
   }
   
   /**
    * Verifies UserPinMac authentiocation.
    * @param pin Concatenated PIN and MAC
    * @param msgBody Message body for PIN and MAC calculation
    * @return True if calculated and received PIN and MAC are verified, false otherwise
    */
   public static boolean verifyUserPinMac(final byte[] pin, final byte[] msgBody) {
      
      boolean res = false;
      
      // The PIN must be non-empty, of even length, all digits and at most 40 long, as the
      // HMAC-SHA1 gives 20 bytes to check digits against. Its first half is the key and its
      // second half is the expected digits.
      if (isUserPinValid(pin) && pin.length > 0 && (pin.length % 2 != 1) && pin.length <= 40) {
         
         int L = pin.length/2;      
         final byte[] K = new byte[L];
         final byte[] m = new byte[L];
         System.arraycopy(pin, 0, K, 0, L);
         System.arraycopy(pin, L, m, 0, L);
         
         byte[] M = null;
         
         try 
         {
            Mac macCalc = Mac.getInstance("HMACSHA1");
   
            Key sk = new SecretKeySpec(K, "SHA1");
            macCalc.init(sk);
            M = macCalc.doFinal(msgBody);
         }
         catch (Exception e) 
         {
            Log.e("ProvPin", "Failed to calculate HMAC for USERPINMAC");
         }
         
         if (M != null) {
            for (int i = 0; i < L; i++)
            {
               // Each expected digit must equal the matching HMAC byte (unsigned) modulo 10, as
               // an ASCII digit. The first mismatch returns false.
               if (m[i] != ((M[i] & 0xFF) % 10 + 48)) return false;
            }         
            res = true;
         } else {
            Log.e("ProvPin", "Methog doFinal() returns null");
         }
      }
      
      return res;
   }
   
   /**
    * Validates digital pin. 
    * @param pin byte array of pin
    * @return True if PIN is correct, false otherwise
    */
   public static boolean isUserPinValid(final byte[] pin) {
      boolean res = false;
      int len = pin.length;

      if (len <= 64)
      {
         for (int i = 0; i < len; i++)
         {
            if (pin[i] < 0x30 || pin[i] > 0x39) return false;
         }         
         res = true;
      }
      return res;
   }
   
   /**
    * Any byte that is not a hex digit becomes 0.
    */
   private static byte fromHexToByte(byte value) {
      if (value >= 0x30 && value <= 0x39) return (byte) (value - 0x30);
      if (value >= 0x41 && value <= 0x46) return (byte) (value - 'A' + 10);
      if (value >= 0x61 && value <= 0x66) return (byte) (value - 'a' + 10);
      return 0;
   }
   
   /**
    * Pairs of hex characters become one byte each, so "A5" gives 0xA5. Odd lengths return null.
    */
   private static byte[] compressMac(final byte[] mac) {
      
      byte[] res;
      
      if (mac.length % 2 > 0) {
         res = null;
      } else {
         res = new byte[mac.length/2];
         int resIndex = 0;
         for (int i = 0; i < mac.length; i += 2) {
            byte before = fromHexToByte(mac[i]);
            byte after = fromHexToByte(mac[i+1]);
            res[resIndex++] = (byte) (((before << 4) & 0xF0) | after);
         }
      }
      
      return res;
   }
   
   /**
    * Packs ASCII digits two per byte, with the earlier digit in the low nibble. The first byte's
    * low nibble is 0x09 for odd length and 0x01 for even. "123" gives {0x19, 0x32}. "1234" gives
    * {0x11, 0x32, 0xF4}, with the unused high nibble set to F.
    */
   private static byte[] toSemiOctet(final byte[] array) {
      final int size = array.length;
      byte[] res = new byte[size/2+1];
      int resIndex = 0;
      if (size % 2 == 1) {
         res[resIndex] = 0x09;
      } else {
         res[resIndex] = 0x01;
      }
      
      for (int i = 0; i < size; i++) {
         if (i % 2 == 0) {
            byte val = (byte) (res[resIndex] & 0x0F);
            res[resIndex++] = (byte) ((((array[i] - '0') << 4) & 0xF0) | val);
         } else {
            res[resIndex] = (byte) (array[i] - '0');
         }
      }    
      // Fill last 4 bits with 0xf0
      if (size % 2 == 0) {
         byte val = (byte) (res[resIndex] & 0x0F);      
         res[resIndex] = (byte) (0xF0 | val);
      }

      return res;
   }
   
}
