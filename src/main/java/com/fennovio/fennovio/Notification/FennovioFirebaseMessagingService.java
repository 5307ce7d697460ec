/*
 * Handles Firebase Cloud Messaging callbacks. A message with a notification payload, while
 * classroom mode is off, becomes a system Notification that goes out in an ordered broadcast
 * limited to holders of the app's PRIVATE permission. A receiver earlier in the order, such as the
 * one in NotificationFilterActivity, can change the result code. NotificationShowReceiver posts
 * the notification only if the code is still RESULT_OK. New registration tokens are saved as
 * device_id in the default preferences and set as a Crashlytics custom key.
 */
package com.fennovio.fennovio.Notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fennovio.fennovio.PreLogin.SplashActivity;
import com.fennovio.fennovio.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FennovioFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.i("EduFbMessagingService", "onMessageReceived called");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // With classroom mode on, a notification message falls through to the data-payload branch
        // below, which only logs, so nothing is shown.
        if(remoteMessage.getNotification() != null && !preferences.getBoolean("classroom_mode", false)) {
            String message = remoteMessage.getNotification().getBody();
            String title = remoteMessage.getNotification().getTitle();
            Log.i("EduFbMessagingService", "Remote message has a notification payload");
            Log.i("EduFbMessagingService", "onMessageReceived called with message body: "+message+" and title: "+title);

            Notification notification = this.buildNotification(message, title);

            Intent intent = new Intent("com.fennovio.fennovio.action_show_notification");
            intent.putExtra("notification", notification);
            // RESULT_OK is the starting result code; it stays the signal to post the notification
            // unless an earlier receiver replaces it with RESULT_CANCELED.
            sendOrderedBroadcast(intent, "com.fennovio.fennovio.PRIVATE",
                    null, null, Activity.RESULT_OK, null, null);
        } else if(remoteMessage.getData().size() > 0) {
            // Data-only messages are logged and otherwise ignored.
            Log.i("EduFbMessagingService", "Remote message has a data payload");
        }
    }


    @Override
    public void onNewToken(String token) {
        Log.i("EduFbMessagingService", "onNewToken called with token: "+token);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // apply writes the token in the background; readers of device_id see it in memory right
        // away.
        preferences.edit().putString("device_id", token).apply();
        FirebaseCrashlytics.getInstance().setCustomKey("device_id", token);
    }


    private Notification buildNotification(String message, String title) {
        Intent intent = new Intent(this, SplashActivity.class);
        // Tapping the notification opens SplashActivity. CLEAR_TOP removes activities above an
        // existing instance, and FLAG_ONE_SHOT lets the pending intent fire only once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        // The builder and the channel below use the same resource id, so the notification lands in
        // the channel created here.
        String notificationChannelId = getString(R.string.default_notification_channel_id);
        String notificationChannelName = getString(R.string.default_notification_channel_name);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, notificationChannelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setColor(getResources().getColor(R.color.purple_100))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every build. Creating a channel whose id already exists does not reset its
            // importance.
            NotificationChannel channel = new NotificationChannel(notificationChannelId,
                    notificationChannelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        return notificationBuilder.build();
    }
}
