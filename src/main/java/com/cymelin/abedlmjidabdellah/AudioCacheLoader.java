package com.cymelin.abedlmjidabdellah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in the app-private file FILENAME into AudioCacheService's maps, and
 * answers LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped meanwhile) or ERROR, with
 * the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        String answer = "LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(fileName), AudioCacheService.getDefaultCacheSize());
            if (destroyed) answer = "CANCELLED";
            else AudioCacheService.putCacheMap(fileName, map);
        } catch (FileNotFoundException e) {
            answer = "FILE_NOT_FOUND";
        } catch (IOException e) {
            answer = "ERROR";
        }
        answer(this, new Intent("com.cymelin.abedlmjidabdellah.AudioCacheLoader.broadcast." + answer), intent);
    }

    /** Sends a cache service's answer, with the extras of the request it answers. */
    static void answer(Context context, Intent answer, Intent request) {
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(answer);
    }
}
