/*
 * A mutable holder; selected starts false until set from outside.
 */
package app.model;

/**
 * One saved picture in the downloads grid; selected marks it in selection mode.
 */
public class ImageItem {
    public String path;
    public boolean selected;

    public ImageItem(String path) {
        this.path = path;
    }
}
