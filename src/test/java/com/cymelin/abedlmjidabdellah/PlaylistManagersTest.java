/*
 * Runs one parameterized suite over every class in MANAGERS and drives each playlist manager only
 * through reflection and intents, so the same tests fit all of them. setUp reads the action prefix
 * and the extra prefix from the intent that the manager's createLoadIntent builds. It then
 * registers a receiver for the five reply broadcasts. request, broadcast and answer build every
 * name from those two prefixes. Each test starts services through the application, and answer
 * waits through TestSupport until the started service has run and its reply has arrived.
 */
package com.cymelin.abedlmjidabdellah;

import static com.cymelin.abedlmjidabdellah.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The eight playlist managers share one protocol; each test runs it on every manager. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * TestSupport.reset also reads this list and clears a static field named currentPlaylist in
     * each class, so any manager added here must declare that field.
     */
    static final List<Class<?>> MANAGERS = Arrays.asList(AudioplayerPlaylistManager.class,
        Audioplayer_1581776124_21652fcc65_PlaylistManager.class,
        Audioplayer_1581776334_9ec9d59fd8_PlaylistManager.class,
        Audioplayer_1581776391_b8f3b24c83_PlaylistManager.class,
        Audioplayer_1581776475_e453750c47_PlaylistManager.class,
        Audioplayer_1581776557_94a20dea17_PlaylistManager.class,
        Audioplayer_1581776620_a2de2f8868_PlaylistManager.class,
        Audioplayer_1581776666_8c1466a6af_PlaylistManager.class);

    /**
     * The name pattern labels each run with the first parameter, the simple class name; the
     * constructor keeps only the second.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> parameters = new ArrayList<>();
        // Each row holds two values, in the order of the constructor's (name, manager) parameters.
        for (Class<?> manager : MANAGERS) parameters.add(new Object[] {manager.getSimpleName(), manager});
        return parameters;
    }

    private final Class<?> manager;
    /** The prefix of the manager's action and broadcast names, and that of its extras. */
    private String prefix;
    /**
     * Set in setUp by stripping FILENAME from the load intent's extra key; it stays null if no key
     * ends in FILENAME.
     */
    private String extra;
    /**
     * Registered in setUp, after reset, so it hears only this test's replies.
     */
    private TestSupport.Broadcasts broadcasts;

    public PlaylistManagersTest(String name, Class<?> manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() throws Exception {
        // reset must come first: it drops the LocalBroadcastManager singleton, so the receiver
        // registered below goes to a fresh instance with nothing left from earlier tests.
        TestSupport.reset();
        // The file name does not matter here; only the intent's action and extra keys are read.
        Intent load = load("any");
        // For an action such as "x.y.action.LOAD" the prefix becomes "x.y.", so broadcast("ERROR")
        // gives "x.y.broadcast.ERROR".
        prefix = load.getAction().replace("action.LOAD", "");
        // If several keys end in FILENAME, the last one the Bundle yields wins.
        for (String key : load.getExtras().keySet()) if (key.endsWith("FILENAME")) extra = key.replace("FILENAME", "");
        // Registered before any request is started, so no reply can be missed; each intent stays
        // in received until answer takes it.
        broadcasts = TestSupport.Broadcasts.of(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
            broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
    }

    /**
     * Invokes a static one-argument method, even a private one, found by its exact parameter type;
     * if the manager lacks it, this throws NoSuchMethodException, and the is helper relies on
     * that.
     */
    private Object call(String name, Class<?> type, Object argument) throws Exception {
        Method method = manager.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    /**
     * Uses the manager's own createLoadIntent rather than request, so the tests also cover the
     * intent the manager builds for itself.
     */
    private Intent load(String fileName) throws Exception {
        Method method = manager.getDeclaredMethod("createLoadIntent", android.content.Context.class, String.class);
        method.setAccessible(true);
        return (Intent) method.invoke(null, app(), fileName);
    }

    /**
     * Builds an explicit intent to the manager for any action and carries only the file name;
     * unlike load it sets no max age, so a LOAD sent this way uses the default limit.
     */
    private Intent request(String action, String fileName) {
        return new Intent(prefix + "action." + action, null, app(), manager).putExtra(extra + "FILENAME", fileName);
    }

    private String broadcast(String name) {
        return prefix + "broadcast." + name;
    }

    /** Takes the next broadcast of the name and gives the extra of the name it carries. */
    private String answer(String broadcast, String extraName) throws Exception {
        // take runs services and the main looper until such a broadcast arrives, then removes it,
        // so the next call sees the following one.
        return broadcasts.take(broadcast(broadcast)).getStringExtra(extra + extraName);
    }

    /**
     * Reads the manager's static current playlist through its own getCurrentPlaylist.
     */
    private Playlist current() throws Exception {
        Method method = manager.getDeclaredMethod("getCurrentPlaylist");
        method.setAccessible(true);
        return (Playlist) method.invoke(null);
    }

    /**
     * null is passed through as well; the tests use it to make EXPAND and SAVE fail.
     */
    private void setCurrent(Playlist playlist) throws Exception {
        call("setCurrentPlaylist", Playlist.class, playlist);
    }

    /**
     * The title is derived from the id: playlist("first") gets the title "Title of first" and no
     * tracks, and the expand test checks that this title survives.
     */
    private static Playlist playlist(String id, String... titles) {
        Playlist playlist = new Playlist(id, "Title of " + id);
        for (String title : titles) playlist.tracks.add(new AudioItem("http://localhost/" + title, title, "about " + title, "music"));
        return playlist;
    }

    private static String[] titles(Playlist playlist) {
        return playlist.tracks.stream().map(item -> item.title).toArray(String[]::new);
    }

    @Test
    public void loadAnswersLoadedNotFoundStaleAndError() throws Exception {
        // Writes the file that the service will read, in the app's files directory.
        new Playlist.PlaylistLoader(playlist("saved", "one", "two")).save(app(), "saved.json");
        // Without a max age the limit is one day.
        app().startService(request("LOAD", "saved.json"));
        // answer also runs the started service, so the load has finished before current() is read.
        assertEquals("saved", answer("PLAYLIST_LOADED", "PLAYLIST_ID"));
        assertArrayEquals(new String[] {"one", "two"}, titles(current()));
        // The loaded playlist is the same object that AudioService holds, not a copy.
        assertSame(current(), AudioService.playlist);

        app().startService(load("missing.json"));
        assertEquals("NOT_FOUND", answer("PLAYLIST_NOT_LOADED", "STATUS"));

        // Ages the file by two days (2 × 86 400 000 ms), past the default limit, so the plain LOAD
        // request reports STALE.
        app().getFileStreamPath("saved.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        app().startService(request("LOAD", "saved.json"));
        assertEquals("STALE", answer("PLAYLIST_NOT_LOADED", "STATUS"));
        // createLoadIntent's max age of 0 takes a file of any age.
        app().startService(load("saved.json"));
        assertEquals("saved", answer("PLAYLIST_LOADED", "PLAYLIST_ID"));

        // An empty file name is answered with an ERROR broadcast, not with NOT_FOUND.
        app().startService(load(""));
        assertEquals("ERROR_LOADING", answer("ERROR", "STATUS"));
    }

    @Test
    public void expandAddsTheArraysTracksAndSavesThem() throws Exception {
        Playlist first = playlist("first");
        first.description = "kept";
        setCurrent(first);
        // Expands the current playlist from four parallel resource arrays and asks for a save to
        // expanded.json afterwards.
        app().startService(request("EXPAND", "expanded.json")
            .putExtra(extra + "FILES_RES_ID", R.array.files)
            .putExtra(extra + "TITLES_RES_ID", R.array.titles)
            .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.descriptions)
            .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
            .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        // The expanded playlist keeps first's id, and the save reply follows with the file name.
        assertEquals("first", answer("PLAYLIST_EXPANDED", "PLAYLIST_ID"));
        assertEquals("expanded.json", answer("PLAYLIST_SAVED", "FILENAME"));
        Resources resources = app().getResources();
        // The tracks match the titles array exactly because first started with none.
        assertArrayEquals(resources.getStringArray(R.array.titles), titles(current()));
        assertEquals("Title of first", current().title);
        assertSame(current(), AudioService.playlist);

        // With the current playlist cleared, the reload can only get the tracks from the file; the
        // third track's file and type are then checked against the arrays.
        setCurrent(null);
        app().startService(load("expanded.json"));
        assertEquals("first", answer("PLAYLIST_LOADED", "PLAYLIST_ID"));
        assertEquals(resources.getStringArray(R.array.files)[2], current().tracks.get(2).file);
        assertEquals(resources.getStringArray(R.array.track_types)[2], current().tracks.get(2).trackType);

        // With no current playlist and no arrays, EXPAND fails with ERROR_EXPANDING.
        setCurrent(null);
        app().startService(request("EXPAND", "expanded.json"));
        assertEquals("ERROR_EXPANDING", answer("ERROR", "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        setCurrent(playlist("current", "one"));
        app().startService(request("SAVE", "current.json"));
        assertEquals("current.json", answer("PLAYLIST_SAVED", "FILENAME"));
        // Reads the file back with a fresh loader, without going through the manager.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app(), "current.json");
        assertArrayEquals(new String[] {"one"}, titles(loader.getPlaylist(app())));

        // SAVE with no current playlist fails.
        setCurrent(null);
        app().startService(request("SAVE", "none.json"));
        assertEquals("ERROR_SAVING", answer("ERROR", "STATUS"));
    }

    @Test
    public void cancelEndsLoadAndExpand() throws Exception {
        new Playlist.PlaylistLoader(playlist("saved", "one")).save(app(), "saved.json");
        // The CANCEL reaches the service first, so the load it cancels is surely under way.
        app().startService(request("CANCEL", null));
        app().startService(load("saved.json"));
        // The load is answered with an ERROR broadcast carrying CANCELLED_LOADING instead of a
        // load reply.
        assertEquals("CANCELLED_LOADING", answer("ERROR", "STATUS"));

        setCurrent(playlist("first"));
        // No new CANCEL is sent, yet this EXPAND also answers CANCELLED_EXPANDING.
        app().startService(request("EXPAND", null));
        assertEquals("CANCELLED_EXPANDING", answer("ERROR", "STATUS"));
        // A SAVE queued behind the EXPAND answers after all that the EXPAND sent: no second error.
        app().startService(request("SAVE", "after.json"));
        // The CANCELLED_EXPANDING error was already taken out of received, so any ERROR still
        // there after the save reply would be a second one.
        answer("PLAYLIST_SAVED", "FILENAME");
        assertFalse(broadcasts.received.stream().anyMatch(intent -> intent.getAction().equals(broadcast("ERROR"))));
    }

    @Test
    public void statusReportsTheLastRequest() throws Exception {
        // A ContextWrapper is used because call looks the status helpers up by that exact
        // parameter type.
        ContextWrapper context = new ContextWrapper(app());
        // Before any request has run, the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status(context));
        app().startService(load("missing.json"));
        answer("PLAYLIST_NOT_LOADED", "STATUS");
        assertEquals(PlaylistStatus.NOT_FOUND, status(context));
        // Some managers name the helper isLoadingOrExpanding and others isLoading; is tries both.
        assertFalse(is(context, "isLoadingOrExpanding", "isLoading"));

        // The preferences file is named after the prefix without its last character, e.g. "x.y."
        // gives "x.y".
        String preferences = prefix.substring(0, prefix.length() - 1);
        // Writes each status name straight into the preferences and checks what the helpers derive
        // from it: only EXPANDING counts as expanding; EXPANDING and LOADING count as loading;
        // EXPANDING and SAVING count as saving.
        for (PlaylistStatus status : PlaylistStatus.values()) {
            app().getSharedPreferences(preferences, 0).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, status(context));
            assertEquals(status == PlaylistStatus.EXPANDING, is(context, "isExpanding"));
            assertEquals(status == PlaylistStatus.EXPANDING || status == PlaylistStatus.LOADING,
                is(context, "isLoadingOrExpanding", "isLoading"));
            assertEquals(status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING,
                is(context, "isSavingOrExpanding", "isSaving"));
        }
    }

    /**
     * Takes the first declared method named getStatus or readStatus, whatever its parameter type.
     */
    private PlaylistStatus status(ContextWrapper context) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals("getStatus") || method.getName().equals("readStatus")) {
                method.setAccessible(true);
                return (PlaylistStatus) method.invoke(null, context);
            }
        }
        throw new AssertionError("no status method");
    }

    /** Calls the manager's helper of the first name it has. */
    private boolean is(ContextWrapper context, String... names) throws Exception {
        // A missing name is allowed only when there is another to try; with a single name the
        // assertion fails at once.
        for (String name : names) {
            try {
                return (Boolean) call(name, ContextWrapper.class, context);
            } catch (NoSuchMethodException e) {
                assertTrue(names.length > 1);
            }
        }
        // Reached only when none of the names exists.
        throw new AssertionError("no " + names[0]);
    }
}
