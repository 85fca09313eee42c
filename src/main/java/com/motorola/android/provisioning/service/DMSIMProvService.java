/*
 * Reads provisioning settings from the SIM and queues them as a message. On a start with no live
 * worker, a main-thread Handler and one reusable Message are prepared, and the Message is handed
 * to a SIMReaderSimulator. Then ThreadDMSIMProvProcess is started; it clears old SIM-derived APN
 * profiles and calls requestMMCICP. When the handler receives the Message's what code,
 * saveSettingsAndPostIntent stores the settings. finishProc then broadcasts a queue check and
 * stops the service, and it runs on both the success and the failure path.
 */
package com.motorola.android.provisioning.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.motorola.android.provisioning.process.Log;
import com.motorola.android.provisioning.process.MessageRetriver;
import com.motorola.android.provisioning.process.SIMReaderSimulator;
import com.motorola.android.provisioning.process.Util;

public class DMSIMProvService extends Service {
  
  private final String TAG = "PROV_SIM_PROV_SVC";
  /**
   * The handler acts only on messages with this what code. Any other message reaching it is
   * ignored.
   */
  private final int DM_SIM_PROV_MESSAGE = 0xa0b1c2d3;
  private ThreadDMSIMProvProcess thread = null;
  private Handler mHandler = null;
  private SIMReaderSimulator simReader = null;
  private Message message = null;
  
  public class LocalBinder extends Binder { }
  private final IBinder mBinder = new LocalBinder();
  
  @Override
  public void onCreate() {
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Log.isLoggable(android.util.Log.DEBUG))
      Log.dbg(TAG, "Service 'DMSIMProvService' started");
    
    try {
      if (null == thread || !thread.isAlive()) {
        // The handler and the Message must exist before the simulator is built, because the
        // simulator is given the Message at construction.
        initHandler();
        obtainMessage();
        simReader = new SIMReaderSimulator(message);
        thread = new ThreadDMSIMProvProcess(this);
        thread.start();
      }
    }
    catch (Exception e) {
      Log.err(TAG, "Error during starting DMSIMProvService", e);
      // Even when startup fails, the queue check is broadcast and the service stops, so message
      // processing is not left waiting.
      finishProc();
    }
    
    return START_NOT_STICKY;
  }
  
  @Override
  public void onDestroy() {
    thread = null;
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }
  
  private final void initHandler() {
    if (null == mHandler) {
      // The no-argument Handler binds to the looper of the calling thread, which here is the
      // service's main thread. Saving therefore runs there, not on the worker thread.
      mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          if (DM_SIM_PROV_MESSAGE == msg.what) {
            saveSettingsAndPostIntent();
          }
        }
      };
    }
  }
  
  private final void obtainMessage() {
    // The Message is built once and kept for the service's life. Later starts reuse it with the
    // same what code and an Integer 0 payload.
    if (null == message) {
      message = mHandler.obtainMessage(DM_SIM_PROV_MESSAGE, 
              Integer.valueOf(0));
    }
  }
  
  public final void requestMMCICP() {
    simReader.requestMMCICP();
  }
  
  /**
   * Runs on the handler thread. A null result from getMMCICP stores nothing but still finishes the
   * run.
   */
  private final void saveSettingsAndPostIntent() {
    try {
      byte[] settings = simReader.getMMCICP();
      if (null != settings) {
        // Byte 18 is appended before storing. The "M" suffix tags the message so
        // ThreadSilentProcess routes it to startSIMProvFromService.
        settings = Util.addByteToEnd(settings, (byte) 18);
        MessageRetriver.putMessage(this, settings, "M", false);
      }
    }
    catch (Exception e) {
      Log.err(TAG, "Error during getting and saving settings from SIM.", e);
    }
    finally {
      // In the finally block the service always finishes, whether the save fails or there are no
      // settings.
      finishProc();
    }
  }
  
  private void finishProc() {
    Intent intent = new Intent("com.motorola.android.provisioning.CHECK_MSG_QUEUE");
    sendBroadcast(intent);
    stopSelf();
  }

}
