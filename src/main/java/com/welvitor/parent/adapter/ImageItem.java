/*
 * Holds one image's timestamp, shown as milliseconds, and URL for ImageAdapter; a null or empty
 * URL makes the adapter show a placeholder.
 */
package com.welvitor.parent.adapter;

/**
 * Image item class.
 */
public class ImageItem {

    private static final String logTag = ImageItem.class.getSimpleName();

    private long timestamp;
    private String url;

    public ImageItem(long timestamp, String url) {
        this.timestamp = timestamp;
        this.url = url;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }
}
