/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process LocalBroadcastManager broadcasts. Load, expand and save
 * requests record their progress as a PlaylistStatus, both in the status field and in private
 * SharedPreferences, so the static is... helpers can query it from any ContextWrapper without a
 * service instance. Loaded and expanded playlists go to AudioService, and the success broadcasts
 * also store them in the static currentPlaylist, which later expand and save requests read as
 * their input. Cancel requests bypass the queue: onStartCommand flags the running loader or
 * expander on the main thread, and the worker checks those flags after each long step.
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

public class Audioplayer_1581776334_9ec9d59fd8_PlaylistManager extends IntentService
{
    /**
     * Prefix of every request action and broadcast action declared here; getActionPrefix returns
     * it unchanged.
     */
    private static final String ACTION_PREFIX = "com.example.app.Audioplayer_1581776334_9ec9d59fd8.PlaylistManager.";

    /**
     * Preferences file holding the last status under STATUS_KEY; putStatus writes it and getStatus
     * reads it, so the value outlives the service instance.
     */
    private static final String PREFS_NAME = "com.example.app.Audioplayer_1581776334_9ec9d59fd8.PlaylistManager";


    // Custom Actions for this service



    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";



    // Extra Data keys

    private static final String EXTRA_FILENAME = "com.example.app.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.example.app.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.example.app.PlaylistManager.extra.STATUS";



    // Extra data keys for loading a playlist

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS";



    // Broadcast Actions

    private static final String BROADCAST_ACTION_PLAYLIST_FULLY_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";



    private static final String BROADCAST_ACTION_PLAYLIST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";



    private static final String STATUS_KEY = "STATUS";



    /**
     * Static, so every instance of the service shares it; written by setCurrentPlaylist and the
     * two success broadcasts, and read by the expand and save branches as their input.
     */
    private static Playlist currentPlaylist = null;



    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
     * cancelled while onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    private volatile Playlist.PlaylistExpander expander = null;



    /**
     * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
     * send its name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    /**
     * Set only by a cancel action in onStartCommand and never cleared in this class; the load and
     * expand branches check it.
     */
    private volatile boolean cancelled = false;



    private LocalBroadcastManager broadcastManager;



    /**
     * Builds an explicit load request. A max age of 0 turns off the staleness test in
     * loadPlaylist, because expired needs maxAgeMillisecs > 0, so a stored playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audioplayer_1581776334_9ec9d59fd8_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);


        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the loader was cancelled or failed, the stored
     * copy is too old, or reading threw. Only the success path hands the playlist to AudioService;
     * the caller chooses which broadcast to send.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before load, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);


                // Returns null without changing status, so it stays at LOADING as set by
                // onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;

                long ageMillisecs = now - loader.timestamp;

                // A negative age means the saved timestamp lies in the future, which also counts
                // as expired. With the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms
                // before now gives an age of 90,000,000, which is over the limit, so the status
                // becomes STALE and null is returned.
                boolean expired = maxAgeMillisecs > 0 && (ageMillisecs < 0 ||
                        ageMillisecs > maxAgeMillisecs);

                if (expired)
                {
                    setStatus(PlaylistStatus.STALE);

                    return playlist;
                }



                playlist = loader.getPlaylist(this);


                setStatus(PlaylistStatus.FRESH);


                // AudioService receives the playlist here, before onHandleIntent checks for
                // cancellation and sends the fully-loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);

            }
            catch (FileNotFoundException fnfe)
            {
                // Must stay ahead of the IOException handler because FileNotFoundException is its
                // subclass; in the other order this catch would be unreachable and the code would
                // not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any
     * ContextWrapper even when no service instance exists. Returns UNKNOWN when nothing has been
     * stored; a stored string that matches no PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY))

            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            STATUS_KEY, PlaylistStatus.UNKNOWN.name()
                    )
            );

        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }



    public Audioplayer_1581776334_9ec9d59fd8_PlaylistManager()
    {
        super("Audioplayer_1581776334_9ec9d59fd8_PlaylistManager");
    }



    /**
     * Keeps the field and the preferences in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        putStatus(STATUS_KEY, status);
    }

    /**
     * currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist sees this
     * playlist; playlist must be non-null because its id is read.
     */
    private void broadcastFullyLoaded(String fileName, Playlist playlist)
    {
        //  Broadcast that the Playlist is Fully Loaded

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_FULLY_LOADED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);


        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same pattern as broadcastFullyLoaded, but the broadcast carries only the playlist id and no
     * file name.
     */
    private void broadcastExpanded(Playlist playlist)
    {
        //  Broadcast that the Playlist is Expanded

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);


        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra comes from the field, so callers set the failure status first; a null file
     * name or id leaves that extra out.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        //  Broadcast Error

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


