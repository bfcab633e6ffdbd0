/*
 * Pairs a YouTube Data API playlist item with a bitmap in two public fields.
 */
package com.pritedor.pritedor;

import android.graphics.Bitmap;

import com.google.api.services.youtube.model.PlaylistItem;

public class YoutubeItem {
    public PlaylistItem playlistItem;
    public Bitmap bmp;
}
