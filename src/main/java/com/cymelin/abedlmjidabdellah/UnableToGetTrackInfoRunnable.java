package com.cymelin.abedlmjidabdellah;

import android.widget.Toast;

/**
 * Removes dialog 3, then shows a long toast. Toast needs a thread with a Looper, so run this
 * there.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audioplayer_1581776620_a2de2f8868 this$0;

	UnableToGetTrackInfoRunnable(final Audioplayer_1581776620_a2de2f8868 runnable) {
		this.this$0 = runnable;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
