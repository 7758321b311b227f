/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build intents with the ACTION_* names
 * and EXTRA_* values, onHandleIntent dispatches on the action, loadPlaylist and savePlaylist do
 * the file work through a Playlist.PlaylistLoader, and expansion builds a new playlist with a
 * Playlist.PlaylistExpander. Every status change goes through setStatus, which keeps the volatile
 * field and a shared-preferences copy in step, so static helpers such as isLoadingOrExpanding can
 * query progress from any context. A successfully loaded or expanded playlist is kept in the
 * static currentPlaylist, which the expand and save branches then read. Cancel intents are acted
 * on in onStartCommand on the main thread, before they reach the worker queue.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Audioplayer_1581776391_b8f3b24c83_PlaylistManager extends IntentService {
        
	/**
	 * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Loader of the most recent load or save, kept so onStartCommand and onDestroy can mark it
   * cancelled from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Expander of the most recent expansion, kept so a cancel intent or onDestroy can stop it from
   * the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel intent in onStartCommand and checked by the load and expand branches of
   * onHandleIntent.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate; every broadcast goes through this LocalBroadcastManager, so only
   * receivers registered in this app's process get the results.
   */
  private LocalBroadcastManager broadcaster;
	
  //-- Intent action names --
  private static final String ACTION_LOAD = 
      "com.cymelin.abedlmjidabdellah.Audioplayer_1581776391_b8f3b24c83.PlaylistManager.action.LOAD";
    
  private static final String ACTION_EXPAND = 
      "com.cymelin.abedlmjidabdellah.Audioplayer_1581776391_b8f3b24c83.PlaylistManager.action.EXPAND";

  private static final String ACTION_SAVE = 
      "com.cymelin.abedlmjidabdellah.Audioplayer_1581776391_b8f3b24c83.PlaylistManager.action.SAVE";

  private static final String ACTION_CANCEL = 
      "com.cymelin.abedlmjidabdellah.Audioplayer_1581776391_b8f3b24c83.PlaylistManager.action.CANCEL";

  //-- Intent extra values --
  private static final String EXTRA_FILENAME = 
	    "com.cymelin.abedlmjidabdellah.PlaylistManager.extra.FILENAME";
    
  /**
   * Carries PlaylistStatus.name() in the error and not-loaded broadcasts, so receivers can tell
   * which failure happened.
   */
  private static final String EXTRA_STATUS = 
      "com.cymelin.abedlmjidabdellah.PlaylistManager.extra.STATUS";

  private static final String EXTRA_PLAYLIST_ID =
      "com.cymelin.abedlmjidabdellah.PlaylistManager.extra.PLAYLIST_ID";
    
  /**
   * Long extra; createLoadIntent always sets 0 (any age), and onHandleIntent falls back to one day
   * when the extra is absent.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.cymelin.abedlmjidabdellah.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  /**
   * String-array resource IDs read by the expand branch; an absent extra reads as 0.
   */
  private static final String EXTRA_FILES_RES_ID =
      "com.cymelin.abedlmjidabdellah.PlaylistManager.extra.FILES_RES_ID";
  
  private static final String EXTRA_TITLES_RES_ID =
      "com.cymelin.abedlmjidabdellah.PlaylistManager.extra.TITLES_RES_ID";
  
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.cymelin.abedlmjidabdellah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.cymelin.abedlmjidabdellah.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Read only when the expand intent's filename is not the empty string.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.cymelin.abedlmjidabdellah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  
  //-- Broadcast action names --
  private static final String BROADCAST_ERROR =
      "com.cymelin.abedlmjidabdellah.Audioplayer_1581776391_b8f3b24c83.PlaylistManager.broadcast.ERROR";

  private static final String BROADCAST_PLAYLIST_LOADED = 
      "com.cymelin.abedlmjidabdellah.Audioplayer_1581776391_b8f3b24c83.PlaylistManager.broadcast.PLAYLIST_LOADED";
  
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.cymelin.abedlmjidabdellah.Audioplayer_1581776391_b8f3b24c83.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  
  private static final String BROADCAST_PLAYLIST_EXPANDED = 
      "com.cymelin.abedlmjidabdellah.Audioplayer_1581776391_b8f3b24c83.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_SAVED = 
      "com.cymelin.abedlmjidabdellah.Audioplayer_1581776391_b8f3b24c83.PlaylistManager.broadcast.PLAYLIST_SAVED";

  
  /**
   * Name of the preferences file holding the status as a PlaylistStatus name under
   * SHARED_PREFS_STATUS.
   */
  private static final String SHARED_PREFS_PLAYLIST_MANAGER =
      "com.cymelin.abedlmjidabdellah.Audioplayer_1581776391_b8f3b24c83.PlaylistManager";

  private static final String SHARED_PREFS_STATUS = "STATUS";

  /**
   * Static so it outlives a single service instance; replaced after each successful load or
   * expand, and read by the expand and save branches.
   */
  private static Playlist currentPlaylist;


  //----------------------------------------------------------------------------
  public static String getActionPrefix() {
    // Matches the start of every ACTION_* and BROADCAST_* name, but not the EXTRA_* names, which
    // use a shorter prefix.
    return "com.cymelin.abedlmjidabdellah.Audioplayer_1581776391_b8f3b24c83.PlaylistManager.";
  }
  
 
  //----------------------------------------------------------------------------
  /**
   * Creates the service with a named worker thread.
   */
  public Audioplayer_1581776391_b8f3b24c83_PlaylistManager() {
    super("Audioplayer_1581776391_b8f3b24c83_PlaylistManager");
  }

   
  //----------------------------------------------------------------------------
  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any intent is handled, since every broadcast path dereferences
    // broadcaster.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  
  //----------------------------------------------------------------------------
  /**
   * Creates the intent that asks this service to load the audio playlist
   * from the given file, accepting a playlist of any age.
   *
   * @see IntentService
   * 
   * @param context   the context performing the loading call
   * @param filename  the name of the source file for the new playlist
   * @return the intent to request loading the new playlist when 
   *         startService is called to start the loading process
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, 
        Audioplayer_1581776391_b8f3b24c83_PlaylistManager.class);
    
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maxAge of 0 disables the staleness check in loadPlaylist.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  
  //---------------------------------------------------------------------------
  /**
   * Creates a new PlaylistLoader and loads the playlist from the given file.
   * 
   * @param filename the file name for the playlist to be loaded
   * @param maxAge   the maximum accepted age of the playlist file in
   *                 milliseconds; values of 0 or less accept any age
   * @return the loaded playlist, or null if loading was cancelled or failed,
   *         the file was not found, or the playlist is older than maxAge
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if(loader != null) {
      try {
        // Taken before loading, so age is measured from when the request started rather than after
        // a slow read.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled or failed load leaves playlist null without setting a status here;
        // onHandleIntent then checks cancellation before reporting a plain not-loaded result.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // Example: with maxAge of one day (86,400,000 ms) and a file timestamp 90,000,000 ms
          // before now, age exceeds maxAge, so status becomes STALE and null is returned; a
          // timestamp ahead of the clock gives a negative age and is rejected too, but only when
          // maxAge is above 0.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = loader.getPlaylist(this);
          // FRESH is stored before AudioService is notified, so a status read from that callback
          // already sees the load as done.
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch(FileNotFoundException fileNoteEx) {
        // A missing file gets its own status, so receivers of the not-loaded broadcast can tell it
        // apart from ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ioEx) {
        ioEx.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  
  //----------------------------------------------------------------------------
  /**
   * Opens the application's shared prefs for PlaylistManager and 
   * loads the string stored there for the playlist manager's status
   * 
   * @throws IllegalArgumentException if a value stored in the playlist
   *         manager's shared prefs doesn't correspond with any known
   *         playlist status code
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = 
        contextWrapper.getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    
    // Returns UNKNOWN when no request has yet written the key.
    if(prefs != null && prefs.contains(SHARED_PREFS_STATUS))
      status = PlaylistStatus.valueOf(
          prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    
    return status;
  }
  

  //----------------------------------------------------------------------------
  /**
   * Save the currently loaded playlist to the file name indicated.
   * 
   * @param playlist should be the value of the currently loaded playlist
   * @param filename is the file to which the playlist is saved
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // Invalid input skips SAVING and goes straight to ERROR_SAVING; the status is set first
    // because broadcastError reads the status field.
    if(playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    // The new loader wraps the given playlist and replaces the field, so a cancel arriving during
    // the save targets this loader, while onDestroy leaves it alone because status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if(loader == null)
      return;
    
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch(IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }


  //----------------------------------------------------------------------------
  private void setStatus(PlaylistStatus status) {
    // The field is written before the preferences, and commit writes synchronously on the calling
    // thread, which is the worker thread for every caller here.
    this.status = status;
    saveStatus(SHARED_PREFS_STATUS, status);
  }

  
  //----------------------------------------------------------------------------
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  
  //----------------------------------------------------------------------------
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = 
        getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    
    if(prefs == null)
      return;
    
    SharedPreferences.Editor editor = prefs.edit();
    if(editor == null)
      return;
    
    // Stores name() so readStatus can restore the value with valueOf; a renamed enum constant
    // would make an older stored value throw there.
    editor.putString(key, status.name());
    editor.commit();
  }


  //----------------------------------------------------------------------------
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Status is read when the broadcast is built, so callers must call setStatus before
    // broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());

    // Null arguments only omit the matching extra.
    if(filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);

    if(playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    broadcaster.sendBroadcast(intent);
  }

  
  //----------------------------------------------------------------------------
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  //----------------------------------------------------------------------------
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) ==  PlaylistStatus.EXPANDING;
  }


  //----------------------------------------------------------------------------
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);

    return playlistStatus == PlaylistStatus.LOADING 
        || playlistStatus == PlaylistStatus.EXPANDING;
  }
  
  
  //----------------------------------------------------------------------------
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);

    return playlistStatus == PlaylistStatus.SAVING
        || playlistStatus == PlaylistStatus.EXPANDING;
  }
  
  
  //----------------------------------------------------------------------------
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  
  //----------------------------------------------------------------------------
  @Override
  public void onDestroy() {
    
    //-- Interrupt loading when the service closes --
    if(status != PlaylistStatus.SAVING && loader != null) {
      if(loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if(expander != null) {
      if(expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  
  //----------------------------------------------------------------------------
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before validation, so isLoadingOrExpanding reports true for the whole
        // time the request is handled.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                DateUtils.DAY_IN_MILLIS);
        
        // An empty or missing filename fails before any loader is created.
        if(filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;          
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // The service-wide flag, the loader's state and a cancelled expander all take precedence
        // over the load result, which is then reported as CANCELLED_LOADING.
        if(cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Null here means not found, stale or an IO error; the status extra says which.
        if(playlist == null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
        }
        else {
          if(playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast, so receivers calling
            // getCurrentPlaylist see the new playlist.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        // EXPANDING is stored first, so isExpanding and the other status helpers report true while
        // the new playlist is built.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = Audioplayer_1581776391_b8f3b24c83_PlaylistManager.getCurrentPlaylist();
        Playlist newPlaylist = null;
        if(playlist != null) {
          int filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // A null filename passes this test, so with the flag set savePlaylist later rejects it
          // and reports ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if(playlist != null) {
            Resources resources = getResources();
            if(resources != null) {
              // The expander starts from the current playlist's id and title, so the result keeps
              // the same id.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if(expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                //-- Copy the remaining playlist attributes --
                expander.description = playlist.description;
                expander.genre = playlist.genre;
                expander.author = playlist.author;
                expander.artwork = playlist.artwork;
                
                //-- Build the expanded playlist from the resource arrays --
                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel reaching the expander during the build wins over any playlist it produced.
          if(expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          }
          else if(newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the new playlist before currentPlaylist is replaced and the
            // broadcast is sent.
            AudioService.onPlaylistExpanded(newPlaylist);
            if(newPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(newPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            // Saving runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED before
            // PLAYLIST_SAVED or a save error.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist.id);
          }
        }
        else {
          // With no current playlist there is no id to report, so the error broadcast carries
          // neither filename nor playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // SAVING is stored here, but savePlaylist may at once replace it with ERROR_SAVING for a
        // null playlist or an empty filename.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = Audioplayer_1581776391_b8f3b24c83_PlaylistManager.getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }      
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  
  //---------------------------------------------------------------------------
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if(intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // onStartCommand runs on the main thread before the intent is queued, so these flags reach
        // a worker that is still busy with an earlier request.
        cancelled = true;
        if(loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null)
          expander.cancel();

        stopSelf();
      }
    }
    // The superclass still queues the cancel intent, and onHandleIntent later ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

}
