package com.valvaLin;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio593691$19 implements Runnable {
    final Audio593691 activity;

    Audio593691$19(final Audio593691 audio593691) {
        this.activity = audio593691;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
