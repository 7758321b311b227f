package com.cymelin.abedlmjidabdellah;

import android.widget.Toast;

final class Audioplayer_1581776557_94a20dea17ToastRunnable implements Runnable {
    final Audioplayer_1581776557_94a20dea17 this$0;

    Audioplayer_1581776557_94a20dea17ToastRunnable(Audioplayer_1581776557_94a20dea17 player) {
        this.this$0 = player;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
