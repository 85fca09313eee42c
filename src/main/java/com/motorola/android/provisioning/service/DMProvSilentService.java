/*
 * Starts a ThreadSilentProcess worker unless one is already alive. The worker handles the next
 * queued message, then stops the service.
 */
package com.motorola.android.provisioning.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.motorola.android.provisioning.process.Log;

public class DMProvSilentService extends Service {

  private final String TAG = "PROV_SILENT_SVC";
  
  private ThreadSilentProcess thread = null;
  
  public class LocalBinder extends Binder { }
  private final IBinder mBinder = new LocalBinder();
  
  @Override
  public void onCreate() {
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Log.isLoggable(android.util.Log.DEBUG))
      Log.dbg(TAG, "Service 'DMProvSilentService' started");
    
    // Repeated starts while a worker runs are absorbed by that worker. Starts after it ends get a
    // fresh one.
    if (null == thread || !thread.isAlive()) {
      thread = new ThreadSilentProcess(this);
      thread.start();
    }
    
    return START_NOT_STICKY;
  }
  
  @Override
  public void onDestroy() {
    // Clearing the reference means the first start after a new creation always builds a new worker
    // rather than checking the old thread.
    thread = null;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

}
