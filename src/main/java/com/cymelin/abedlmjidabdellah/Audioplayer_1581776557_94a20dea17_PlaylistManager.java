/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches by action: load
 * reads a file through a PlaylistLoader and rejects it when too old, expand rebuilds the current
 * playlist from four string-array resources through a PlaylistExpander, and save writes the
 * current playlist through a loader. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can query progress through the static status helpers.
 * The last loaded or expanded playlist lives in a static field shared with callers, and a CANCEL
 * intent arriving in onStartCommand flags the loader or expander in flight.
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

public class Audioplayer_1581776557_94a20dea17_PlaylistManager extends IntentService {
	// Constants:
	public static final String ACTION_LOAD = "com.example.player.Audioplayer_1581776557_94a20dea17.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.example.player.Audioplayer_1581776557_94a20dea17.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.example.player.Audioplayer_1581776557_94a20dea17.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.example.player.Audioplayer_1581776557_94a20dea17.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Receivers get status.name() as it stands when the broadcast is built, so it reflects
	 * whichever status was set last.
	 */
	public static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.example.player.Audioplayer_1581776557_94a20dea17.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.player.Audioplayer_1581776557_94a20dea17.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.player.Audioplayer_1581776557_94a20dea17.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.example.player.Audioplayer_1581776557_94a20dea17.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.example.player.Audioplayer_1581776557_94a20dea17.PlaylistManager.broadcast.ERROR";
	/**
	 * Names the preference file that holds the single STATUS entry, read by getStatus from any
	 * ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.example.player.Audioplayer_1581776557_94a20dea17.PlaylistManager";
	private static final String STATUS = "STATUS";

	// Members:
	// volatile, b/c onStartCommand() & onDestroy() can stop the worker thread at any point:
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance; expand takes its input from here and save
	 * writes out whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked by onHandleIntent after each step.
	 */
	private volatile boolean cancelled = false;
	// broadcaster to update activity:
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1581776557_94a20dea17_PlaylistManager() {
		super("Audioplayer_1581776557_94a20dea17_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in load(), so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581776557_94a20dea17_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent and the broadcast helpers depend on this manager, and the service runs
		// onCreate before it handles any intent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, so it is left running to finish
		// the write; a pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// Stop loading, but do not return anything:
				if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			// Stop expanding, but do not return anything:
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expand
	 * already running on the worker; the CANCEL intent is still passed to super and later ignored
	 * by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If event is CANCEL, immediately set cancelled to true, so
		// that onHandleIntent() will know that it has been cancelled
		// and return...
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// If loading, break the loading thread, and return nothing:
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If expanding, break the expanding loop & return nothing:
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy then repeats the cancellation on anything still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Runs on the IntentService worker thread:
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					// Cancellation is checked after load() returns, so a playlist that was read in
					// full is still discarded if CANCEL arrived meanwhile.
					if ( (playlist = load(filename, maxAgeMillisecs)) == null ||
							cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()) ) {
						if (cancelled ||
								(loader != null && loader.isCancelled()) ||
								(expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else {
							// Not cancelled but no playlist: the broadcast carries the status
							// load() left, such as NOT_FOUND, STALE or ERROR_LOADING, or still
							// LOADING when the loader failed without an exception.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers calling
							// getCurrentPlaylist find the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if ((playlist = Audioplayer_1581776557_94a20dea17_PlaylistManager.currentPlaylist) != null) {
					// Kept apart because playlist may be set to null below, and the error
					// broadcasts still need the id.
					String playlistId = playlist.id;
					int resFileNames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String originalFilename = intent.getStringExtra(EXTRA_FILENAME);
					// getStringExtra gives null when the extra is absent and !"".equals(null) is
					// true, so the flag can be set with no filename; save() then ends in
					// ERROR_SAVING.
					boolean saveAfterExpanding = ( playlist != null && !"".equals(originalFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						Resources resources = getResources();
						if (playlist != null && resources != null) {
							// The fields copied next are set before build(), so they are in place
							// when the expanded playlist is built.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								String[] arrFileNames = resources.getStringArray(resFileNames);
								String[] arrTitles = resources.getStringArray(resTitles);
								String[] arrDescriptions = resources.getStringArray(resDescriptions);
								String[] arrTrackTypes = resources.getStringArray(resTrackTypes);
								// Make sure we copy some important attributes:
								expander.credentials = playlist.credentials;
								expander.url = playlist.url;
								expander.originalFilename = playlist.originalFilename;
								expander.lastLoaded = playlist.lastLoaded;
								// Convert playlist to playlist expanded:
								playlist = expander.addTracks(arrFileNames, arrTitles, arrDescriptions, arrTrackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancel during addTracks or build is only seen here, after that work
					// returns, and its result is never published.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
							// Saving comes after the EXPANDED broadcast, so within this one intent
							// the status moves on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) save(playlist, originalFilename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, save() reports ERROR_SAVING.
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				save(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Every failure path (null playlist, null or empty filename, IOException) falls through to the
	 * ERROR_SAVING broadcast; only a completed write returns early with SAVED.
	 */
	private void save(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader takes over the loader field, so a CANCEL intent changes this
			// loader's state, while onDestroy leaves it alone because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null on cancel, loader failure, stale file, missing file or IOException; status
	 * tells these apart, except that cancel and failure leave it at LOADING.
	 */
	private Playlist load(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Is the playlist fresh enough?
				long age_millisecs = now - loader.timestamp;
				// A timestamp in the future also counts as stale. Example: with the one-day
				// default of 86,400,000 ms, a file stamped 90,000,000 ms before now is STALE and
				// null is returned.
				if (maxAgeMillisecs > 0 &&
						(age_millisecs < 0 ||
								age_millisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only once the freshness check has passed.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Mirrored into preferences so components without a reference to this instance can read it
		// through getStatus.
		putStatus(STATUS, status);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name is mapped back with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			status = (prefs.contains(STATUS) ? PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN);
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1581776557_94a20dea17_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1581776557_94a20dea17_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1581776557_94a20dea17_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Carries the current status name, so callers set the status first; filename and id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
}
