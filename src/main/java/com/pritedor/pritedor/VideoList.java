/*
 * Turns each YoutubeItem into a list_row view showing its bitmap, its title and the day it was
 * published, reusing a recycled row when the list passes one in.
 */
package com.pritedor.pritedor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the uploads list: thumbnail, title and publish date.
 */
public class VideoList extends ArrayAdapter<YoutubeItem> {
    public VideoList(Context context, List<YoutubeItem> items) {
        super(context, R.layout.list_row, items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are inflated unattached because the ListView adds them itself; a reused row has all
        // three fields overwritten below.
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_row, parent, false);
        // The date shown is the first ten characters of the RFC 3339 publish time, its yyyy-MM-dd
        // part.
        YoutubeItem item = getItem(position);
        ((ImageView) view.findViewById(R.id.thumbnail)).setImageBitmap(item.bmp);
        ((TextView) view.findViewById(R.id.title)).setText(item.playlistItem.getSnippet().getTitle());
        ((TextView) view.findViewById(R.id.date)).setText(item.playlistItem.getSnippet().getPublishedAt().toStringRfc3339().substring(0, 10));
        return view;
    }
}
