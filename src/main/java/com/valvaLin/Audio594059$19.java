package com.valvaLin;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio594059$19 implements Runnable {


    Audio594059$19(final Audio594059 audio594059) {
        owner = audio594059;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio594059 owner;
}
