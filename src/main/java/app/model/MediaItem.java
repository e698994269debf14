/*
 * A plain record read by FileDownloader, which fetches url, saves under fileName and picks image
 * or video from type.
 */
package app.model;

/**
 * One media file to download: its url, the name to save it under and its type (0 photo, 1 video).
 */
public class MediaItem {
    public String url;
    public String title;
    public String fileName;
    public int type;

    public MediaItem(String url, String title, String fileName, int type) {
        this.url = url;
        this.title = title;
        this.fileName = fileName;
        this.type = type;
    }
}
