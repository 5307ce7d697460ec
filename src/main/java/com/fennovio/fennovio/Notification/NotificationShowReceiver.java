/*
 * Posts the Notification from the 'notification' extra, but only if the ordered broadcast still
 * carries RESULT_OK, meaning no earlier receiver cancelled it.
 */
package com.fennovio.fennovio.Notification;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

public class NotificationShowReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("NotificationShowRec","NotificationShowReceiver onReceive called");
        if(this.getResultCode() != Activity.RESULT_OK) {
            Log.i("NotificationShowRec","NotificationShowReceiver result code is not ok." +
                    " Broadcast cancelled by a NotificationFilterActivity");
        } else {
            Notification notification = intent.getParcelableExtra("notification");
            // The fixed id 0 makes each new notification replace the previous one instead of
            // stacking.
            NotificationManagerCompat.from(context).notify(0, notification);
        }
    }
}
