/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step also writes a PlaylistStatus to
 * private SharedPreferences, so the static helpers can read the state from any component without
 * binding to the service. A successful load or expand stores its result in the static
 * currentPlaylist, which later EXPAND and SAVE requests work from. CANCEL is caught in
 * onStartCommand on the main thread, before the queue reaches it, and it flags the loader and
 * expander that the worker thread polls.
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

public class Audioplayer_1581776620_a2de2f8868_PlaylistManager extends IntentService
{
    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String SERVICE_NAME = "Audioplayer_1581776620_a2de2f8868_PlaylistManager";
    private static final String MANAGER_NAME = "com.cymelin.abedlmjidabdellah.Audioplayer_1581776620_a2de2f8868.PlaylistManager";
    private static final String ACTION_PREFIX = MANAGER_NAME + ".action.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * This prefix does not start with MANAGER_NAME, so the extras do not match getActionPrefix
     * while every ACTION_ and BROADCAST_ string does.
     */
    private static final String EXTRA_PREFIX = "com.cymelin.abedlmjidabdellah.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String BROADCAST_PREFIX = MANAGER_NAME + ".broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    /**
     * These three fields are written by onStartCommand on the main thread and read on the worker
     * thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;

    /**
     * Static so that it outlives each service instance, because the IntentService stops once its
     * queue is empty; it is also set directly through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1581776620_a2de2f8868_PlaylistManager() {
        super(SERVICE_NAME);
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1581776620_a2de2f8868_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist from this
        // intent is never rejected as STALE.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null on staleness, cancellation, failure, a missing file or an IO error, and the
     * status set here tells the caller which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;


        long current = 0;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            current = System.currentTimeMillis();

            try {
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with maxAge 86,400,000 (one day) and a timestamp 172,800,000 ms
                    // old, age exceeds maxAge and the result is STALE; a timestamp in the future
                    // gives a negative age and is also STALE.
                    final long age = current - loader.timestamp;

                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the result only on this fresh path, before
                        // onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for NOT_FOUND to be told apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * The action prefix for this manager.
     */
    public static String getActionPrefix() {
        return MANAGER_NAME + ".";
    }

    private static final String PREFS_NAME = "com.cymelin.abedlmjidabdellah.Audioplayer_1581776620_a2de2f8868.PlaylistManager";
    
    private static final String STATUS_KEY = "STATUS";

    /**
     * Reads the persisted status and gives UNKNOWN when nothing is stored. valueOf needs the
     * stored string to match a PlaylistStatus constant name exactly.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = (
            wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        );

        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(
                STATUS_KEY, PlaylistStatus.UNKNOWN.name()
            ));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips saving and falls through to ERROR_SAVING
     * plus an error broadcast, the same result as an IOException from the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOK = false;

        if (
            playlist != null &&
            filename != null &&
            !"".equals(filename)
        ) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // savedOK is set before the status and broadcast, so only the save call itself
                    // can lead to the error path.
                    savedOK = true;

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!savedOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Callers must call this before broadcastError, because the broadcast reads the status field
     * for EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Write the specified preference with the PlaylistStatus for
     * this PlaylistManager.
     */
    private void saveStatus(String prefName, PlaylistStatus value) {
        final SharedPreferences sharedPrefs = (
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        );

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            
            if (editor != null) {
                editor.putString(prefName, value.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows, and any receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * A null filename or playlistId leaves that extra out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read only the persisted status, so they report the last state written even
     * when the service is not running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus current = readStatus(wrapper);

        return (
            current == PlaylistStatus.LOADING ||
            current == PlaylistStatus.EXPANDING
        );
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus current = readStatus(wrapper);
       
        return (
            current == PlaylistStatus.SAVING ||
            current == PlaylistStatus.EXPANDING
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any handler runs, because every broadcast method uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is not flagged here, so a SAVING step is not marked
        // cancelled on destroy; an expander is always cancelled if it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets a one-day max age; createLoadIntent passes 0
                // instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

                // The status is set to LOADING before this check, so an empty filename still moves
                // LOADING to ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // A cancel from onStartCommand can arrive during the load, so the check comes
                    // after loadPlaylist and takes priority over a playlist that was loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is updated just before the broadcast, so receivers
                            // can read it via getCurrentPlaylist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Resources resources = null;

                // A local snapshot keeps the whole expansion working on one playlist, even if
                // setCurrentPlaylist runs on another thread.
                final Playlist current = currentPlaylist;

                if (current != null) {
                    final String playlistId = current.id;

                    // The four resource ids default to 0, and each must name a string array,
                    // because getStringArray is called on all four.
                    final int resFiles = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0
                    );

                    final int resTitles = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0
                    );

                    final int resDescs = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0
                    );

                    final int resTypes = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0
                    );

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename with the flag set still gives save true, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean save = (
                        !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false
                        )
                    );

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if ((resources = getResources()) != null) {
                        // The expander keeps the current playlist's id, title and metadata, so the
                        // expanded playlist only gains the tracks from the four arrays.
                        expander = new Playlist.PlaylistExpander(current.id, current.title);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(resFiles);
                            final String[] titles = resources.getStringArray(resTitles);
                            final String[] descs = resources.getStringArray(resDescs);
                            final String[] types = resources.getStringArray(resTypes);

                            expander.author = current.author;
                            expander.description = current.description;
                            expander.category = current.category;
                            expander.artwork = current.artwork;
                            playlist = expander.addTracks(files, titles, descs, types).build();
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled build reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // Saving happens only after EXPANDED is broadcast, so a save error comes
                        // as a separate ERROR broadcast after the expanded one.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // No playlist has been loaded or set yet, so the error carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // This saves whatever currentPlaylist holds now, so a null playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // A CANCEL is handled here on the main thread because onHandleIntent would only see it
            // after the running request ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
    
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
    
                if (expander != null) {
                    expander.cancel();
                }
    
                // stopSelf ends the service, and onDestroy then cancels any expander and any
                // loader that is not saving.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super, and it does nothing when it reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
