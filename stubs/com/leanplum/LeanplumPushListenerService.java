// Stand-in for the Leanplum SDK's push listener service of Google's old push service (no registry
// serves it any longer): a service that hands each push it is started with to onMessageReceived,
// which passes the payload on to the served leanplum-push handling.
package com.leanplum;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class LeanplumPushListenerService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start_id)
    {
        if (intent != null && intent.getExtras() != null)
        {
            onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
        }
        stopSelf(start_id);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data)
    {
        LeanplumPushService.handleNotification(this, data);
    }
}
