package com.valvaLin;

import android.content.Context;

/** The listener's playback choices; this app offers one player, which streams. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
