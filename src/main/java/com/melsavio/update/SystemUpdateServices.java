/*
 * Runs a background update check when started with the check-without-UI action, and ignores any
 * other start.
 */
package com.melsavio.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by AlarmReceiver to check for an update with no screen shown.
 */
public class SystemUpdateServices extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.melsavio.update.CHECK_UPDATE_WITHOUT_UI".equals(intent.getAction())) {
            SystemUpdateHelper.getInstance(this).checkForBackGround();
        }
        // Not sticky: if the process is killed, the service is not restarted on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
