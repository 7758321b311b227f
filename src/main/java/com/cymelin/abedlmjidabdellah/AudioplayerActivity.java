/*
 * Lays out a status line over a RecyclerView of tracks, listens for the playlist manager's
 * answers, binds AudioCacheService and asks the manager to load PLAYLIST_FILE. A loaded or
 * expanded playlist is shown by the adapter; if none loads, a new one is made and expanded from
 * resources. A tap fetches the track through Fetcher, whose base callback hands the result to
 * handleFetchResult and so to AudioService. A long press reads the cached file's tags on a worker
 * thread, with trackInfoRequests discarding stale results, and shows dialog 3 and then dialog 2.
 * The four factory methods, fetchError, trackInfoText and isTrackInfoReady are the points
 * subclasses override to use their own helpers and fields.
 */
package com.cymelin.abedlmjidabdellah;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the tracks of the playlist in a grid. A tap fetches a track into the audio
 * cache and plays it; a long press shows its track info. The subclasses are the same screen
 * with their own helpers and info fields.
 */
public class AudioplayerActivity extends Activity implements ServiceConnection {
    /**
     * File names handed to the playlist manager and, on connecting, to the cache service.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";
    private static final String MANAGER = AudioplayerPlaylistManager.getActionPrefix();
    /**
     * Extra keys of the expand request use this prefix, not MANAGER.
     */
    private static final String EXTRA = "com.example.audioapp.PlaylistManager.extra.";

    // Set by the helpers that the four methods below hand out.
    String fetchErrorMessage;
    /**
     * Read by the base trackInfoText; subclasses that override it read their own fields instead.
     */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
    boolean trackInfoLoaded;

    private AudioCacheService cacheService;
    private TextView statusView;
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private String playing;
    private String infoText = "";
    /** Counts track info requests; a result is shown only if no request came after it. */
    private int trackInfoRequests;

    /**
     * Each call builds a new callback tied to the item; subclasses return their own, as with the
     * three methods below.
     */
    Fetcher.FetchCallback fetchCallback(AudioItem item) {
        return new AudioplayerActivityItemFetchCallback(this, item);
    }

    DialogCallback trackInfoCallback(AudioItem item) {
        return new AudioplayerActivityTrackInfoDialogCallback(this, item);
    }

    /** Shows the info of a track that is not cached, so has no tags to read. */
    Runnable notCachedRunnable(AudioItem item) {
        return new AudioplayerActivityTrackInfoRunnable(this, item);
    }

    Runnable failedRunnable() {
        return new AudioplayerActivityToastRunnable(this);
    }

    /** The message of the last fetch that failed, or null. */
    String fetchError() {
        return fetchErrorMessage;
    }

    String trackInfoText() {
        return info(R.string.label_title, trackTitle, R.string.label_artist, trackArtist,
            R.string.label_album, trackAlbum, R.string.label_genre, trackGenre,
            R.string.label_comment, trackComment, R.string.label_file, trackLocation);
    }

    boolean isTrackInfoReady() {
        return trackInfoLoaded;
    }

