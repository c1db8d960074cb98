package com.syvatec.lagusedihbanget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. This minimal version holds what the playlist model and the managers
 * need; the playback issue completes it.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
