/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the current playlist with tracks from four string-array resources, and saving
 * it. Callers build intents with createLoadIntent or by action name, and results go out as local
 * broadcasts that carry a filename, a playlist id or a status. Every status change goes through
 * setStatus, which also writes it to shared preferences. That lets the static readStatus,
 * isLoading, isSaving and isExpanding queries read it from any component. A loaded or expanded
 * playlist is kept in a static field that expand and save then read, so expanding or saving needs
 * a prior load or setCurrentPlaylist call. A cancel intent takes effect in onStartCommand on the
 * main thread, where it flags the job and stops whichever loader or expander the worker is using.
 */
package com.cymelin.abedlmjidabdellah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581776124_21652fcc65_PlaylistManager extends IntentService
{
    /**
     * These fields are volatile because onStartCommand and onDestroy read and cancel them on the
     * main thread while onHandleIntent replaces them on the worker thread; status and cancelled
     * are shared between the threads the same way.
     */
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistExpander builder;
    private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel intent, so it stays set for the rest of this service
     * instance; both the load and expand branches check it.
     */
    private volatile boolean          cancelled;
    private          LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance; load and expand replace it before
     * broadcasting, and expand and save read it.
     */
    private static Playlist currentPlaylist;


    private static final String CLASS_FULL_NAME =
            "com.example.audioplayer.Audioplayer_1581776124_21652fcc65.PlaylistManager";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRAS_PREFIX = "com.example.audioplayer.PlaylistManager";

    /**
     * Actions and broadcasts share CLASS_FULL_NAME as their prefix, and getNamePrefix returns that
     * prefix so receivers can match them.
     */
    private static final String ACTION_LOAD_PLAYLIST    = CLASS_FULL_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST  = CLASS_FULL_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST    = CLASS_FULL_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST  = CLASS_FULL_NAME + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_EXPANDED = CLASS_FULL_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED   = CLASS_FULL_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = CLASS_FULL_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED   = CLASS_FULL_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR             = CLASS_FULL_NAME + ".broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID              = EXTRAS_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = EXTRAS_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRAS_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRAS_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME                  = EXTRAS_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS         = EXTRAS_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRAS_PREFIX + ".extra" +
            ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                    = EXTRAS_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID               = EXTRAS_PREFIX + ".extra.PLAYLIST_ID";

    // One day, in milliseconds
    private static final long DEFAULT_MAX_AGE = 3600 * 24 * 1000L;

    public Audioplayer_1581776124_21652fcc65_PlaylistManager()
    {
        super("Audioplayer_1581776124_21652fcc65_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audioplayer_1581776124_21652fcc65_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, so a playlist of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null after setting a status that onHandleIntent puts in the
     * not-loaded broadcast: STALE, NOT_FOUND or ERROR_LOADING. If the loader reports cancelled or
     * failed, it returns null and leaves the status at LOADING, as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the computed age does not include the time
                // the load itself takes.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A non-positive max age accepts a playlist of any age
                    if (maxAge > 0) {
                        final long age = now - loader.timestamp;
                        // Example: a maxAge of 86,400,000 and a timestamp 90,000,000 ms before now
                        // give an age over the limit, so the status is STALE; a timestamp later
                        // than now gives a negative age, which is also treated as stale.
                        if (age < 0 || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it as current and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the value setStatus last wrote under "STATUS", so it reflects the last step even after
     * the service has stopped. With no stored value it returns UNKNOWN; a stored string that is
     * not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(CLASS_FULL_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Extras use a different prefix, so this prefix matches only action and broadcast names.
     */
    public static String getNamePrefix()
    {
        return CLASS_FULL_NAME + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, writes nothing and reports ERROR_SAVING.
     * Otherwise the status goes to SAVING, then to SAVED with a saved broadcast, or to
     * ERROR_SAVING with an error broadcast if the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the field first because broadcastError reads it, then persists it; commit writes
     * synchronously, so the stored status is current before the next step runs.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        putStatusPreference("STATUS", status);
    }

    private void broadcastSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatusPreference(final String name, final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(CLASS_FULL_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(name, status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Carries the status field, so callers must call setStatus before this; the filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // All broadcasts go through this manager, so it must exist before any intent is handled; a
        // Service gets onCreate before any start command.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while saving, so a save in progress is not marked cancelled; a
        // load or expansion that is still pending or running is stopped.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null) { return; }
        final String action = intent.getAction();
        // The status goes to LOADING before the filename is checked, so status readers see that
        // the job has started.
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else  {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancellation by the flag, the loader or the expander overrides the load result
                // and reports CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING or LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever load or setCurrentPlaylist left in place; with no
            // playlist it reports ERROR_EXPANDING.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                final String plId = playlist.id;
                // Missing resource-id extras default to 0, which getStringArray rejects with
                // Resources.NotFoundException, so all four ids must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename other than ""; a null filename still
                // passes this check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Resources resources;
                final String[] filesArray;
                final String[] titlesArray;
                final String[] descriptionsArray;
                final String[] trackTypesArray;

                final Playlist expandedPlaylist;
                // A cancel that arrived before the build returns early, without creating an
                // expander.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if ((playlist == null) ||
                        (resources = getResources()) == null) {
                    expandedPlaylist = null;
                } else {
                    // The expander takes the id, title, description, category, artwork and
                    // language of the current playlist, so only the tracks come from the resource
                    // arrays.
                    builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (builder != null) {
                        filesArray = resources.getStringArray(filesResId);
                        titlesArray = resources.getStringArray(titlesResId);
                        descriptionsArray = resources.getStringArray(descResId);
                        trackTypesArray = resources.getStringArray(trackTypesResId);
                        builder.description = playlist.description;
                        builder.category = playlist.category;
                        builder.artwork = playlist.artwork;
                        builder.language = playlist.language;
                        expandedPlaylist = builder.addTracks(filesArray, titlesArray, descriptionsArray,
                                trackTypesArray).build();
                    } else {
                        expandedPlaylist = null;
                    }
                }
                // A cancel that arrives during the build overrides its result.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plId);
                } else {
                    if (expandedPlaylist != null) {
                        // The status becomes EXPANDED before the optional save, which then moves
                        // it to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers read the expanded
                            // playlist; the save below writes this same object.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }

                }
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // Saves the current playlist under the given filename; savePlaylist deals with a
            // missing playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * cancel reaches a job that is already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                // loadPlaylist and the load branch check this cancelled state once the load
                // returns.
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (builder != null) { builder.cancel(); }
                stopSelf();
            }

        }
        // The cancel intent is still passed on and queued, and it reaches the empty cancel branch
        // of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
