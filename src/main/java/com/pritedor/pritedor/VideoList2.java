/*
 * Builds each row of the playlists list from a YoutubePlaylist, taking its title and date as
 * ready-made text rather than from an API snippet as VideoList does.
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
 * Rows of the playlists list: thumbnail, title and date.
 */
public class VideoList2 extends ArrayAdapter<YoutubePlaylist> {
    public VideoList2(Context context, List<YoutubePlaylist> items) {
        super(context, R.layout.list_row, items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // view is null only when the list has no row to recycle; a recycled row has its thumbnail,
        // title and date all overwritten below, so no old values remain.
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_row, parent, false);
        YoutubePlaylist item = getItem(position);
        ((ImageView) view.findViewById(R.id.thumbnail)).setImageBitmap(item.bmp);
        ((TextView) view.findViewById(R.id.title)).setText(item.title);
        ((TextView) view.findViewById(R.id.date)).setText(item.date);
        return view;
    }
}
