/*
 * Runs one check for a newer upload each time it is started, then stops itself. Each start reads
 * the notificationsEnabled preference, which defaults to true. If no check is running, it starts a
 * MyYoutubeReader in notify mode. It then polls every 500 ms until that reader is done or the time
 * runs out.
 */
package com.pritedor.pritedor;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

public class MyNotifier extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    MyYoutubeReader yt;
    SharedPreferences sharedPreferences;
    boolean notificationsEnabled=true;
    int ctr = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            notificationsEnabled = sharedPreferences.getBoolean("notificationsEnabled", notificationsEnabled);
            Log.d("NOTIFICATION",String.valueOf(notificationsEnabled));
            // ctr is 0 only when no check is running, so a start during a check is ignored.
            if (notificationsEnabled && ctr==0) {
                yt = new MyYoutubeReader(this);
                // Notify mode fetches only the newest item's date and posts a notification instead
                // of loading thumbnails.
                yt.notify = true;
                yt.execute(".");
                final Handler h = new Handler();
                ctr = 1;
                // Stop once the check is done or after about ten seconds
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // ctr starts at 1 and goes up once per poll, so the 20th poll, 10 s after
                        // the start, stops the service even if the reader is not done.
                        if (yt.finished1 || ctr++>=20) {
                            ctr = 0;
                            MyNotifier.this.stopSelf();
                        } else
                            h.postDelayed(this, 500);
                    }
                }, 500);
            }
        }
        catch (NullPointerException ex)
        { }
        // The system is not asked to restart the service after killing it; a later start, such as
        // from the connectivity receivers, runs a new check.
        return Service.START_NOT_STICKY;
    }
}
