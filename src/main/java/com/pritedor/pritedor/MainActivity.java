/*
 * Builds both lists at start-up from the item lists that the two Globals readers hold, and shows
 * the uploads. The options menu re-attaches either adapter and then runs setup. It also flips the
 * notificationsEnabled preference that the new-upload check reads. Both list views live as long as
 * the activity, so switching back and forth reuses the same adapters and their items.
 */
package com.pritedor.pritedor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Lists the uploads first; the options menu switches to the playlists and back, and turns the
 * new-upload notifications on or off.
 */
public class MainActivity extends ActionBarActivity {
    MyListView videos;
    MyListView2 playlists;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        playlists = new MyListView2(this);
        // The playlists adapter is only stored here; nothing shows it until the menu picks the
        // playlists.
        playlists.adapter = new VideoList2(this, Globals.reader2.items);
        videos = new MyListView(this);
        videos.setAdapter(new VideoList(this, Globals.reader.items));
        videos.setup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Same default as MyNotifier: notifications are on until turned off here.
        menu.findItem(R.id.action_notifications).setChecked(sharedPreferences.getBoolean("notificationsEnabled", true));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_videos:
                // Re-attaches the adapter kept in the view's adapter field and runs setup again,
                // in the same order as onCreate does.
                videos.setAdapter(videos.adapter);
                videos.setup();
                return true;
            case R.id.action_playlists:
                playlists.setAdapter(playlists.adapter);
                playlists.setup();
                return true;
            case R.id.action_notifications:
                // The flipped state is the one stored, so the next menu build reads it back; apply
                // writes in the background.
                item.setChecked(!item.isChecked());
                sharedPreferences.edit().putBoolean("notificationsEnabled", item.isChecked()).apply();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
