/*
 * Closes dialog 3 and shows a long toast that track info is unavailable, changing no info field or
 * flag.
 */
package com.cymelin.abedlmjidabdellah;

import android.widget.Toast;

final class Audioplayer_1581776557_94a20dea17ToastRunnable implements Runnable {
    final Audioplayer_1581776557_94a20dea17 player;

    Audioplayer_1581776557_94a20dea17ToastRunnable(Audioplayer_1581776557_94a20dea17 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
