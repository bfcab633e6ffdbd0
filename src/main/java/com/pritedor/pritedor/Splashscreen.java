package com.pritedor.pritedor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;

public class Splashscreen extends ActionBarActivity {
    PendingIntent pendingIntent;
    final Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // First check runs 3 s after onCreate, then every 100 ms. The readers are assigned below,
        // before the main thread can run this check. It stops when the splash is destroyed.
        // Poll until both readers have finished before opening the main screen
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent i = new Intent(Splashscreen.this, MainActivity.class);
                if (Globals.reader.finished1 && Globals.reader2.finished) {
                    i.putExtra("fromSplash", true);
                    startActivity(i);
                    finish();
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        }, 3000);
        Intent myIntent = new Intent(this, MyReceiver.class);
        // FLAG_CANCEL_CURRENT drops any earlier intent with this request code, so relaunching
        // replaces the alarm instead of adding one.
        pendingIntent = PendingIntent.getBroadcast(this, 14443, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Does not wake the device: first fire about a minute from now, then roughly hourly.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000 * 60, AlarmManager.INTERVAL_HOUR, pendingIntent);
        Globals.reader = new MyYoutubeReader(this);
        Globals.reader.notify=false;
        Globals.reader2 = new MyYoutubeReader2(this);
        Globals.reader.MAX_RESULTS= 28;
        Globals.reader2.MAX_RESULTS= 28;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // The thread pool lets both readers run at once, since plain execute runs tasks
            // serially on these versions.
            Globals.reader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ".");
            Globals.reader2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ".");
        }
        else
        {
            Globals.reader.execute(".");
            Globals.reader2.execute(".");
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
