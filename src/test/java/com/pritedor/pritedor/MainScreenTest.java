/*
 * Robolectric tests of the main screen, run against a YouTubeStandIn that is started before each
 * test and stopped after it. Most tests run the splash through StartApp.splash, open MainActivity
 * with the intent it started, and then drive the vlist ListView by scrolling, clicking and picking
 * menu items. waitFor runs the main looper until the readers or pollers have done their work. The
 * expected counts fit a channel of 35 uploads and 30 playlists with a first page of 28 rows.
 */
package com.pritedor.pritedor;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

import youtube.YouTubeStandIn;

import static com.pritedor.pritedor.StartApp.splash;
import static com.pritedor.pritedor.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    YouTubeStandIn api;
    MainActivity main;
    ListView list;

    @Before
    public void startStandIn() throws Exception {
        api = StartApp.standIn();
    }

    @After
    public void stopStandIn() {
        api.stop();
    }

    void openMain(Intent fromSplash) {
        // setup runs create, start and resume, so onCreate has attached the uploads adapter before
        // any assertion.
        main = Robolectric.buildActivity(MainActivity.class, fromSplash).setup().get();
        list = (ListView) main.findViewById(R.id.vlist);
    }

    String title(int position) {
        Object item = list.getItemAtPosition(position);
        // Uploads rows are YoutubeItem and playlist rows are YoutubePlaylist, so the title is read
        // from whichever type the list currently shows; any other type would fail the cast.
        return item instanceof YoutubeItem ? ((YoutubeItem) item).playlistItem.getSnippet().getTitle() : ((YoutubePlaylist) item).title;
    }

    void scrollToEnd() {
        // Selecting the last row brings it into view, and the tests expect that to load the next
        // page; waitFor runs the looper until the list reports that row as visible.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
    }

    void pick(int menuItem) {
        // A fresh RoboMenu is filled through onCreateOptionsMenu each time, so the item passed on
        // carries the checked state read from the preferences.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(menuItem));
    }

    /** The main looper runs dry: no poller keeps waiting. */
    void assertPollersStop() {
        // waitFor returns silently at its deadline, so the assert after it is what fails when a
        // task is still scheduled after 5 seconds.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(), 5000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void startOpensTheNewestUploadsAndSchedulesTheAlarm() {
        Intent next = splash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromSplash", false));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(MyReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

        openMain(next);
        // The first load gives 28 rows, newest first: row 0 is Episode 35 and row 27 is Episode 35
        // - 27 = 8.
        assertEquals(28, list.getCount());
        for (int i = 0; i < 28; i++)
            assertEquals("Episode " + (35 - i), title(i));
    }

    @Test
    public void aSplashLeftBeforeTheReadersFinishOpensNothing() {
        // destroy runs straight after setup, before the readers finish; the looper is then idled a
        // further 4 seconds of clock so that any delayed hand-over would have run.
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().destroy().get();
        waitFor(() -> Globals.reader.finished1 && Globals.reader2.finished);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void scrollingToTheEndAppendsTheLastPageThenAsksNoMore() {
        openMain(splash());
        View spinner = main.findViewById(R.id.progressBar2);
        scrollToEnd();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Paging from 28 rows ends at 35, with Episode 1 last at index 34; the spinner shows while
        // the page loads and is gone after it.
        waitFor(() -> list.getCount() > 28);
        assertEquals(35, list.getCount());
        assertEquals("Episode 1", title(34));
        assertEquals(View.GONE, spinner.getVisibility());

        scrollToEnd();
        // Only 2 seconds are waited because nothing more should come; the count staying at 35
        // shows that no further page was appended.
        waitFor(() -> list.getCount() > 35, 2000);
        assertEquals(35, list.getCount());
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void tappingAVideoOpensTheYouTubeAppOrElseTheBrowser() {
        openMain(splash());
        // With checkActivities on, startActivity fails unless some activity resolves the intent,
        // so at first only the browser intent registered next can start.
        shadowOf(main.getApplication()).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=video034"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(browser, new ResolveInfo());
        shadowOf(list).performItemClick(1);
        assertEquals(browser.getData(), shadowOf(main).getNextStartedActivity().getData());

        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:video034"));
        // Once the app intent resolves too, the same click starts it instead of the browser, with
        // the enter and exit animations.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(app, new ResolveInfo());
        shadowOf(list).performItemClick(1);
        assertEquals(app.getData(), shadowOf(main).getNextStartedActivity().getData());
        assertEquals(R.anim.enter, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.exit, shadowOf(main).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void theMenuSwitchesToThePlaylistsWithTheSamePagingAndBack() {
        openMain(splash());
        waitFor(() -> Globals.reader2.finished2);
        pick(R.id.action_playlists);
        assertEquals(28, list.getCount());
        assertEquals("Playlist 1", title(0));
        YoutubePlaylist empty = (YoutubePlaylist) list.getItemAtPosition(2);
        // The playlist at position 2 is expected to have no videos, so its bitmap comes from the
        // launcher icon resource.
        assertEquals(R.mipmap.ic_launcher, shadowOf(empty.bmp).getCreatedFromResId());

        scrollToEnd();
        waitFor(() -> list.getCount() > 28);
        // Playlists page the same way: 28 rows first, then the last 2 for 30.
        assertEquals(30, list.getCount());
        assertEquals("Playlist 30", title(29));
        scrollToEnd();
        // Scrolling to the end again once no page remains must leave no poller scheduled.
        assertPollersStop();

        pick(R.id.action_videos);
        assertEquals(28, list.getCount());
        assertEquals("Episode 35", title(0));
    }

    @Test
    public void tappingAPlaylistOpensItsPage() {
        openMain(splash());
        pick(R.id.action_playlists);
        shadowOf(list).performItemClick(1);
        assertEquals("http://www.youtube.com/playlist?list=PLsample02", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aServiceErrorShowsAToastAndStillOpensTheMainScreen() throws Exception {
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening there,
        // so every request the readers send fails.
        try (ServerSocket free = new ServerSocket(0)) {
            StartApp.pointAt("http://127.0.0.1:" + free.getLocalPort() + "/");
        }
        Intent next = splash();
        assertEquals("There was a service error. Please try again.", ShadowToast.getTextOfLatestToast());
        openMain(next);
        // The main screen still opens, with an empty list.
        assertEquals(0, list.getCount());
    }

    @Test
    public void aPageThatCannotBeReadStillStopsThePollers() {
        openMain(splash());
        api.stop();
        scrollToEnd();
        assertPollersStop();
        assertEquals("There was a service error. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(28, list.getCount());
    }
}
