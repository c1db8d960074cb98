package com.syvatec.lagusedihbanget;

/**
 * The settings the screens' cache sync tasks follow. The app offers no way to change them.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Downloaded tracks whose file is still there stay flagged as downloaded.
     */
    public static boolean keepDownloads() {
        return true;
    }

    /**
     * Tracks still QUEUED (for example after a restart) are queued for download again.
     */
    public static boolean autoQueue() {
        return true;
    }
}
