/*
 * Tests the Playlist loader and expander directly, without a service. A loader set to CANCELLED
 * before load reports cancelled and yields no playlist. An expander cancelled before addTracks
 * adds nothing. A truncated JSON file makes load throw IOException and leaves the loader marked
 * failed with no playlist.
 */
package com.cymelin.abedlmjidabdellah;

import static com.cymelin.abedlmjidabdellah.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;

/** How the playlist's loader and expander stop: cancelled, or on a file that can't be read. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Test
    public void cancelledLoaderAndExpanderStop() throws Exception {
        Playlist saved = new Playlist("id", "title");
        saved.tracks.add(new AudioItem("file", "title", "description", "music"));
        new Playlist.PlaylistLoader(saved).save(app(), "saved.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state field is set before load, so the load starts out already cancelled.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(app(), "saved.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app()));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.cancel();
        String[] one = {"one"};
        // Each of the four arrays holds one entry, so an expander that was not cancelled would
        // have added one track.
        assertEquals(0, expander.addTracks(one, one, one, one).build().tracks.size());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void unreadableFileFailsTheLoad() throws Exception {
        // The JSON stops after its first key, so parsing it fails.
        Files.write(app().getFileStreamPath("broken.json").toPath(), "{\"id\":".getBytes());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app(), "broken.json");
            // Reached only if load returns normally.
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
            assertNull(loader.getPlaylist(app()));
        }
    }
}
