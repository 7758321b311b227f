/*
 * An IntentService that handles load, expand, save and cancel intents for playlists on its worker
 * thread and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static helpers can read the last
 * status from any context, even after the service has stopped. A loaded or expanded playlist
 * becomes the static current playlist, which expand and save then work on, so a successful load or
 * a setCurrentPlaylist call must come first. Cancel intents are caught in onStartCommand on the
 * main thread; they set a flag and cancel the live loader or expander, and onHandleIntent checks
 * for this after loading or expanding.
 */
package com.cymelin.abedlmjidabdellah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An IntentService subclass for loading and saving playlist files.<p/>
 * <p>Sends local broadcasts to indicate results.<p/>
 */
public class AudioplayerPlaylistManager extends IntentService {
    
    /**
     * Shared by every instance of the service; null until a load or expansion succeeds or
     * setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Intent actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL", and onHandleIntent and onStartCommand compare against the same
     * concatenations.
     */
    public static String getActionPrefix() {
        return "com.example.audioapp.Audioplayer_1581776225_2b3acfdaa0.PlaylistManager.";
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; setStatus keeps this copy and the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader or saver so a cancel intent or onDestroy can reach it from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader ioTask;
    /**
     * The most recent expander; it is kept after its expansion ends, so later cancellation checks
     * in the same instance still see it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate; every broadcast here goes through it, so results are delivered only
     * within the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Used to name the worker thread, important only for debugging.
     */
    public AudioplayerPlaylistManager() {
        super("Audioplayer_1581776225_2b3acfdaa0_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. Its max age is 0, which turns off the
     * staleness check in loadPlaylist; an intent without this extra gets one day from
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent loadIntent =
            new Intent(getActionPrefix() + "action.LOAD", null, context,
                AudioplayerPlaylistManager.class);
        loadIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME",
            fileName);
        loadIntent.putExtra(
            "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns null unless the load succeeds and is fresh enough. It sets STALE, NOT_FOUND,
     * ERROR_LOADING or FRESH, and leaves the caller's LOADING status in place if the loader was
     * cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {

        Playlist pl = null;
        ioTask = new Playlist.PlaylistLoader();
        if (ioTask != null) {
            try {
                // The time is taken before loading, so the time spent loading is not counted in
                // the age.
                long now = System.currentTimeMillis();
                ioTask.load(this, fileName);
                if (!ioTask.isCancelled() && !ioTask.hasFailed()) {
                    long age = now - ioTask.timestamp;
                    // Example: with a max age of one day (86,400,000 ms) and a file timestamp two
                    // days old, age is 172,800,000, which is too old, so the status is STALE and
                    // null is returned. A timestamp in the future gives a negative age, which is
                    // also stale. A max age of 0 or less skips the check.
                    if (maxAgeMilliSeconds > 0
                        && (age < 0L || age > maxAgeMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return pl;
                    }
                    pl = ioTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(pl);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Gets the status of this instance of the PlaylistManager.</br>
     * <ul>Use the following to check for specific status states:<code>
     * <li>isLoadingOrExpanding()</li>
     * <li>isSavingOrExpanding()</li>
     * <li>isExpanding()</li>
     * <ul/></code>
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        // Reads the preferences file that saveStatus writes, so it shows the latest status
        // persisted by any instance; it returns UNKNOWN when the key has never been written.
        // valueOf needs an exact constant name, and saveStatus stores name().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            contextWrapper.getSharedPreferences(
                "com.example.audioapp.Audioplayer_1581776225_2b3acfdaa0.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences == null || !preferences.contains("STATUS"))
            return status;

        return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Set the current, global playlist.
     * @param playlist
     *            -- the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that EXPAND and SAVE act on; onHandleIntent calls this after a
        // successful load or expansion.
        currentPlaylist = playlist;

    }

    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING
        // and an error broadcast carrying the file name.
        if (playlist != null && null != fileName && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);
            // Replaces ioTask with a loader that wraps the playlist; onDestroy skips cancelling it
            // while the status is SAVING.
            ioTask = new Playlist.PlaylistLoader(playlist);
            if (ioTask == null)
                return;

            try {
                ioTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);

    }

    /**
     * The field copy feeds the STATUS extra of error and not-loaded broadcasts; the persisted copy
     * feeds the static getStatus helpers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);

    }

    private void broadcastSaved(final String fileName) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            "com.example.audioapp.Audioplayer_1581776225_2b3acfdaa0.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
            "com.example.audioapp.PlaylistManager.extra.FILENAME",
            fileName);
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    private void saveStatus(String key, PlaylistStatus val) {
        SharedPreferences preferences =
            getSharedPreferences(
                "com.example.audioapp.Audioplayer_1581776225_2b3acfdaa0.PlaylistManager",
                MODE_PRIVATE);
        if (preferences == null)
            return;

        final SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;

        editor.putString(key, val.name());
        // commit writes synchronously on the worker thread, so the status is stored before any
        // broadcast sent after setStatus, and receivers that call getStatus see it.
        editor.commit();
    }

    /**
     * Adds the current status so receivers can tell which failure happened; file name and playlist
     * id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            "com.example.audioapp.Audioplayer_1581776225_2b3acfdaa0.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
            "com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcastIntent.putExtra(
                "com.example.audioapp.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(
                "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Gets the current playlist, if it has successfully loaded.
     * 
     * @return -- the current playlist, or if it has not been successfully
     *         loaded, null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Each helper reads the preferences again on every call rather than the instance field, so
        // it works without a running service.
        return getStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so broadcastManager is set
        // before the first broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but not while the status is SAVING, so a
        // save in progress is left to finish; a live expander is cancelled in any case.
        if (status != PlaylistStatus.SAVING
            && ioTask != null
            && (ioTask.isPending() || ioTask.isRunning())) {
            ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                    intent.getStringExtra(
                        "com.example.audioapp.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxFileAgeMilliseconds =
                    intent.getLongExtra(
                        "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist pl = loadPlaylist(fileName, maxFileAgeMilliseconds);
                // Checked after the load returns, so a cancel that arrives mid-load throws away
                // even a successful result. The expander check can also match an expander left by
                // an earlier EXPAND in the same instance.
                if (cancelled
                    || (ioTask != null && ioTask.isCancelled())
                    || (expander != null && expander
                        .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // On success the playlist becomes current, and PLAYLIST_LOADED carries both the
                // file name and the playlist id.
                if (pl != null) {
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                            .setAction("com.example.audioapp.Audioplayer_1581776225_2b3acfdaa0.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(pl);
                        broadcastIntent.putExtra(
                            "com.example.audioapp.PlaylistManager.extra.FILENAME",
                            fileName);
                        broadcastIntent.putExtra(
                            "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID",
                            pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    }
                    return;
                }
                // Any other null result is reported as PLAYLIST_NOT_LOADED with the status left by
                // loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent
                    .setAction("com.example.audioapp.Audioplayer_1581776225_2b3acfdaa0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent
                    .putExtra("com.example.audioapp.PlaylistManager.extra.STATUS",
                        status.name());
                broadcastIntent.putExtra(
                    "com.example.audioapp.PlaylistManager.extra.FILENAME",
                    fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expansion works on the current playlist, so a load or setCurrentPlaylist must
                // come first; without one the status is ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getCurrentPlaylist();
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = pl.id;
                // Each of the four array resource ids defaults to 0, which is never a valid
                // resource id, so callers must supply all four for getStringArray to resolve them.
                int filesResId =
                    intent
                        .getIntExtra(
                            "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID",
                            0);

                int titlesResId =
                    intent.getIntExtra(
                        "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID",
                        0);

                int descriptionsResId =
                    intent
                        .getIntExtra(
                            "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);

                int trackTypesResId =
                    intent
                        .getIntExtra(
                            "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

                String fileName =
                    intent.getStringExtra(
                        "com.example.audioapp.PlaylistManager.extra.FILENAME");

                // Example: a null file name makes !"".equals(null) true, so with the flag set a
                // save is attempted, and savePlaylist then reports ERROR_SAVING. An empty name
                // turns saving off.
                boolean save =
                    !("".equals(fileName))
                        && intent
                            .getBooleanExtra(
                                "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                Playlist expanded = null;

                // A cancel flag set before this point stops expansion before any work is done.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else if (pl != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander =
                            new Playlist.PlaylistExpander(pl.id, pl.title);
                        if (expander != null) {

                            String[] files = resources.getStringArray(filesResId);

                            String[] titles = resources.getStringArray(titlesResId);

                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);

                            String[] trackTypes =
                                resources.getStringArray(trackTypesResId);

                            // The expander takes the current playlist's paths, then adds the
                            // tracks from the four resource arrays before build produces the new
                            // playlist.
                            expander.files = pl.filesPath;
                            expander.titles = pl.titlesPath;
                            expander.descriptions = pl.descriptionsPath;
                            expander.trackTypes = pl.trackTypesPath;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();

                        }
                    }
                }
                // Cancellation during addTracks or build is detected here, and the expanded result
                // is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // On success AudioService is notified, the expanded playlist replaces the current
                // one, and PLAYLIST_EXPANDED is broadcast; an optional save then overwrites
                // EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                            .setAction("com.example.audioapp.Audioplayer_1581776225_2b3acfdaa0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        broadcastIntent.putExtra(
                            "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID",
                            expanded.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                    }
                    if (save) {
                        savePlaylist(expanded, fileName);
                    }
                    return;
                }
                // Reached when resources or the expander were unavailable, or build returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist pl = getCurrentPlaylist();
                String fileName =
                    intent.getStringExtra(
                        "com.example.audioapp.PlaylistManager.extra.FILENAME");
                savePlaylist(pl, fileName);
                return;
            }
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
                return;
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (ioTask != null) {
                    ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();

                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
