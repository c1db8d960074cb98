/*
 * Failure path for a track info request: closes DIALOG_GETTING_TRACK_INFO and shows
 * unable_to_get_track_info as a long toast.
 */
package com.syvatec.lagusedihbanget;

import android.widget.Toast;

final class Audio281424_TrackInfoUnavailable implements Runnable {
    final Audio281424 activity;

    Audio281424_TrackInfoUnavailable(Audio281424 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio281424.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
