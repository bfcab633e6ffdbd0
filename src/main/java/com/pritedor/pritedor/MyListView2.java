/*
 * Shows the channel's playlists in a ListView, loads later pages on scroll, and opens a tapped
 * playlist in a browser. The scroll listener's loadMore takes Globals.reader2, starts a new
 * MyYoutubeReader2 with its nextPageToken, and polls every 100 ms until that reader's finished
 * flag is set. It then appends the playlists, stores the new reader in Globals.reader2 so the next
 * load continues from its token, and polls finished2 to refresh once thumbnails are decoded.
 * Globals.reader2 must hold a reader and setAdapter must run before the first load or tap.
 */
package com.pritedor.pritedor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class MyListView2{
    MainActivity base;
    ListView list;
    VideoList2 adapter;
    MyYoutubeReader2 r1;
    MyYoutubeReader2 r2;
    EndlessScrollListener esl;
        public MyListView2(MainActivity base) {
            super();
            this.base = base;
            list = (ListView) base.findViewById(R.id.vlist);
            list.setFastScrollEnabled(true);
            // Ten is the buffer: a load starts once no more than ten playlists remain below the
            // visible ones.
            esl = new EndlessScrollListener(10,base) {
                @Override
                public void loadMore(int page, int totalItemsCount) {
                    r1 = Globals.reader2;
                    r2 = new MyYoutubeReader2(MyListView2.this.base);
                    // Only continues when the current reader has built its playlists; otherwise
                    // the call does nothing.
                    if (r1.finished) {
                        adapter.notifyDataSetChanged();
                        String nextPageToken = r1.nextPageToken;
                        r2 = new MyYoutubeReader2(MyListView2.this.base);
                        r2.execute(nextPageToken);
                        // A null token makes the new reader return at once with no playlists, and
                        // last stops the progress bar from reappearing.
                        if (nextPageToken==null)
                        {
                            last=true;
                        }
                        // Both handlers bind to the thread running onScroll, so the polls and
                        // adapter updates run on the UI thread.
                        final Handler h=new Handler();
                        final Handler h2=new Handler();
                        // Poll until the next page has been read, then append it
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!r2.finished)
                                    h.postDelayed(this, 100);
                                else {
                                    // Empty when the reader had no more pages or hit a network
                                    // error, so nothing is appended then.
                                    for (YoutubePlaylist i:r2.items) {
                                        adapter.add(i);
                                    }
                                    adapter.notifyDataSetChanged();
                                    progressBar.setVisibility(View.GONE);
                                    // Storing the new reader globally moves paging forward, since
                                    // the next loadMore reads its nextPageToken.
                                    Globals.reader2=r2;
                                    if (Globals.reader2.nextPageToken==null)
                                    {
                                        last=true;
                                    }
                                    // Refresh again once all thumbnails are loaded
                                    h2.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // finished2 is set after thumbnails, or straight away
                                            // on a null token or network error, so the poll ends
                                            // whenever the reader stops.
                                            if (!Globals.reader2.finished2)
                                                h2.postDelayed(this,100);
                                            else {
                                                // Rechecked here so last is still set once
                                                // thumbnails are done.
                                                if (Globals.reader2.nextPageToken==null)
                                                {
                                                    last=true;
                                                }
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }, 500);
                                }
                            }
                        }, 500);
                    }
                }
            };
        }
        public void setAdapter(VideoList2 adapter)
        {
            this.adapter=adapter;
            list.setAdapter(adapter);
        }
        /**
         * Attaches the scroll listener and tap handler; call after setAdapter, since both use
         * adapter.
         */
        public void setup() {
            list.setOnScrollListener(esl);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The playlist id from the tapped row; a NullPointerException here is
                        // printed and the tap ignored.
                        String playlistId = adapter.getItem(position).id;
                        watchYoutubePlaylist(playlistId);
                    }
                    catch (NullPointerException e) {e.printStackTrace();}
                }

            });
        }
        /**
         * Opens the playlist's web page; when no app can handle it, the exception is swallowed and
         * nothing happens.
         */
        public void watchYoutubePlaylist(String id) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/playlist?list="+id));
                base.startActivity(intent);
                base.overridePendingTransition(R.anim.enter, R.anim.exit);
            } catch (ActivityNotFoundException ex) {
            }
        }
    }
