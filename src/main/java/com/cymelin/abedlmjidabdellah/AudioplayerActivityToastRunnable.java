/*
 * Runnable that dismisses the player's dialog 3 and shows a long toast from the
 * unable_to_get_track_info string.
 */
package com.cymelin.abedlmjidabdellah;

import android.widget.Toast;

final class AudioplayerActivityToastRunnable implements Runnable {

    
    final AudioplayerActivity player;

    AudioplayerActivityToastRunnable(AudioplayerActivity activity) {

        super();
        player = activity;

    }

    @Override
    public final void run() {

        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();

    }
}
