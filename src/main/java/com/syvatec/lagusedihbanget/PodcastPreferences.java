package com.syvatec.lagusedihbanget;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type stored under PLAYER_TYPE, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.syvatec.lagusedihbanget.PodcastPreferences", Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