    /** "Label: value" lines, from label ids and values in turn. */
    final String info(Object... labelsAndValues) {
        List<String> lines = new ArrayList<>();
        // Labels, as Integer string ids, sit at even indexes and values at odd ones; an odd-length
        // array throws at its last label. A null value leaves the label with an empty value.
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            Object value = labelsAndValues[i + 1];
            lines.add(getString((Integer) labelsAndValues[i]) + ": " + (value == null ? "" : value));
        }
        return String.join("\n", lines);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(this);
        layout.addView(statusView);
        RecyclerView tracks = new RecyclerView(this);
        // Two columns on a wide screen, otherwise one.
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, ScreenUtils.isWideScreen(this) ? 2 : 1));
        tracks.setAdapter(adapter);
        layout.addView(tracks, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // cacheService stays null until onServiceConnected; a tap before then passes null to
        // Fetcher, and a long press treats every track as not cached.
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Bumping the counter drops any tag read still running, so its result never runs on this
        // destroyed screen.
        stopTrackInfoRequest();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
        cacheService.setCurrentFile(CACHE_FILE);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cacheService = null;
    }

    /** Lists the playlist's tracks; on the first run, when there is no saved playlist, makes it. */
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both just list the current playlist.
            if (!intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                adapter.show(AudioplayerPlaylistManager.getCurrentPlaylist());
                return;
            }
            // First run: a fresh playlist becomes current, and the manager is asked to expand it
            // from the track resource arrays and save it to PLAYLIST_FILE afterwards; its EXPANDED
            // answer then lists it.
            AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
            startService(new Intent(MANAGER + "action.EXPAND", null, context, AudioplayerPlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        }
    }

    void fetch(AudioItem item) {
        Fetcher.fetch(this, cacheService, item.file, fetchCallback(item), this::refreshControls);
    }

    void handleFetchResult(AudioItem item, FetchResult result) {
        // AudioService drops whatever played and plays this path.
        startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_PATH, result.path));
        playing = item.title;
        refreshControls();
    }

    /** Shows what plays, and the kept message of a fetch that failed. */
    void refreshControls() {
        // Before any fetch only the error shows; trim drops the leading newline then, so no title
        // and error E gives just E.
        String text = playing == null ? "" : getString(R.string.playing, playing);
        if (fetchError() != null) text = (text + "\n" + fetchError()).trim();
        statusView.setText(text);
    }

    /** Shows dialog 3 while the tags of the track's cached file are read, then its info. */
    @SuppressWarnings("deprecation")
    void requestTrackInfo(AudioItem item) {
        stopTrackInfoRequest();
        // Captured after the bump, so only this request's own result matches; a second long press
        // raises the counter and this result is skipped.
        int request = trackInfoRequests;
        removeDialog(2); // made anew for each track
        showDialog(3);
        // Only an item the service calls cached whose file still exists has its tags read;
        // anything else gets the not-cached info at once.
        String path = cacheService != null && cacheService.isItemCached(item.file)
            ? cacheService.getItemFilePath(item.file) : null;
        if (path == null || !new File(path).exists()) {
            notCachedRunnable(item).run();
            return;
        }
        DialogCallback callback = trackInfoCallback(item);
        Runnable failed = failedRunnable();
        // Tags are read off the UI thread; any exception turns into the failed runnable, and
        // either answer is run back on the UI thread.
        new Thread(() -> {
            Runnable answer;
            try {
                TrackInfo info = TrackInfo.read(path);
                answer = () -> callback.onTrackInfo(info);
            } catch (Exception e) {
                answer = failed;
            }
            Runnable result = answer;
            runOnUiThread(() -> {
                // For example, this request captured 4 and a later call raised the counter to 5,
                // so the result is dropped.
                if (request == trackInfoRequests) result.run();
            });
        }).start();
    }

    /** Drops the result of a track info request still running. */
    void stopTrackInfoRequest() {
        trackInfoRequests++;
    }

    void updateTrackInfo() {
        infoText = trackInfoText();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            // Built with the infoText of that moment; onPrepareDialog updates the message on each
            // later show.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Blank until the ready flag is set.
        if (id == 2) ((AlertDialog) dialog).setMessage(isTrackInfoReady() ? infoText : "");
    }

    /** A track's view: its title and description; tap to play, long press for its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final List<AudioItem> items = new ArrayList<>();

        void show(Playlist playlist) {
            // A null playlist just empties the list.
            items.clear();
            if (playlist != null) items.addAll(playlist.tracks);
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setPadding(24, 24, 24, 24);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = items.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.title + "\n" + item.description);
            // Listeners are set on each bind because recycled views get other items.
            view.setOnClickListener(v -> fetch(item));
            view.setOnLongClickListener(v -> {
                requestTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(TextView view) {
            super(view);
        }
    }
}
