/*
 * Runnable that closes the player's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.cymelin.abedlmjidabdellah;

import android.widget.Toast;

/**
 * Could not get track info for some reason.
 */

final class Audioplayer_1581776666_8c1466a6afToastRunnable implements Runnable {
    final Audioplayer_1581776666_8c1466a6af player;

    Audioplayer_1581776666_8c1466a6afToastRunnable(Audioplayer_1581776666_8c1466a6af player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
