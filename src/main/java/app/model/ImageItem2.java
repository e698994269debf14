/*
 * Holds only a file path, which ImageAdapter2 reads when binding.
 */
package app.model;

/**
 * One picture in the main screen's recent list.
 */
public class ImageItem2 {
    public String path;

    public ImageItem2(String path) {
        this.path = path;
    }
}
