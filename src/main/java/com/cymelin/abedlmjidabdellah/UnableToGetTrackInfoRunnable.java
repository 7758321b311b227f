/*
 * Removes dialog 3 from the player and shows a long toast saying the track info could not be
 * fetched.
 */
package com.cymelin.abedlmjidabdellah;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audioplayer_1581776620_a2de2f8868 player;

	UnableToGetTrackInfoRunnable(final Audioplayer_1581776620_a2de2f8868 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		// The player serves as the Context for the toast.
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
