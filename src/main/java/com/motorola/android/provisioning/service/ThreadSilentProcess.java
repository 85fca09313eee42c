/*
 * Processes the next queued provisioning message without showing a UI. Messages tagged with the
 * "M" suffix, which DMSIMProvService stores, go to SIM provisioning. All others go to silent
 * update processing with MessageParser's silent flag set. Afterwards the flag is reset, a queue
 * check is broadcast and the service stops.
 */
package com.motorola.android.provisioning.service;

import android.content.Intent;

import com.motorola.android.provisioning.process.Log;
import com.motorola.android.provisioning.process.MainProcess;
import com.motorola.android.provisioning.process.MessageParser;
import com.motorola.android.provisioning.process.MessageRetriver;

public class ThreadSilentProcess extends Thread {
  
  private final String TAG = "PROV_SILENT_PROC";

  private final DMProvSilentService service;
  
  public ThreadSilentProcess(DMProvSilentService service) {
    this.service = service;
  }
  
  @Override
  public void run() {
    if (Log.isLoggable(android.util.Log.DEBUG))
      Log.dbg(TAG, "Working thread 'ThreadSilentProcess' started");
    
    try {
      MainProcess mainProcess = new MainProcess(service);
      boolean isSIMProv = MessageRetriver.getIsNextMsgHasSuffix(service, "M");
      if (isSIMProv)
        mainProcess.startSIMProvFromService();
      else {
        // The static flag is shared process-wide. It is set only for this path and is always reset
        // in the finally block.
        MessageParser.IS_SILENT_PROC = true;
        mainProcess.startUpdatesFromService();
      }
    }
    catch (Exception e) {
      Log.err(TAG, "Error during Data Processing in the ThreadSilentProcess", e);
      // On failure the top message is removed, so the failed message is not left at the head of
      // the queue for the next check.
      MessageRetriver.removeTopMessage(service);
    }
    finally {
      MessageParser.IS_SILENT_PROC = false; // To finish silent processing
      // Broadcast on both success and failure, so the next queued message, if any, gets a turn.
      Intent intent = new Intent("com.motorola.android.provisioning.CHECK_MSG_QUEUE");
      service.sendBroadcast(intent);
      service.stopSelf();
    }
    
    if (Log.isLoggable(android.util.Log.DEBUG))
      Log.dbg(TAG, "Working thread 'ThreadSilentProcess' ended");
  }

}
