/*
 * Holds date, title and id strings plus a bitmap, all package-private.
 */
package com.pritedor.pritedor;

import android.graphics.Bitmap;

public class YoutubePlaylist {
    String date;
    String title;
    String id;
    Bitmap bmp;
}
