/*
 * Starts a ThreadSilentProcessConfirmedUI worker unless one is already alive. That worker stops
 * the service and opens the provisioning activity when it is done.
 */
package com.motorola.android.provisioning.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.motorola.android.provisioning.process.Log;

public class DMProvSilentServiceConfirmedUI extends Service {
   
  private final String TAG = "PROV_SILENT_SVC_CONF_UI";
  
  private ThreadSilentProcessConfirmedUI thread = null;
  
  public class LocalBinder extends Binder { }
  private final IBinder mBinder = new LocalBinder();
  
  @Override
  public void onCreate() {
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Log.isLoggable(android.util.Log.DEBUG))
      Log.dbg(TAG, "Service 'ThreadSilentProcessConfirmedUI' started");
    
    // Only one worker runs at a time. A start during its run is ignored apart from the log line,
    // so the worker never sees that intent.
    if (null == thread || !thread.isAlive()) {
      thread = new ThreadSilentProcessConfirmedUI(this);
      thread.start();
    }
    
    return START_NOT_STICKY;
  }
  
  @Override
  public void onDestroy() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

}
