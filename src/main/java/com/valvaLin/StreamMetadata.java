package com.valvaLin;

import android.text.Html;

/** What a live stream's server tells of itself on its Shoutcast-style status page, 7.html. */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** Non-zero while the server is on the air. */
    public int status;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String songTitle;

    private StreamMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one instance that stands for no info; screens compare with it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the line "CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE" from the body of
     * the page; null when the page holds no such line.
     */
    static StreamMetadata parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            StreamMetadata metadata = new StreamMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
