/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.syvatec.lagusedihbanget;

import android.widget.Toast;

final class Audio281420_TrackInfoUnavailable implements Runnable {
    final Audio281420 activity;

    Audio281420_TrackInfoUnavailable(Audio281420 activity) {
        this.activity = activity;
    }

    @Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
