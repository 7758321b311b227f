package com.cymelin.abedlmjidabdellah;

import android.widget.Toast;

final class Audioplayer_1581776391_b8f3b24c83ToastRunnable
        implements Runnable
{
    final Audioplayer_1581776391_b8f3b24c83 outer;

    Audioplayer_1581776391_b8f3b24c83ToastRunnable(Audioplayer_1581776391_b8f3b24c83 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);

        // Dialog 3 is removed first so it does not stay up behind the message.
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
