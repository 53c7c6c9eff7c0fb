/*
 * On each alarm broadcast, starts SystemUpdateServices with the no-UI check action if
 * MainActivity.checkTime says the chosen interval has passed; otherwise it only calls getState on
 * the SystemUpdateHelper singleton.
 */
package com.melsavio.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (MainActivity.checkTime(context)) {
            Intent i = new Intent(context, SystemUpdateServices.class);
            i.setAction("com.melsavio.update.CHECK_UPDATE_WITHOUT_UI");
            context.startService(i);
        } else {
            SystemUpdateHelper.getInstance(context).getState();
        }
    }

}
