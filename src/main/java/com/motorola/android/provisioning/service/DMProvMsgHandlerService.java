package com.motorola.android.provisioning.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.motorola.android.provisioning.process.Log;

public class DMProvMsgHandlerService extends Service {

  private final String TAG = "PROV_MSG_HANDLER_SVC";
  
  private ThreadDMProvMsgHandler thread = null;
  
  public class LocalBinder extends Binder { }
  private final IBinder mBinder = new LocalBinder();
  
  @Override
  public void onCreate() {
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Log.isLoggable(3))
      Log.dbg(TAG, "Service 'DMProvMsgHandlerService' started");
    
    // A start that arrives while the worker is alive is dropped, so its intent extras are never
    // processed.
    if (null == thread || !thread.isAlive()) {
      thread = new ThreadDMProvMsgHandler(this, intent);
      thread.start();
    }

    // The service is not restarted after the process is killed. The worker calls stopSelf when
    // done.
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

}
