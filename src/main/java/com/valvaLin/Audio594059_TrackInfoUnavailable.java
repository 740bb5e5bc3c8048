/*
 * Runnable that closes the owner's dialog 3 and shows a long toast reporting that track info could
 * not be fetched.
 */
package com.valvaLin;

import android.widget.Toast;

final class Audio594059_TrackInfoUnavailable implements Runnable {


    Audio594059_TrackInfoUnavailable(final Audio594059 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio594059 owner;
}
