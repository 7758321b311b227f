/*
 * Runs when track info cannot be got: it closes dialog 3 and shows a long toast, leaving every
 * info field and showTrackInfo unchanged.
 */
package com.cymelin.abedlmjidabdellah;

import android.widget.Toast;

final class Audioplayer_1581776475_e453750c47ToastRunnable implements Runnable {
	
  final Audioplayer_1581776475_e453750c47 outer;

	Audioplayer_1581776475_e453750c47ToastRunnable(Audioplayer_1581776475_e453750c47 audioplayer) {
    outer = audioplayer;
  }

  @Override
  public final void run() {
    // Dialog 3 closes before the toast.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
