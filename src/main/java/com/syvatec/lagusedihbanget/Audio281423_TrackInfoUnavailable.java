package com.syvatec.lagusedihbanget;

import android.widget.Toast;

final class Audio281423_TrackInfoUnavailable implements Runnable {
    final Audio281423 activity;
    
    Audio281423_TrackInfoUnavailable(final Audio281423 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
