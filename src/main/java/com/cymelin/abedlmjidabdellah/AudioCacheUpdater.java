package com.cymelin.abedlmjidabdellah;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (read from its file if the service holds
 * none) and saves it. Answers SAVED, CANCELLED (the service was stopped meanwhile) or ERROR, with
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.cymelin.abedlmjidabdellah.";
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(3, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String answer = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                int size = AudioCacheService.getDefaultCacheSize();
                map = file.isFile() ? AudioCacheMap.read(file, size) : new AudioCacheMap(size, null);
            }
            map.setFilePath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setCompleted(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (destroyed) answer = "CANCELLED";
            else map.write(file);
        } catch (IOException e) {
            answer = "ERROR";
        }
        AudioCacheLoader.answer(this, new Intent(PREFIX + "AudioCacheUpdater.broadcast." + answer), intent);
    }
}
