package com.pritedor.pritedor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import youtube.YouTubeStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as Android would, under Robolectric, against the YouTube Data API
 * stand-in of stubs/ (mvn -q test -Dtest=StartApp, -Dchannel=path for another channel file).
 * It prints what the main screen lists and saves a picture of it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        YouTubeStandIn api = standIn();
        Intent main = splash();
        // The splash opens the main screen once the first thumbnails are in; wait for the rest,
        // as a slower hand-over would, so that the screen shows them.
        waitFor(() -> Globals.reader.finished2 && Globals.reader2.finished2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.vlist);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.title)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.date)).getText() + "  "
                    + (((ImageView) row.findViewById(R.id.thumbnail)).getDrawable() != null ? "thumbnail" : "no thumbnail"));
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-screen.png");
        api.stop();
    }

    /** Starts the stand-in with the channel file and points the app's readers at it. */
    static YouTubeStandIn standIn() throws Exception {
        YouTubeStandIn api = new YouTubeStandIn(System.getProperty("channel", "stubs/youtube/channel.json"));
        pointAt(api.rootUrl());
        return api;
    }

    static void pointAt(String rootUrl) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("rootUrl", rootUrl).commit();
    }

    /** Launches Splashscreen and runs the main looper until it opens the next activity, whose intent it returns. */
    static Intent splash() {
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 20000);
    }

    /** Runs the main looper, moving its clock, until the condition holds or the time has passed. */
    static void waitFor(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
