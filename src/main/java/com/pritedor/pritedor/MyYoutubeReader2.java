/*
 * Fetches one page of the channel's playlists, with the channel id taken from resources. It builds
 * a YoutubePlaylist for each entry holding its title, date and id, then fetches the thumbnails.
 * finished becomes true once playlists are usable and finished2 once the thumbnails are set;
 * MyListView2 polls both instead of using the task's result. Passing "." asks for the first page
 * and null means there are no more pages.
 */
package com.pritedor.pritedor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistListResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MyYoutubeReader2 extends AsyncTask<String,Void,List<YoutubePlaylist>> {
    public long MAX_RESULTS=15;
    YouTube yt;
    public long threshold=1;
    int retry = 0;
    /**
     * Polled from the UI thread; finished marks playlists ready, finished2 marks thumbnails done
     * or the run stopped.
     */
    public boolean finished=false,finished2=false, notify=false;
    String APIKEY;
    String chId, appname;
    String pageToken;
    public List<YoutubePlaylist> items;
    String nextPageToken;
    public Context context;
    SharedPreferences sharedPreferences;
    public  MyYoutubeReader2(Context context){
        super();
        HttpTransport httpTransport = new NetHttpTransport();
        JsonFactory jsonFactory = new GsonFactory();
        this.context=context;
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        APIKEY=context.getString(R.string.apikey);
        appname=context.getPackageName();
        chId=context.getString(R.string.channelId);
        yt = new YouTube.Builder(httpTransport, jsonFactory, new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {}})
                .setRootUrl(sharedPreferences.getString("rootUrl", YouTube.DEFAULT_ROOT_URL))
                .setApplicationName(appname).build();
        items = new ArrayList<YoutubePlaylist>();
        pageToken=""; 
        // A fresh reader's token asks for the first page when passed to execute.
        nextPageToken=".";
        retry = 0;
    }

    /**
     * Fills thumbnails by position, pairing the nth response entry with items[n]; this holds
     * because items starts empty and doInBackground adds one entry per response item in the same
     * order.
     */
    public void getBitmaps(PlaylistListResponse response)
    {
        int ctr=0;
        for (Playlist i:response.getItems()) {
            // Playlists without a thumbnail get the app icon
            if (!i.getSnippet().getThumbnails().getDefault().getUrl().equals("https://i.ytimg.com/vi/default.jpg"))
            items.get(ctr++).bmp = getBitmap(i);
            else
                items.get(ctr++).bmp = BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher);
        }
        finished2=true;
    }

    /**
     * Returns null when the download fails, leaving that row without a bitmap.
     */
    public Bitmap getBitmap(Playlist item)
    {
        Bitmap bmp = null;
        try {
            URL url = new URL(item.getSnippet().getThumbnails().getDefault().getUrl());
            InputStream in=url.openConnection().getInputStream();
            bmp= BitmapFactory.decodeStream(in);
            in.close();
            } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    @Override
    protected List<YoutubePlaylist> doInBackground(String... params) {
        try {
            finished=finished2=false;
            pageToken=params[0];
            // No more pages; both flags are set at once so pollers stop waiting.
            if (pageToken==null)
            {
                finished=finished2=true;
                return null;
            }
            // An empty token asks the API for the first page.
            if (pageToken.equals("."))
                pageToken="";
            YouTube.Playlists.List playlistsList=yt.playlists().list("snippet");
            playlistsList.setChannelId(chId);
            playlistsList.setKey(APIKEY);
            playlistsList.setMaxResults(MAX_RESULTS);
            playlistsList.setPageToken(pageToken);
            // Only the fields needed for the rows are requested, plus the token for the next page.
            playlistsList.setFields("nextPageToken,items(id,snippet/title,snippet/thumbnails/default/url,snippet/publishedAt)");
            PlaylistListResponse response=playlistsList.execute();
            nextPageToken=response.getNextPageToken();
            int ctr=0;
            for (Playlist i:response.getItems())
            {
                ctr++;
                // Marks the page usable from the second playlist on, before thumbnails are
                // fetched; the later assignment covers pages with zero or one playlist.
                if (ctr>threshold)
                    finished=true;
                YoutubePlaylist pl=new YoutubePlaylist();
                pl.title=i.getSnippet().getTitle();
                // Keeps the first ten characters of the RFC 3339 text, which is the calendar date
                // part.
                pl.date=i.getSnippet().getPublishedAt().toStringRfc3339().substring(0,10);
                pl.id=i.getId();
                items.add(pl);
            }
            getBitmaps(response);
                    finished=true;
            return items;
        } catch (IOException e) {
            e.printStackTrace();
            finished=finished2=true;
            return null;
        }
    }
}
