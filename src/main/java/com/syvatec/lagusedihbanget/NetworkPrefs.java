package com.syvatec.lagusedihbanget;

/**
 * Whether the cache may use the network. The app has no setting that restricts it, so downloads
 * and deletes are always allowed.
 */
public final class NetworkPrefs {

    private NetworkPrefs() {
    }

    public static boolean isEnabled() {
        return true;
    }
}
