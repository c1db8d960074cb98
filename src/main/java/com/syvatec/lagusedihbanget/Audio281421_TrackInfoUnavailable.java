/*
 * Failure path for a track info request: closes dialog 3 and shows unable_to_get_track_info as a
 * long toast.
 */
package com.syvatec.lagusedihbanget;

import android.widget.Toast;

final class Audio281421_TrackInfoUnavailable implements Runnable {
    final Audio281421 activity;
    
    Audio281421_TrackInfoUnavailable(final Audio281421 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
