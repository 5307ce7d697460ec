/*
 * Calls the app's Firebase messaging service directly and checks where each incoming push ends up.
 * A screen in front shows a snackbar. With no screen in front the push becomes a system
 * notification that opens the splash screen. Classroom mode, or a message with no title and body,
 * produces nothing. A new token is stored. `setUp` builds the service and takes the shadow
 * notification manager. `push` feeds a message and then idles the main looper, so broadcasts and
 * UI work finish before any assertion. The snackbar test first moves `NotificationShowReceiver` to
 * the end of the receiver order.
 */
package com.fennovio.fennovio.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fennovio.fennovio.PreLogin.SplashActivity;
import com.fennovio.fennovio.PreLogin.TermsActivity;
import com.fennovio.fennovio.TestSupport;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private Context app;
    private FennovioFirebaseMessagingService service;
    /**
     * Shadow of the app's notification manager; `size()` counts posted notifications, so a
     * notification replaced under the same id still counts as one.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        // Clearing default preferences removes any `classroom_mode` or `device_id` value before
        // each test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        service = Robolectric.buildService(FennovioFirebaseMessagingService.class).create().get();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * On Android a registered receiver runs before a manifest receiver of the same priority in an
     * ordered broadcast; Robolectric keeps registration order, so the manifest one is moved last.
     */
    private void manifestReceiverLast() {
        // The loop walks a copy, since the calls inside it change the app's set of registered
        // receivers.
        List<ShadowApplication.Wrapper> all = new ArrayList<>(shadowOf((Application) app).getRegisteredReceivers());
        for (ShadowApplication.Wrapper w : all) {
            if (w.getBroadcastReceiver() instanceof NotificationShowReceiver) {
                app.unregisterReceiver(w.getBroadcastReceiver());
                // Registering again with the same filter puts this receiver after every other
                // registered one, including any registered by the open screen.
                app.registerReceiver(w.getBroadcastReceiver(), w.getIntentFilter());
            }
        }
    }

    private void push(String title, String body) {
        // Title, body and a one-entry data map go straight into `onMessageReceived`, with no
        // Firebase transport involved.
        service.onMessageReceived(new RemoteMessage(title, body, Collections.singletonMap("assessment", "11")));
        // Idling runs the broadcast and any posted UI work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messageOnVisibleScreenShowsSnackbarInsteadOfNotification() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // Without this reorder the notification receiver would see the broadcast before the
        // resumed terms screen could take it.
        manifestReceiverLast();
        push("Fennovio", "Mr D Hughes set you a new test");
        // "New test" in the terms screen's text means the snackbar was shown there.
        assertTrue(TestSupport.texts(terms.getWindow().getDecorView()).contains("New test"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void messageWithNoScreenShowsSystemNotification() {
        // A screen that has gone to the background no longer takes the message.
        ActivityController<TermsActivity> terms = Robolectric.buildActivity(TermsActivity.class).setup().pause().stop();
        push("Fennovio", "Mr D Hughes set you a new test");
        assertFalse(TestSupport.texts(terms.get().getWindow().getDecorView()).contains("New test"));
        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(0);
        assertEquals("Fennovio", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mr D Hughes set you a new test", shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification starts `SplashActivity`, read from the intent saved in its
        // `PendingIntent`.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // The notification must be posted on the channel named by the
        // `default_notification_channel_id` string resource.
        assertEquals(app.getString(com.fennovio.fennovio.R.string.default_notification_channel_id), shown.getChannelId());

        // A second message replaces the first (fixed id 0).
        push("Fennovio", "Another test");
        assertEquals(1, notifications.size());
        assertEquals("Another test", notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void classroomModeOrDataOnlyMessageIsDropped() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // With `classroom_mode` on, this first push must be dropped.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("classroom_mode", true).commit();
        push("Fennovio", "Mr D Hughes set you a new test");
        // Switched back off, so the second push is dropped only because its title and body are
        // null.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("classroom_mode", false).commit();
        push(null, null);
        assertFalse(TestSupport.texts(terms.getWindow().getDecorView()).contains("New test"));
        // Neither push left a snackbar or a notification.
        assertEquals(0, notifications.size());
    }

    @Test
    public void newTokenIsStoredAsDeviceId() {
        // `onNewToken` stores the token under `device_id`, the key the login tests read.
        service.onNewToken("token-42");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("token-42", prefs.getString("device_id", null));
    }
}
