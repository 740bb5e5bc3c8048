package com.valvaLin;

import android.widget.Toast;

/**
 * Dismisses the getting-track-info dialog and reports that track info could not be fetched.
 */
final class Audio593691_TrackInfoUnavailable implements Runnable {
    final Audio593691 activity;

    Audio593691_TrackInfoUnavailable(final Audio593691 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio593691.IDD_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
