package com.valvaLin;

/**
 * The listener's download choices. The app has no settings screen for them, so both stay at
 * their defaults: downloaded files are kept and used, and queued downloads go on.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    /** Downloaded files may be kept in, and played from, the cache. */
    public static boolean isKeepDownloadsEnabled() {
        return true;
    }

    /** Downloads left QUEUED are started again when a screen finds them. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
