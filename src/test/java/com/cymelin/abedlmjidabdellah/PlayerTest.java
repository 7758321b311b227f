/*
 * Robolectric tests of the player screen, run once for each of seven activity classes,
 * AudioplayerActivity and its subclasses, through a parameterized runner. Each test saves a
 * playlist of test-host URLs with Playlist.PlaylistLoader under the screen's playlist file name,
 * starts the activity and waits until every adapter item has a row. It then taps and long-presses
 * rows and reads back the status line, fetch error, dialogs and toasts, along with the bound
 * AudioCacheService's view of which files are cached.
 */
package com.cymelin.abedlmjidabdellah;

import static com.cymelin.abedlmjidabdellah.TestSupport.app;
import static com.cymelin.abedlmjidabdellah.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player screen and its six variants share their jobs; each test runs on all seven. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The first parameter, the class's simple name, labels each run.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> activities() {
        List<Object[]> parameters = new ArrayList<>();
        for (Class<?> activity : Arrays.asList(AudioplayerActivity.class, Audioplayer_1581776225_2b3acfdaa0.class,
            Audioplayer_1581776391_b8f3b24c83.class, Audioplayer_1581776475_e453750c47.class,
            Audioplayer_1581776557_94a20dea17.class, Audioplayer_1581776620_a2de2f8868.class,
            Audioplayer_1581776666_8c1466a6af.class)) {
            parameters.add(new Object[] {activity.getSimpleName(), activity});
        }
        return parameters;
    }

    private final Class<? extends AudioplayerActivity> type;
    private TestSupport.AudioHost host;
    private AudioCacheService cache;

    /**
     * The name argument only labels the run; the class is what start() builds.
     */
    public PlayerTest(String name, Class<? extends AudioplayerActivity> type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        host = new TestSupport.AudioHost();
        // The screen's taps are checked through this cache's lookups of the tapped URLs.
        cache = TestSupport.bindCache();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Saves a playlist of the test host's files, which the screen then loads. */
    private void savePlaylist(String... files) throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        // Titles are "Title of " plus the file name, which the shown rows and the status line are
        // compared with.
        for (String file : files) playlist.tracks.add(new AudioItem(host.url(file), "Title of " + file, "About " + file, "music"));
        // Written with the same loader and file name that the screen reads at start.
        new Playlist.PlaylistLoader(playlist).save(app(), AudioplayerActivity.PLAYLIST_FILE);
    }

    private AudioplayerActivity start() throws Exception {
        AudioplayerActivity activity = Robolectric.buildActivity(type).setup().get();
        RecyclerView list = TestSupport.trackList(activity);
        // Waits until each adapter item has a row, so child indexes match playlist positions.
        waitFor(() -> list.getChildCount() > 0 && list.getChildCount() == list.getAdapter().getItemCount());
        return activity;
    }

    private static String[] shownTracks(AudioplayerActivity activity) {
        RecyclerView list = TestSupport.trackList(activity);
        String[] shown = new String[list.getChildCount()];
        // Each row is a TextView whose first line is the track's title.
        for (int i = 0; i < shown.length; i++) shown[i] = ((TextView) list.getChildAt(i)).getText().toString().split("\n")[0];
        return shown;
    }

    private static TextView track(AudioplayerActivity activity, int position) {
        return (TextView) TestSupport.trackList(activity).getChildAt(position);
    }

    /** The screen's status line, above the track list. */
    private static String status(AudioplayerActivity activity) {
        ViewGroup screen = (ViewGroup) TestSupport.trackList(activity).getParent();
        // The status line is the first child of the track list's parent.
        return ((TextView) screen.getChildAt(0)).getText().toString();
    }

    /** Taps the track and waits until its file is cached. */
    private String tapAndCache(AudioplayerActivity activity, int position) throws Exception {
        // Only positions 0 and 1 may be passed: the playlists here put tagged.mp3 and untagged.mp3
        // there.
        String url = host.url(new String[] {"tagged.mp3", "untagged.mp3"}[position]);
        track(activity, position).performClick();
        // Waits on the cache rather than on the player, so the returned path already holds the
        // file.
        waitFor(() -> cache.isItemCached(url));
        return cache.getItemFilePath(url);
    }

    /** Long-presses the track: dialog 3 shows, then gives way to dialog 2, whose text this gives. */
    private String infoDialog(AudioplayerActivity activity, int position) throws Exception {
        // Cleared so that the progress dialog is the first one shown after the long press.
        ShadowDialog.reset();
        track(activity, position).performLongClick();
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress instanceof ProgressDialog);
        // Polls until a later dialog replaces the progress dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        // Robolectric's removeDialog forgets dialog 3 without dismissing it, so only dialog 2's
        // coming after it can be seen here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startListsThePlaylist() throws Exception {
        AudioplayerActivity first = start();
        // With no saved playlist, the screen lists the bundled titles array.
        assertArrayEquals(app().getResources().getStringArray(R.array.titles), shownTracks(first));
        // The first start's save runs on the manager's thread: the test's playlist goes in after it.
        waitFor(() -> AudioplayerPlaylistManager.getStatus(app()) == PlaylistStatus.SAVED);
        // The default test screen gets one column.
        assertEquals(1, ((GridLayoutManager) TestSupport.trackList(first).getLayoutManager()).getSpanCount());

        savePlaylist("tagged.mp3");
        // w900dp is past the 600 dp that ScreenUtils.isWideScreen asks for, and the grid then gets
        // two columns.
        RuntimeEnvironment.setQualifiers("w900dp-h600dp");
        AudioplayerActivity second = start();
        assertArrayEquals(new String[] {"Title of tagged.mp3"}, shownTracks(second));
        assertEquals(2, ((GridLayoutManager) TestSupport.trackList(second).getLayoutManager()).getSpanCount());
    }

    @Test
    public void tapFetchesAndPlaysAndKeepsFailures() throws Exception {
        savePlaylist("tagged.mp3", "untagged.mp3", "page.html");
        AudioplayerActivity activity = start();
        String path = tapAndCache(activity, 0);
        // Polls the playing service until its player exists and is playing.
        waitFor(() -> TestSupport.service(AudioService.class).player != null
            && TestSupport.service(AudioService.class).player.isPlaying());
        assertArrayEquals(TestSupport.AudioHost.TAGGED, Files.readAllBytes(new File(path).toPath()));
        assertEquals("Playing: Title of tagged.mp3", status(activity));

        // The HTML page is refused, and its error appears as a second line under the playing
        // status.
        track(activity, 2).performClick();
        waitFor(() -> activity.fetchError() != null);
        assertTrue(activity.fetchError(), activity.fetchError().startsWith("Unacceptable content type text/html"));
        assertEquals("Playing: Title of tagged.mp3\n" + activity.fetchError(), status(activity));

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be restored later.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        track(activity, 1).performClick();
        String notStarted = app().getString(R.string.download_not_started);
        // With no network, the error is set at once, before any download, so no wait is needed.
        assertEquals(notStarted, activity.fetchError());

        // The plain states of a fetch that works leave the kept message.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        tapAndCache(activity, 1);
        waitFor(() -> status(activity).startsWith("Playing: Title of untagged.mp3"));
        // Even after this fetch plays, fetchError still holds the earlier message.
        assertEquals(notStarted, activity.fetchError());
    }

    @Test
    public void longPressShowsTrackInfo() throws Exception {
        savePlaylist("tagged.mp3", "untagged.mp3", "page.html");
        AudioplayerActivity activity = start();
        String artist = app().getString(R.string.label_artist) + ": ";
        // Tapping first caches the file, so that its ID3 tags can be read.
        String taggedPath = tapAndCache(activity, 0);
        String tagged = infoDialog(activity, 0);
        // The tagged file's artist and album each show on their own line.
        assertTrue(tagged, tagged.contains(artist + "Test Artist\n"));
        assertTrue(tagged, tagged.contains(": Test Album\n"));

        tapAndCache(activity, 1);
        String untagged = infoDialog(activity, 1);
        // The untagged file shows an empty artist, along with its file name.
        assertTrue(untagged, untagged.contains(artist + "\n"));
        assertTrue(untagged, untagged.contains("untagged.mp3"));

        // Not cached: no tags to read, only what the playlist says.
        String notCached = infoDialog(activity, 2);
        assertTrue(notCached, notCached.contains(artist + "\n"));
        assertTrue(notCached, notCached.contains("page.html"));

        // Three bytes in place of the cached file make reading its tags fail, so a toast shows
        // instead of the info dialog.
        Files.write(new File(taggedPath).toPath(), new byte[] {1, 2, 3});
        ShadowToast.reset();
        track(activity, 0).performLongClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
