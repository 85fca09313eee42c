/*
 * Worker that handles one DMProvMsgHandlerService start. It first waits for the worker of the
 * previous start, then reads a function code and two string flags from that start's intent. It
 * passes them to MsgReceiverProc, and finally stops the service with its own start id.
 */
package com.motorola.android.provisioning.service;

import android.content.Intent;

import com.motorola.android.provisioning.MsgReceiverProc;
import com.motorola.android.provisioning.process.Log;

public class ThreadDMProvMsgHandler extends Thread {

  private final String TAG = "PROV_DM_PROV_MSG_PROC";

  private final DMProvMsgHandlerService service;
  private final Intent intent;
  private final Thread previous;
  private final int startId;
  
  public ThreadDMProvMsgHandler(DMProvMsgHandlerService service, Intent intent,
      Thread previous, int startId) {
    this.service = service;
    this.intent = intent;
    this.previous = previous;
    this.startId = startId;
  }
  
  @Override
  public void run() {
    if (Log.isLoggable(android.util.Log.DEBUG))
      Log.dbg(TAG, "Working thread 'ThreadDMProvMsgHandler' started");
    
    try {
      // The earlier start's worker finishes first.
      if (previous != null) previous.join();
      // A missing function code arrives as -1 and is passed on unchanged to startProc.
      int functionCode = intent.getIntExtra("function_code", -1);
      String strNewMsgArrived = intent.getStringExtra("is_new_message_flag");
      String strQueueEmpty = intent.getStringExtra("queue_empty_flag");
      
      // Both flags are required. A missing flag, or any text other than exactly "true" or "false",
      // throws, so MsgReceiverProc is never run for that intent.
      boolean newMsgArrived = strToBool(strNewMsgArrived);
      boolean queueEmpty = strToBool(strQueueEmpty);
      
      MsgReceiverProc msgReceiverProc = new MsgReceiverProc(service, newMsgArrived, queueEmpty);
      msgReceiverProc.startProc(functionCode);
    }
    catch (Exception e) {
      Log.err(TAG, "Error during Data Processing in the ThreadDMProvMsgHandler", e);
    }
    finally {
      // The service stops on success and on every failure, including bad flags, unless a later
      // start came in.
      service.stopSelf(startId);
    }
    
    if (Log.isLoggable(android.util.Log.DEBUG))
      Log.dbg(TAG, "Working thread 'ThreadDMProvMsgHandler' ended");
  }

  /**
   * The match is case-sensitive: "true" gives true, "false" gives false, and "True", "" or null
   * throw.
   */
  private boolean strToBool(String str) throws Exception {
    if ("true".equals(str) || "false".equals(str))
      return "true".equals(str);
    else
      throw new Exception("Failed to convert string to boolean.");
  }
}
