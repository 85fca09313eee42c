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
    if (Log.isLoggable(android.util.Log.DEBUG))
      Log.dbg(TAG, "Service 'DMProvMsgHandlerService' started");
    
    // A start that arrives while the worker is alive gets a worker of its own, which waits for
    // the earlier one, so every start's intent extras are processed in turn.
    thread = new ThreadDMProvMsgHandler(this, intent, thread, startId);
    thread.start();

    // The service is not restarted after the process is killed. Each worker calls stopSelf with
    // its start id when done, which stops the service only after the latest start.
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