        broadcastIntent.putExtra(EXTRA_STATUS, status.name());


        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);


        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }



    /**
     * commit writes synchronously on the calling thread, so a getStatus call made right after
     * setStatus returns already sees the new value.
     */
    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, value.name());

                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }



    /**
     * Like the other is... helpers, this reads the persisted status, which stays in preferences
     * after the service instance is gone.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }



    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the service stops, including after the stopSelf of a cancel. A pending or running
     * loader is marked cancelled unless the status is SAVING, so a save in progress is left to
     * finish; a pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        //  Cancel any loading operation in progress, except saving playlist

        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }


        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }


        super.onDestroy();
    }

    /**
     * Saves to filePath and reports the result. A null or empty path, a null playlist, or an
     * IOException from save all end in ERROR_SAVING plus an error broadcast carrying the path;
     * success ends in SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filePath)
    {
        boolean successfulSave = false;

        boolean validFilePath = filePath != null && !"".equals(filePath);


        if (validFilePath && playlist != null)
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader field with one that wraps the playlist; together with the
            // SAVING status set just above, this stops onDestroy from marking the save cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;


            try
            {
                loader.save(this, filePath);

                successfulSave = true;

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filePath);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }


        if (!successfulSave)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filePath, null);
        }
    }

    private void broadcastSaved(String fileName)
    {
        //  Broadcast Playlist Saved

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);


        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time, so load, expand
     * and save never overlap within the service. A null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();


            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);


                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Falls back to one day only when the extra is absent; createLoadIntent always
                // sets it to 0, which disables the check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);


                Playlist playlist = null;


                if (fileName != null && !"".equals(fileName))
                {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);


                    // Checked after loadPlaylist returns, so a cancel that arrives during loading
                    // is reported as CANCELLED_LOADING even if a playlist was produced and
                    // AudioService already received it.
                    boolean loadCancelled = cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled());


                    if (loadCancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);

                        return;
                    }



                    if (playlist != null)
                    {
                        //  Broadcast that the Playlist is Fully Loaded

                        if (playlist != null)
                            broadcastFullyLoaded(fileName, playlist);

                    }
                    else // nothing was loaded, signal it
                    {
                        // Sent for each null result that was not a cancellation; the status extra
                        // tells receivers why, such as STALE, NOT_FOUND or ERROR_LOADING, or
                        // LOADING when the loader reported failure.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // A null or empty file name never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);


                Playlist playlist = null;

                // Read once from the static field; this local shadows that field for the rest of
                // the branch.
                Playlist currentPlaylist = getCurrentPlaylist();

                String playlistId = currentPlaylist != null ? currentPlaylist.id : null;


                // The expander takes its id, title and metadata from the current playlist, so a
                // load or setCurrentPlaylist must have supplied one first.
                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                }


                Resources resources = null;


                // All four resource ids default to 0 when absent; getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must pass
                // real string-array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);



                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);



                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);



                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);



                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

                // !"".equals(null) is true, so a missing file name with the flag set still asks
                // for a save; savePlaylist then rejects the null path and reports ERROR_SAVING.
                boolean savePlaylistAfterExpanding = !"".equals(playlistFileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING, false);




                // A cancel that arrived before this point ends the branch before any resources are
                // read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                }
                else
                {
                    resources = getResources();


                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.title);


                        if (expander != null)
                        {


                            String[] files = resources.getStringArray(filesResId);

                            String[] titles = resources.getStringArray(titlesResId);

                            String[] descriptions = resources.getStringArray(descriptionsResId);

                            String[] trackTypes = resources.getStringArray(trackTypesResId);



                            // id and title go to the constructor; the remaining metadata is copied
                            // field by field from the current playlist.
                            expander.creator                = currentPlaylist.creator;
                            expander.location               = currentPlaylist.location;
                            expander.info                   = currentPlaylist.info;
                            expander.image                  = currentPlaylist.image;

                            playlist = expander.addTracks(files, titles, descriptions,
                                    trackTypes)
                                    .build();
                        }

                    }

                }


                // Checked after build, so a cancel during expansion drops the result before
                // AudioService or any receiver sees it.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                }


                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist first, then the broadcast, which
                    // also makes it currentPlaylist, and only then the optional save, so a failed
                    // save does not undo either.
                    AudioService.onPlaylistExpanded(playlist);


                    if (playlist != null)
                    {
                        broadcastExpanded(playlist);
                    }



                    if (savePlaylistAfterExpanding)
                    {
                        savePlaylist(playlist, playlistFileName); // will report any error we encounter
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // Saves the static current playlist; if none was set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);



                Playlist playlist = getCurrentPlaylist();


                String fileName = intent.getStringExtra(EXTRA_FILENAME);


                savePlaylist(playlist, fileName); // will report any error we encounter
            }
            else if (ACTION_CANCEL_LOAD_OR_EXPANSION.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the super call queues it, so a cancel
     * takes effect while a load or expansion is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();


            if (ACTION_CANCEL_LOAD_OR_EXPANSION.equals(action))
            {
                cancelled = true;


                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;


                if (expander != null)
                    expander.cancel();


                // stopSelf leads to onDestroy, which repeats the cancellation; super still queues
                // the cancel intent, and its branch in onHandleIntent does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }



    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";



    /**
     * Resource ids of the string arrays the expand branch reads together as track files, titles,
     * descriptions and track types.
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.app.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.example.app.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";



    // Extra Data for expanding and saving

    private static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING =
            "com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";



    // Custom Actions for saving

    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    //  Custom Action for cancelling load/expansion

    private static final String ACTION_CANCEL_LOAD_OR_EXPANSION =
            ACTION_PREFIX + "action.CANCEL";



}
