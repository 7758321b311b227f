/*
 * Plays one file at a time: each start carrying EXTRA_PATH releases any current MediaPlayer, makes
 * a new one for that path and starts it once asynchronous preparation ends; a start without the
 * path leaves playback alone. The static playlist is replaced whole by the two callbacks and is
 * volatile for reads from other threads. Binding returns null, and START_NOT_STICKY keeps the
 * system from restarting it with a null intent.
 */
package com.cymelin.abedlmjidabdellah;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the fetched audio file that it is started with, and keeps the playlist that the
 * playlist managers hand it.
 */
public class AudioService extends Service {
    static final String EXTRA_PATH = "com.cymelin.abedlmjidabdellah.extra.PATH";

    static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = intent == null ? null : intent.getStringExtra(EXTRA_PATH);
        if (path != null) {
            release();
            player = new MediaPlayer();
            try {
                player.setDataSource(path);
                player.setOnPreparedListener(MediaPlayer::start);
                player.prepareAsync();
            } catch (IOException e) {
                release();
            }
        }
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) player.release();
        player = null;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
