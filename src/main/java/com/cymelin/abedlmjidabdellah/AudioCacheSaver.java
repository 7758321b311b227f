package com.cymelin.abedlmjidabdellah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService holds for FILENAME to the app-private file of that
 * name, as a foreground service, and answers SAVED, CANCELLED (the service was stopped
 * meanwhile) or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service that runs in the foreground. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving))
            .setSmallIcon(android.R.drawable.stat_sys_upload).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(2, notification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String answer = "SAVED";
        try {
            if (map == null) answer = "ERROR";
            else if (destroyed) answer = "CANCELLED";
            else map.write(getFileStreamPath(fileName));
        } catch (IOException e) {
            answer = "ERROR";
        }
        AudioCacheLoader.answer(this, new Intent("com.cymelin.abedlmjidabdellah.AudioCacheSaver.broadcast." + answer), intent);
    }
}
