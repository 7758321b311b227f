/*
 * Removes the owner's dialog with id 3 and shows a long toast with the unable_to_get_track_info
 * string, using the owner as the Context.
 */
package com.cymelin.abedlmjidabdellah;

import android.widget.Toast;

final class Audioplayer_1581776225_2b3acfdaa0ToastRunnable implements Runnable
{
    private final Audioplayer_1581776225_2b3acfdaa0  owner;

    Audioplayer_1581776225_2b3acfdaa0ToastRunnable(final Audioplayer_1581776225_2b3acfdaa0 o)
    {
        this.owner = o;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
