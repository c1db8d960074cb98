package com.syvatec.lagusedihbanget;

import android.widget.Toast;

final class Audio281424$19 implements Runnable {
    final Audio281424 activity;

    Audio281424$19(Audio281424 audio281424) {
        this.activity = audio281424;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
