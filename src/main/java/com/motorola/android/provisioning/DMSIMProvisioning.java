/*
 * Detects whether the current SIM is the one seen last time, by comparing its serial number with
 * the one stored under "SERNUM" in default shared preferences, and can start DMSIMProvService.
 * validateSIM returns true only on a match; on a mismatch it stores the current serial, so the
 * next call with the same SIM matches. MsgReceiverProc starts SIM provisioning when validation
 * fails.
 */
package com.motorola.android.provisioning;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.motorola.android.provisioning.process.Log;
import com.motorola.android.provisioning.service.DMSIMProvService;

public class DMSIMProvisioning {
   
    private final String TAG = "PROV_DMSIM";
    // Context
    private final Context context;
  
    //Shared Preference to hold a serial_number
    private final SharedPreferences sharedPref;
    /**
     * Created once in the constructor and reused, so the remove and put in validateSIM are applied
     * together by a single commit.
     */
    private final SharedPreferences.Editor editor;
       
        public DMSIMProvisioning(Context _context){
            super();
            this.context = _context;            
            sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            editor = sharedPref.edit();
        }
        
        public void startSIMProvService() {
            Intent intent = new Intent(context, DMSIMProvService.class);
            // startService returns null when the service cannot be found, and the failure is only
            // logged.
            ComponentName cn = context.startService(intent); 
            if (cn == null)  {
                Log.err(TAG, "From DMSIMProvisioning: Cannot start DM SIM Provisioning service.");
            }
        }
        
        /**
         * Example: with no stored serial and a SIM reading "A", "A" is stored and false is
         * returned; the next call with "A" returns true. If TelephonyManager is missing, or both
         * serials are null, it returns false and writes nothing.
         */
        public boolean validateSIM() {
            boolean result = false;
            
            boolean isChanged = false;
            
            TelephonyManager telephonyManager = 
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String lastSerNum = sharedPref.getString("SERNUM", null);
                String currSerNum = telephonyManager.getSimSerialNumber();
                
                if (lastSerNum != null && currSerNum != null && lastSerNum.equals(currSerNum)) {
                    result = true;                   
                } else {
                    // When both serials exist but differ, the remove and put are committed
                    // together, leaving the new serial stored.
                    if (lastSerNum != null) {
                        //Remove lastSer Num
                        editor.remove("SERNUM");
                        isChanged = true;
                    }
                    
                    if (currSerNum != null) {
                        //Write currSerNum
                        editor.putString("SERNUM", currSerNum);
                        isChanged = true;                        
                    }
                    
                    // Commits only when something was queued, so preferences are not rewritten
                    // when there is nothing to change.
                    if (isChanged) {
                        editor.commit();
                    }                    
                }
            }
            return result;
        }
}// DMSIMProvisioning
