/*
 * Static slots holding the latest video and playlist readers used for paging.
 */
package com.pritedor.pritedor;

public class Globals {
    public Globals() {}
    public static MyYoutubeReader reader;
    public static MyYoutubeReader2 reader2;
}
