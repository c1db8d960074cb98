/*
 * Failure path for a track info request: closes DIALOG_GETTING_TRACK_INFO and shows
 * unable_to_get_track_info as a long toast instead.
 */
package com.syvatec.lagusedihbanget;

import android.widget.Toast;

final class Audio281423_TrackInfoUnavailable implements Runnable {
    final Audio281423 activity;
    
    Audio281423_TrackInfoUnavailable(final Audio281423 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio281423.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
