package com.valvaLin;

import android.widget.Toast;

/**
 * Dismisses GET_TRACK_INFO_DIALOG and reports that track info could not be fetched.
 */
final class Audio594058_TrackInfoUnavailable implements Runnable {
    final Audio594058 activity;

    Audio594058_TrackInfoUnavailable(final Audio594058 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio594058.GET_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
