/*
 * Fetches one page of the channel's uploads playlist through the YouTube Data API with the app's
 * key. It wraps each entry as a YoutubeItem, downloads each default thumbnail and keeps the newest
 * publish time in the preference "latest". Callers do not use the task's result; instead they poll
 * finished1 (items usable) and finished2 (thumbnails done). In notify mode it reads only the
 * newest item's date and posts a notification when it is newer than the stored value. Passing "."
 * asks for the first page and null means there are no more pages.
 */
package com.pritedor.pritedor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MyYoutubeReader extends AsyncTask<String,Void, List<YoutubeItem>> {
    /**
     * Page size for normal mode; notify mode asks for one item.
     */
    public long MAX_RESULTS=15;
    YouTube yt;
    /**
     * finished1 is set once more than this many items have been reached, so with 1 the list can
     * show after the first thumbnail is fetched.
     */
    public long threshold=1;
    public boolean finished1=false,finished2=false,finished3=false,notify=false;
    String APIKEY,title,appname;
    String uploadsId;
    String pageToken;
    public List<YoutubeItem> items;
    /**
     * Starts as ".", so a fresh reader's token asks for the first page when passed to execute.
     */
    String nextPageToken;
    public Context context;
    int retry=0;
    SharedPreferences sharedPreferences;
    public MyYoutubeReader(Context context) {
        super();
        HttpTransport httpTransport = new NetHttpTransport();
        JsonFactory jsonFactory = new GsonFactory();
        this.context=context;
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        APIKEY=context.getString(R.string.apikey);
        title=context.getString(R.string.app_name);
        appname=context.getPackageName();
        uploadsId=context.getString(R.string.uploadsId);
        // The request initializer adds nothing; the API root can be overridden with the "rootUrl"
        // preference, otherwise the library default is used.
        yt = new YouTube.Builder(httpTransport, jsonFactory, new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {}})
                .setRootUrl(sharedPreferences.getString("rootUrl", YouTube.DEFAULT_ROOT_URL))
                .setApplicationName(appname).build();
        items = new ArrayList<YoutubeItem>();
        pageToken=""; 
        nextPageToken=".";
        retry = 0;
    }

    /**
     * Runs on the background thread inside doInBackground; at the second item ctr is 2 > 1, so
     * finished1 turns true before that item's download.
     */
    public void getBitmaps()
    {
        int ctr=0;
        for (YoutubeItem i:items) {
            ctr++;
            // Let the list show up once the first thumbnails are in
            if (ctr>threshold)
                finished1 = true;
            try {
                URL url = new URL(i.playlistItem.getSnippet().getThumbnails().getDefault().getUrl());
                InputStream in=url.openConnection().getInputStream();
                i.bmp= BitmapFactory.decodeStream(in);
                in.close();
            } catch (NullPointerException | IOException e) {
                e.printStackTrace();
                i.bmp= BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher);
            }
        }
                finished2 = true;
    }

    @Override
    protected List<YoutubeItem> doInBackground(String... params) {
        try {
            // Flags are reset at start so pollers wait for this run.
            finished1=finished2=finished3=false;
            pageToken=params[0];
            if (pageToken==null)
            {
                finished1=finished2=finished3=true;
                return null;
            }
            // An empty page token asks the API for the first page.
            if (pageToken.equals("."))
                pageToken="";
            YouTube.PlaylistItems.List uploadsList = yt.playlistItems()
                    .list("snippet");
            // Normal mode limits the response to the fields the list shows, plus the token for the
            // next page.
            if (!notify) {
                uploadsList.setFields("nextPageToken,items(snippet/title,snippet/thumbnails/default/url,snippet/publishedAt,snippet/resourceId/videoId)");
                uploadsList.setMaxResults(MAX_RESULTS);
                uploadsList.setPageToken(pageToken);
            }
            else {
                // Notify mode sets no page token, so it always reads the first page, and pageToken
                // stays empty so the stored date below can update.
                uploadsList.setFields("items(snippet/publishedAt)");
                uploadsList.setMaxResults(1L);
            }
            uploadsList.setKey(APIKEY);
            uploadsList.setPlaylistId(uploadsId);
            Log.v("Execute","playlist list");
            PlaylistItemListResponse pl = uploadsList.execute();
            Log.v("Execute","playlist list done");
            nextPageToken=pl.getNextPageToken();
            SharedPreferences.Editor editor=sharedPreferences.edit();
            // Defaults to -1, so on the very first check any dated upload counts as new and
            // triggers a notification.
            long latest=sharedPreferences.getLong("latest",-1);
            for (PlaylistItem i:pl.getItems()) {
                YoutubeItem yti = new YoutubeItem();
                yti.playlistItem=i;
                items.add(yti);
            }
            // Largest publish time on this page in milliseconds; an empty page leaves -1, so
            // nothing is notified or stored.
            long newLatest=-1;
            for (PlaylistItem item:pl.getItems())
            {
                DateTime d=item.getSnippet().getPublishedAt();
                if (d.getValue()>newLatest)
                    newLatest=d.getValue();
            }
            if (notify)
            {
                if (newLatest>latest)
                    notifyUser();
            }
            else {
                getBitmaps();
            }
            // The stored date only changes on a first-page read and only goes up; since the app's
            // own first load also stores it, the notifier stays quiet about uploads already
            // loaded.
            if (pageToken.equals("") && newLatest>latest) {
                editor.putLong("latest", newLatest);
                editor.apply();
            }
            // Set here too for pages with fewer than two items, where getBitmaps never set it.
            finished1=true;
            return items;
        } catch (IOException e) {
            if (!notify)
            {
                Handler h=new Handler(context.getMainLooper());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,"There was a service error. Please try again.",Toast.LENGTH_LONG).show();
                    }
                },2000);
            }
            e.printStackTrace();
            // Set even on failure so pollers stop waiting.
            finished1=finished2=finished3=true;
            return null;
        }
    }
    /**
     * Posts a sound notification that opens Splashscreen in a fresh task and dismisses itself on
     * tap; the fixed id 1 makes a new one replace the previous one.
     */
    public void notifyUser()
    {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText("There is a new video!")
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND);
        Intent resultIntent = new Intent(context, Splashscreen.class);
        // Because clicking the notification opens a new ("special") activity, there's
        // no need to create an artificial back stack.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        }
        else{
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);
        int mNotificationId = 1;
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }
}
