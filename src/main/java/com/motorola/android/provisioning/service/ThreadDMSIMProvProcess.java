/*
 * Worker for DMSIMProvService. It first deletes APN profiles created from earlier SIM settings,
 * then asks the service to read new settings. The old profiles are described in default shared
 * preferences as two newline-joined strings, one of profile names and one of hashes, paired by
 * position. A profile is removed only if it still exists and its current hash equals the recorded
 * one.
 */
package com.motorola.android.provisioning.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.android.provisioning.apps.ApnImpl;
import com.motorola.android.provisioning.apps.GenericImpl;
import com.motorola.android.provisioning.process.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThreadDMSIMProvProcess extends Thread {

  private final String TAG = "PROV_SIM_PROC";

  private final DMSIMProvService service;
  
  public ThreadDMSIMProvProcess(DMSIMProvService service) {
    this.service = service;
  }
  
  @Override
  public void run() {
    if (Log.isLoggable(android.util.Log.DEBUG))
      Log.dbg(TAG, "Working thread 'ThreadDMSIMProvProcess' started");
    
    try {
      // Old records are cleared before the new read is requested, so profiles from the previous
      // SIM are gone before new settings are queued.
      deleteOldSimRecords();
      // This only requests the read. Saving happens later on the service's handler, so this thread
      // may end before any settings are stored.
      service.requestMMCICP();
    }
    catch (Exception e) {
      Log.err(TAG, "Error during Data Processing in the ThreadDMSIMProvProcess", e);
    }
    
    if (Log.isLoggable(android.util.Log.DEBUG))
      Log.dbg(TAG, "Working thread 'ThreadDMSIMProvProcess' ended");
  }

  private void deleteOldSimRecords() {
    deleteOldAPNSimRecords();
  }
  
  private void deleteOldAPNSimRecords() {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(service);
    String keys = sharedPref.getString("APN_SIM_PROF_KEYS", null);
    String values = sharedPref.getString("APN_SIM_PROF_VALS", null);
    
    // Both preference strings must be present. If either is missing, nothing is deleted and
    // nothing is removed from preferences.
    if (null != keys && null != values) {
      Map<String, String> records = parseSimRecords(keys, values);
      // When names and hashes cannot be paired, the preference entries are kept, so the same data
      // is parsed again on the next run.
      if (null == records) {
        Log.err(TAG, "Error during parsing SIM records from properties in the ThreadDMSIMProvProcess");
      } else {
        Iterator<String> iterator = records.keySet().iterator();
        String tmpKey;
        String tmpVal;
        GenericImpl dataWorker = new ApnImpl(service);
        
        while (iterator.hasNext()) {
          tmpKey = iterator.next();
          tmpVal = records.get(tmpKey);
          removeProfileIfRequired(dataWorker, tmpKey, tmpVal);
        }
        
        // The records are cleared after the loop even if some deletions failed or threw, so failed
        // profiles are not retried.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("APN_SIM_PROF_KEYS");
        editor.remove("APN_SIM_PROF_VALS");
        editor.commit();
      }
    } else {
      if (Log.isLoggable(android.util.Log.DEBUG))
        Log.dbg(TAG, "Previous SIM settings don't exist");
    }
  }
  
  private void removeProfileIfRequired(GenericImpl dataWorker, 
          String profUniqueName, String profHash) {
    // A profile whose stored hash differs from the recorded one is left in place, since it has
    // changed since it was recorded.
    if (dataWorker.profileExists(profUniqueName)) {
      String profHashFromDataStore = dataWorker.getProfileHash(profUniqueName);
      if (profHash.equals(profHashFromDataStore)) {
        try {
          // A false result or an exception is only logged, and the loop moves on to the next
          // profile.
          boolean result = dataWorker.deleteProfile(profUniqueName);
          if (!result)
            Log.err(TAG, "Error during deleting SIM profile from data store in the ThreadDMSIMProvProcess");
        }
        catch (Exception e) {
          Log.err(TAG, "Error during deleting SIM profile from data store in the ThreadDMSIMProvProcess", e);
        }
      }
    }
  }
  
  /**
   * Example: keys "a\nb" and values "h1\nh2" give {a=h1, b=h2}. Trailing empty parts are dropped
   * by split, so "a\nb\n" still counts as two. A repeated name keeps its last hash.
   */
  private Map<String, String> parseSimRecords(String keys, String values) {
    String[] keysArr = keys.split("\\n");
    String[] valuesArr = values.split("\\n");
    Map<String, String> records;
    
    if (keysArr.length != valuesArr.length) {
      records = null;
    } else {
      records = new HashMap<String, String>(keysArr.length);
      for (int i = 0; i < keysArr.length; ++i) {
        records.put(keysArr[i], valuesArr[i]);
      }
    }
    
    return records;
  }
}
