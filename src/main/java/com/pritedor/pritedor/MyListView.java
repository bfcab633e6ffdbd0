/*
 * Shows the channel's videos in a ListView, loads later pages as the user scrolls, and opens a
 * tapped video. The scroll listener calls loadMore, which takes the reader stored in
 * Globals.reader, starts a new MyYoutubeReader with that reader's nextPageToken, and polls on the
 * main thread every 100 ms until the new reader's finished1 flag is set. It then appends the new
 * items, hides the progress bar and stores the new reader in Globals.reader, so the next load
 * continues from its token. Globals.reader must hold a reader and setAdapter must run before the
 * first load or tap.
 */
package com.pritedor.pritedor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class MyListView{
    MainActivity base;
    ListView list;
    VideoList adapter;
    MyYoutubeReader r1;
    MyYoutubeReader r2;
    EndlessScrollListener esl;

        /**
         * One intent is reused for every tap; the constructor sets its flags once and
         * watchYoutubeVideo replaces its data each time.
         */
        Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:."));

        public MyListView(MainActivity base) {
            super();
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            this.base = base;
            list = (ListView) base.findViewById(R.id.vlist);
            list.setFastScrollEnabled(true);
            // A buffer of 10 means a load starts once at most ten items remain below the visible
            // ones; with 15 items, 6 visible and the first at position 0, 15 - 6 = 9 <= 0 + 10, so
            // loading starts at once.
            esl = new EndlessScrollListener(10,base) {
                @Override
                public void loadMore(int page, int totalItemsCount) {
                    r1 = Globals.reader;
                    r2 = new MyYoutubeReader(MyListView.this.base);
                    // Only continues when the current reader has produced its items; otherwise
                    // this call does nothing.
                    if (r1.finished1) {
                        adapter.notifyDataSetChanged();
                        String nextPageToken = r1.nextPageToken;
                        r2 = new MyYoutubeReader(MyListView.this.base);
                        r2.execute(nextPageToken);
                        // A null token makes the new reader stop at once with no items, and last
                        // keeps the progress bar from being shown again.
                        if (nextPageToken==null)
                        {
                            last=true;
                        }
                        // These handlers bind to the thread running onScroll, so the polling and
                        // every adapter change happen on the UI thread.
                        final Handler h=new Handler();
                        final Handler h2=new Handler();
                        // Poll until the next page has been read, then append it
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!r2.finished1)
                                    h.postDelayed(this, 100);
                                else {
                                    // The list is empty when the reader got a null token or a
                                    // network error, so nothing is appended in those cases.
                                    for (YoutubeItem i:r2.items) {
                                        adapter.add(i);
                                    }
                                    adapter.notifyDataSetChanged();
                                    progressBar.setVisibility(View.GONE);
                                    // Replacing the shared reader is what advances paging: the
                                    // next loadMore reads this reader's nextPageToken.
                                    Globals.reader=r2;
                                    if (Globals.reader.nextPageToken==null)
                                    {
                                        last=true;
                                    }
                                    else
                                        Log.d("PROGRESS",Globals.reader.nextPageToken);
                                    // Refresh again once all thumbnails are loaded
                                    h2.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The reader sets finished2 after decoding every
                                            // thumbnail, and also on a null token or a network
                                            // error, so this poll always ends once the reader
                                            // stops.
                                            if (!Globals.reader.finished2)
                                                h2.postDelayed(this,100);
                                            else {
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
        public void setAdapter(VideoList adapter)
        {
            this.adapter=adapter;
            list.setAdapter(adapter);
        }
        /**
         * Attaches the scroll listener and tap handler; call it after setAdapter, since both use
         * adapter.
         */
        public void setup() {
            try{
                list.setOnScrollListener(esl);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // A NullPointerException from an item without a snippet or resource id
                            // is printed and the tap is ignored.
                            String vid = adapter.getItem(position).playlistItem.getSnippet().getResourceId().getVideoId();
                            watchYoutubeVideo(vid);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }

                });
            }
            catch (NullPointerException e) {e.printStackTrace();}
        }

        /**
         * Tries the YouTube app's URI scheme first and falls back to the web watch page when no
         * app handles it, using the same enter and exit animations either way.
         */
        public void watchYoutubeVideo(String id) {
            try {
                intent.setData(Uri.parse("vnd.youtube:" + id));
                base.startActivity(intent);
                base.overridePendingTransition(R.anim.enter, R.anim.exit);
            } catch (ActivityNotFoundException ex) {
                // No YouTube app, fall back to the web page
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="+id));
                base.startActivity(intent2);
                base.overridePendingTransition(R.anim.enter, R.anim.exit);
            }
            catch (NullPointerException ex) {ex.printStackTrace();}
        }
 }
