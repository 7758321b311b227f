/*
 * Builds the launcher activity with the cache service bound and waits until the track list has
 * rows. It prints the title and each row, with line breaks turned into " - ". It then taps the
 * first row and prints the status line. Next it long-presses the first and third rows and prints
 * either a toast or an alert dialog's title and message. Every wait goes through
 * TestSupport.waitFor, which also delivers started service intents, so the activity's background
 * work finishes without a device.
 */
package com.cymelin.abedlmjidabdellah;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command, not a test: runs the launcher activity under Robolectric against
 * the audio host of stubs/ and prints what its screen shows, after a tap and after long presses.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
    @Test
    public void show() throws Exception {
        TestSupport.reset();
        // Bound before the activity is built, so its bindService call gets this cache instance.
        TestSupport.bindCache();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView list = TestSupport.trackList(activity);
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        // The status line is taken as the first child of the list's parent.
        TextView status = (TextView) ((ViewGroup) list.getParent()).getChildAt(0);
        System.out.println("\n== " + activity.getTitle() + ": the tracks ==");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println((i + 1) + ". " + ((TextView) list.getChildAt(i)).getText().toString().replace("\n", " - "));
        }

        list.getChildAt(0).performClick();
        TestSupport.waitFor(() -> status.getText().length() > 0);
        System.out.println("\n== After a tap on track 1, the status line ==\n" + status.getText());

        for (int track : new int[] {0, 2}) {
            // Both shadows are cleared so the check below sees only what this press brings up.
            ShadowDialog.reset();
            ShadowToast.reset();
            list.getChildAt(track).performLongClick();
            // ProgressDialog is a subclass of AlertDialog, so it is excluded; the wait ends on a
            // real dialog or on a toast.
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                || ShadowToast.getTextOfLatestToast() != null);
            System.out.println("\n== After a long press on track " + (track + 1) + " ==");
            // When both a toast and a dialog appeared, the toast is printed.
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            } else {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                System.out.println(shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
            }
        }
        System.out.println();
    }
}
