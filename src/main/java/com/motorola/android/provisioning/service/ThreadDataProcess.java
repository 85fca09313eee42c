/*
 * Applies an OMA CP message held in the MainProcess cache. The worker restores MainProcess from
 * that cache and saves every update in the message through MessageParser. It then writes state 30
 * and a text rendering of the message back to the cache. On any exception it writes state 29 with
 * no content instead. In both cases it opens the OMAClientProvisioning activity and stops the
 * service.
 */
package com.motorola.android.provisioning.service;

import android.content.Intent;

import com.motorola.android.provisioning.OMAClientProvisioning;
import com.motorola.android.provisioning.apps.OmacpMessage;
import com.motorola.android.provisioning.process.Log;
import com.motorola.android.provisioning.process.MainProcess;
import com.motorola.android.provisioning.process.MessageParser;

public class ThreadDataProcess extends Thread {
  
  private final String TAG = "PROV_DATA_PROC";

  private final DMProvDataProcessService service;
  
  public ThreadDataProcess(DMProvDataProcessService service) {
    this.service = service;
  }
  
  @Override
  public void run() {
    if (Log.isLoggable(android.util.Log.DEBUG))
      Log.dbg(TAG, "Working thread 'ThreadDataProcess' started");
    
    MainProcess process = new MainProcess(service);
    try {
      // The process must be restored from the cache before getOmacpMessage, or there is no message
      // to apply.
      process.setFromCache(process.getCache());
      OmacpMessage omacpMessage = process.getOmacpMessage();
      MessageParser.saveAllUpdates(omacpMessage, service); // Save all updates
      // The message object is stored back after saveAllUpdates, so the cached state includes
      // whatever that call collected on it.
      process.setOmacpMessage(omacpMessage);               // Save collected updates object
      
      process.setLastState(30);
      process.setContentAsString(MessageParser.getContentAsString(omacpMessage, service));
      // The cache is written before the activity is started in the finally block, so the stored
      // state and content are already saved.
      process.saveStateToCache();
    }
    catch (Exception e) {
      process.setLastState(29);
      process.setContentAsString(null);
      process.saveStateToCache();
      Log.err(TAG, "Error during Data Processing in the DMProvDataProcessService", e);
    } finally {
      Intent intent = new Intent(service, OMAClientProvisioning.class);
      // NEW_TASK is required when an activity is started from a Service context rather than an
      // Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      service.startActivity(intent);
      service.stopSelf();
    }
    
    if (Log.isLoggable(android.util.Log.DEBUG))
      Log.dbg(TAG, "Working thread 'ThreadDataProcess' ended");
  }

}
