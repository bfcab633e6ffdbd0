package com.pritedor.pritedor;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import youtube.YouTubeStandIn;

import static com.pritedor.pritedor.StartApp.splash;
import static com.pritedor.pritedor.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    YouTubeStandIn api;
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void startStandIn() throws Exception {
        api = StartApp.standIn();
    }

    @After
    public void stopStandIn() {
        api.stop();
    }

    /** Runs the MyNotifier that a receiver started, until it stops itself. */
    void runStartedNotifier() {
        // Idling first lets the receiver's startService be recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyNotifier.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent the receiver sent; waitFor runs the looper
        // until it stops itself, and the assert fails if 20 seconds pass first.
        MyNotifier notifier = Robolectric.buildService(MyNotifier.class, started).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(notifier).isStoppedBySelf());
        assertTrue(shadowOf(notifier).isStoppedBySelf());
    }

    @Test
    public void theAlarmNotifiesOfAnUploadNewerThanTheLatestSeen() {
        splash();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The splash's uploads reader has to finish before the alarm fires, so that the stored
        // latest is already set when the check reads it.
        waitFor(() -> Globals.reader.finished2);
        // The splash has stored the newest upload as the latest seen: nothing newer.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runStartedNotifier();
        // No notification is posted, because the newest upload is not newer than the latest
        // stored.
        assertEquals(0, shadowOf(notifications).size());

        // The latest seen is one upload older: the newest is new.
        long newest = PreferenceManager.getDefaultSharedPreferences(app).getLong("latest", 0);
        // 7 * 24 * 3600 * 1000 = 604800000 ms is seven days, so latest moves back a week and the
        // newest upload becomes newer than it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("latest", newest - 7 * 24 * 3600 * 1000L).commit();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runStartedNotifier();
        // The test expects MyNotifier to post under id 1.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Pritedor", shadowOf(notification).getContentTitle());
        assertEquals("There is a new video!", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification leads back through Splashscreen.
        assertEquals(Splashscreen.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void connectingStartsTheCheck() {
        // No splash runs first in this test, and exactly one notification is expected from the
        // check that the broadcast starts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runStartedNotifier();
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void withNeitherWifiNorMobileDataNoCheckStarts() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only mobile is set here, so the test relies on wifi being reported as disconnected by
        // default.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver is also called directly, as the alarm would call it, so both ways in are
        // checked against the same network state.
        new MyReceiver().onReceive(app, new Intent(app, MyReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // null: no service start was recorded by either way in.
        assertNull(shadowOf(app).getNextStartedService());

        // A device without a mobile radio has no mobile network info at all.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        new MyReceiver().onReceive(app, new Intent(app, MyReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theMenuTurnsTheChecksOff() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, splash()).setup().get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_notifications);
        // Checked, since nothing has stored notificationsEnabled yet and the default is on.
        assertTrue(item.isChecked());
        main.onOptionsItemSelected(item);
        RoboMenu reopened = new RoboMenu(main);
        main.onCreateOptionsMenu(reopened);
        assertFalse(reopened.findItem(R.id.action_notifications).isChecked());

        // The notifier is built and started directly, with no intent, after the switch is turned
        // off.
        MyNotifier notifier = Robolectric.buildService(MyNotifier.class).create().startCommand(0, 1).get();
        assertNull(notifier.yt);
    }
}
