/*
 * Runs playlist work on an IntentService worker thread. Load intents read a cached playlist file
 * and accept it only if it is young enough. Expand intents build a fuller playlist from four
 * string-array resources on top of the current one, and save intents write a playlist to a file.
 * Each step records a PlaylistStatus both in the volatile status field and in a private
 * SharedPreferences file, so readStatus and its helpers can query it from other components without
 * a service instance. Results go out as local broadcasts, and the static currentPlaylist is the
 * playlist that expand and save act on.
 */
package com.cymelin.abedlmjidabdellah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581776666_8c1466a6af_PlaylistManager extends IntentService {
    /**
     * Prefix shared by every action and broadcast name; the extra keys use a different prefix,
     * defined below.
     */
    protected static final String ACTION_PREFIX = "com.example.player.Audioplayer_1581776666_8c1466a6af.PlaylistManager.";
    /**
     * Name of the SharedPreferences file where updateStatus stores the status under KEY_STATUS;
     * readStatus reads the same file, so both must keep using this name.
     */
    protected static final String PREFS_NAME = "com.example.player.Audioplayer_1581776666_8c1466a6af.PlaylistManager";
    protected static final String KEY_STATUS = "STATUS";

    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    protected static final String EXTRA_PREFIX = "com.example.player.PlaylistManager.extra.";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum accepted age of a cached playlist in milliseconds; a value of 0 or less turns the
     * age check off in loadPlaylist.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Each of the four resource-id extras names a string array that ACTION_EXPAND reads; a missing
     * extra reads as 0.
     */
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Boolean extra; when true, the expanded playlist is also saved to the file named by
     * EXTRA_FILENAME.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * One day. It applies only when a load intent carries no max-age extra.
     */
    protected static final long DEFAULT_MAX_AGE_MILLISECONDS = DateUtils.DAY_IN_MILLIS;

    /**
     * Latest status, written on the worker thread and read in onDestroy and the broadcasts;
     * volatile so that the main thread sees the newest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and the expander are replaced for each operation on the worker thread and flagged
     * as cancelled from the main thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so once set, every later load
     * and expand on this service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; set by the loaded and expanded broadcasts and
     * by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1581776666_8c1466a6af_PlaylistManager() {
        super("Audioplayer_1581776666_8c1466a6af_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app process; receivers must register with this
        // LocalBroadcastManager to get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only the loader is spared while saving, because savePlaylist reuses the loader field for
        // writing; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) { // can't interrupt saving
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so load, expand and
     * save never overlap; a null intent is ignored.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status becomes LOADING before any check, so readers of the stored status see
                // the load as started even when the filename turns out to be invalid.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent passes 0, which disables
                // the age check.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECONDS);
                Playlist playlist = null;
                // A null or empty filename ends the load with ERROR_LOADING and an error
                // broadcast, without touching the loader.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so a cancel that arrives while the file is read discards
                // the result; a cancelled expander from an earlier expand also counts, since
                // builder keeps its last value.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist goes out as the not-loaded broadcast, which carries the current
                // status as its reason.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // take a local reference to the current playlist
                final Playlist playlist = currentPlaylist;
                // Expanding needs a playlist already loaded, expanded or set through
                // setCurrentPlaylist.
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                Playlist expanded = null;
                final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING; an empty filename skips saving altogether.
                final boolean savePlaylistAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // don't load files or build a playlist if a cancel message was sent
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // A new expander for each intent replaces the field, so onStartCommand and
                        // onDestroy cancel the one now running.
                        builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (builder != null) {
                            // load resource arrays with the Android resources that were passed in
                            final String[] filenames = resources.getStringArray(filenamesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Playlist-level fields are copied from the current playlist, so only
                            // the tracks come from the resources.
                            builder.type = playlist.type;
                            builder.description = playlist.description;
                            builder.trackType = playlist.trackType;
                            builder.image = playlist.image;
                            expanded = builder
                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                if (builder != null && builder.isCancelled()) {
                    // the cancelled status takes precedence
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // The expanded playlist becomes currentPlaylist inside broadcastPlaylistExpanded,
                // after AudioService is told, so a later save or expand acts on it.
                if (expanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        broadcastPlaylistExpanded(expanded);
                    }

                    // Saving runs on this same thread before the next intent, and its statuses
                    // overwrite EXPANDED.
                    if (savePlaylistAfterExpand) {
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and turns a null current playlist or a null or
                // empty filename into ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Builds a load intent with a max age of 0, so a cached file is accepted whatever its
     * timestamp; the caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581776666_8c1466a6af_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Runs on the main thread as each intent is delivered, before the intent is queued, so a
     * cancel takes effect even while the worker thread is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service makes onDestroy run, which repeats the cancellation on the
                // loader and the expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the cached playlist only when the loader finishes without being cancelled or failing
     * and the file is young enough; otherwise it returns null, with STALE, NOT_FOUND or
     * ERROR_LOADING set where one of those applies.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // load the cached playlist file
                long timeNow = System.currentTimeMillis();
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                loader.load(this, filename);

                // if loading wasn't cancelled and didn't fail, check the playlist's age
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // if a maximum age is specified, only take a cached playlist that is younger than it
                    final long playlistAge = timeNow - loader.timestamp;
                    // Example: with a one-day limit of 86,400,000 ms, a timestamp two days old
                    // gives an age of 172,800,000, so the status is STALE and null is returned; a
                    // timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
                        // cached playlist is too old
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // playlist in cache is valid, so try to convert it
                        result = loader.getPlaylist(Audioplayer_1581776666_8c1466a6af_PlaylistManager.this);
                        updateStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before the loaded broadcast
                        // makes it the currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                // A missing file gets its own status, NOT_FOUND, and is not logged as an error.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Every status change goes through here, so the field and the stored copy hold the same value.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Rejects a null playlist or a null or empty filename before the loader field is touched.
        if (playlist == null || filename == null || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // Reuses the loader field, so onStartCommand and onDestroy see this save's loader;
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the status is stored before the next step or broadcast runs.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, status.name());
                e.commit();
            }
        }
    }

    /**
     * Reports the current status as the error reason; the filename and the playlist id are added
     * only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sets currentPlaylist before sending, so receivers can read it through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the stored status, not the field, so any component with a ContextWrapper
     * can use them while the service is not running; the stored value stays as the last step left
     * it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // read the last saved status from the shared preferences file
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
}
