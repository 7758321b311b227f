/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file, rejects it as
 * STALE when it is older than the requested age, and makes it the static current playlist. An
 * expand builds a larger playlist from that current playlist plus four string-array resources, and
 * a save writes the current playlist to a file. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can query progress through the
 * static is* helpers without a service instance. A CANCEL intent is intercepted in onStartCommand
 * on the main thread, which flags the running loader or expander while the worker is still busy.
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

/**
 * An {@link IntentService} subclass for managing playlist persistence.
 */
public class Audioplayer_1581776475_e453750c47_PlaylistManager extends IntentService {

    private static final String ACTION_CANCEL = "com.example.audioplayer.Audioplayer_1581776475_e453750c47.PlaylistManager.action.CANCEL";

    private static final String PREFERENCE_FILE = "com.example.audioplayer.Audioplayer_1581776475_e453750c47.PlaylistManager";

    private static final String BROADCAST_PREFIX = "com.example.audioplayer.Audioplayer_1581776475_e453750c47.PlaylistManager.broadcast.";

    private static final String ACTION_LOAD = "com.example.audioplayer.Audioplayer_1581776475_e453750c47.PlaylistManager.action.LOAD";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    private static final String ACTION_SAVE = "com.example.audioplayer.Audioplayer_1581776475_e453750c47.PlaylistManager.action.SAVE";
    private static final String ACTION_PREFIX = "com.example.audioplayer.Audioplayer_1581776475_e453750c47.PlaylistManager.";
    private static final String ACTION_EXPAND = "com.example.audioplayer.Audioplayer_1581776475_e453750c47.PlaylistManager.action.EXPAND";
    /**
     * Extra keys use a shorter prefix than the action names, so senders and receivers must use
     * these exact constants rather than building keys from ACTION_PREFIX.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Reads the status persisted by putStatus under the same file and key, so it works without a
     * running service; an absent key yields UNKNOWN, and valueOf requires the stored text to be an
     * exact PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with other classes through
     * the accessors; EXPAND and SAVE only work after a load or setCurrentPlaylist has filled it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }
    public Audioplayer_1581776475_e453750c47_PlaylistManager() {
        // The name given to super is used for the IntentService worker thread; status starts as
        // UNKNOWN in memory without reading the persisted value.
        super("Audioplayer_1581776475_e453750c47_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager, so they rely on onCreate having run;
        // LocalBroadcastManager delivers only to receivers in the same process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a save in progress can finish, while
        // an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning()||loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isRunning()||builder.isPending()) {
                builder.cancel();
            }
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
                // Default age limit is 1000 * 3600 * 24 = 86,400,000 ms, one day; createLoadIntent
                // passes 0, which turns the staleness check off.
                final long ttl = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 3600 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, ttl);
                    // Cancellation is checked after loading returns and wins over the result, so
                    // even a playlist that loaded is reported as CANCELLED_LOADING with the
                    // filename.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast is sent,
                                // so receivers that call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist last set, for example
                            // STALE, NOT_FOUND or ERROR_LOADING, letting receivers tell why
                            // nothing loaded; a failed load leaves it at LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist_from = getCurrentPlaylist();
                if (playlist_from != null) {
                    String fromPlaylistId = playlist_from.id;
                    // All four resource ids are expected from the caller; a missing one defaults
                    // to 0, which is not a valid resource id for getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here; a null filename passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist_to = null;
                    // The cancel flag is checked once before building and returns at once, so no
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_from.id);
                        playlist_to = null;
                        return;
                    } else if (playlist_from != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistExpander(playlist_from.id, playlist_from.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] track_types = resources.getStringArray(trackTypesResId);
                                // Copying these fields keeps the source playlist's thumbnail,
                                // validity start, timestamp and version on the expanded playlist;
                                // only the tracks differ.
                                builder.thumbnailUri = playlist_from.thumbnailUri;
                                builder.validFrom = playlist_from.validFrom;
                                builder.timestamp = playlist_from.timestamp;
                                builder.version = playlist_from.version;
                                playlist_to = builder.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // The expander may have been cancelled from onStartCommand during addTracks or
                    // build, which is reported as cancelled even if a playlist came back.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylistId);
                    } else if (playlist_to != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the current
                        // playlist is replaced and before receivers get the broadcast.
                        AudioService.onPlaylistExpanded(playlist_to);
                        if (playlist_to != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist_to);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_to.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // Saving sets SAVING then SAVED or ERROR_SAVING, so after a successful
                            // expand the final status is a save status and a separate saved or
                            // error broadcast follows.
                            savePlaylist(playlist_to, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, fromPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds; with no playlist loaded,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the loaded playlist, or null with the status explaining why; the new loader is kept
     * in the field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(final String filename, final long ttl) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load so the time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without changing status; the caller then
                // reports cancellation or sends NOT_LOADED with LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                } else {
                    long age = now - loader.timestamp;
                    // With ttl 86,400,000 and a loader timestamp 90,000,000 ms before now, age
                    // exceeds ttl and the playlist is STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    if (ttl > 0 && (age < 0 || age > ttl)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Only this method sets the flag; the load and expand branches read it afterwards.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced with a loader wrapping the playlist, and while status is
            // SAVING onDestroy leaves it uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Status is kept in memory for broadcasts and also persisted for readStatus; broadcastError
     * reads the field, so setStatus must run before it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast runs.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must treat
     * both as optional.
     */
    private void broadcastError(final String filename, final String fromPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (fromPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, fromPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for EXPANDING as well as SAVING, matching the save that may follow an expand.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 skips the staleness check, so a
     * saved playlist loads whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context,
                Audioplayer_1581776475_e453750c47_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
