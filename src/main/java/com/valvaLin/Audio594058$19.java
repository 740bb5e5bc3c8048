package com.valvaLin;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio594058$19 implements Runnable {
    final Audio594058 activity;

    Audio594058$19(final Audio594058 audio594058) {
        this.activity = audio594058;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
