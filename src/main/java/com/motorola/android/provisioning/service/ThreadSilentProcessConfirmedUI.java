/*
 * Runs the confirmed-UI update path of MainProcess and records its outcome in the MainProcess
 * cache. Result code 1 maps to state 30, 3 to 31, and any other code to 22. The content text is
 * then derived from the process's OMA CP message and saved. An exception saves state 29 with no
 * content instead. Either way the OMAClientProvisioning activity is opened and the service stops.
 */
package com.motorola.android.provisioning.service;

import android.content.Intent;

import com.motorola.android.provisioning.OMAClientProvisioning;
import com.motorola.android.provisioning.process.Log;
import com.motorola.android.provisioning.process.MainProcess;
import com.motorola.android.provisioning.process.MessageParser;

public class ThreadSilentProcessConfirmedUI extends Thread {

  private final String TAG = "PROV_SILENT_PROC_CONF_UI";

  private final DMProvSilentServiceConfirmedUI service;
  
  public ThreadSilentProcessConfirmedUI(DMProvSilentServiceConfirmedUI service) {
    this.service = service;
  }
  
  @Override
  public void run() {
    if (Log.isLoggable(android.util.Log.DEBUG))
      Log.dbg(TAG, "Working thread 'ThreadSilentProcessConfirmedUI' started");
    
    MainProcess process = new MainProcess(service);
    try {
      int confirmResult = process.startUpdatesFromServiceConfirmedUI();
      // Any result other than 1 or 3, including negative or unexpected codes, falls through to
      // state 22.
      if (1 == confirmResult)
        process.setLastState(30);
      else if (3 == confirmResult)
        process.setLastState(31);
      else
        process.setLastState(22);
      
      // The content is built for every result code, not just success, from the message held by the
      // process after the update run.
      process.setContentAsString(MessageParser.getContentAsString(
              process.getOmacpMessage(), service));
      process.saveStateToCache();
    }
    catch (Exception e) {
      Log.err(TAG, "Error during Data Processing in the ThreadSilentProcessConfirmeUI", e);
      process.setLastState(29);
      process.setContentAsString(null);
      // The failure state is still cached before the finally block opens the activity.
      process.saveStateToCache();
    } finally {
      Intent intent = new Intent(service, OMAClientProvisioning.class);
      // An activity launched from a Service needs NEW_TASK.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      service.startActivity(intent);
      service.stopSelf();
    }
    
    if (Log.isLoggable(android.util.Log.DEBUG))
      Log.dbg(TAG, "Working thread 'ThreadSilentProcessConfirmedUI' ended");
  }

}
