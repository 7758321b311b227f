package com.cymelin.abedlmjidabdellah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Fetches one track's file into the audio cache through the bound AudioCacheService and answers
 * its callback on the main thread: onFetched once the file is downloaded or was cached already,
 * onStatus with -1 when the download fails, -3 when it cannot start, and the status's ordinal
 * for every other status the item goes through.
 */
final class Fetcher extends BroadcastReceiver {
    interface FetchCallback {
        void onFetched(FetchResult result);

        void onStatus(String message, int code);
    }

    static final int DOWNLOAD_FAILED = -1;
    static final int NOT_STARTED = -3;
    private static final String PREFIX = "com.cymelin.abedlmjidabdellah.";

    private final Context context;
    private final AudioCacheService cache;
    private final String key;
    private final FetchCallback callback;
    private final Runnable afterStatus;

    private Fetcher(Context context, AudioCacheService cache, String key, FetchCallback callback,
        Runnable afterStatus) {
        this.context = context;
        this.cache = cache;
        this.key = key;
        this.callback = callback;
        this.afterStatus = afterStatus;
    }

    /** Starts fetching key; afterStatus runs after each onStatus. */
    static void fetch(Context context, AudioCacheService cache, String key, FetchCallback callback,
        Runnable afterStatus) {
        Fetcher fetcher = new Fetcher(context, cache, key, callback, afterStatus);
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction(PREFIX + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(fetcher, filter);
        if (cache == null || !cache.startDownload(key, false, false, null)) {
            fetcher.end(context.getString(R.string.download_not_started), NOT_STARTED);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length());
        if (action.equals("ERROR")) {
            // The error names no key: it is this fetch's if this item failed.
            if (cache.getItem(key).status != CacheItem.Status.ERROR) return;
            String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
            if (message == null) message = intent.getStringExtra(PREFIX + "extra.FILE");
            end(message == null || message.isEmpty() ? context.getString(R.string.download_failed) : message, DOWNLOAD_FAILED);
        } else if (action.equals("STATUS_CHANGE")) {
            CacheItem.Status status = CacheItem.Status.valueOf(intent.getStringExtra(PREFIX + "extra.STATUS"));
            if (!key.equals(intent.getStringExtra(PREFIX + "extra.FILE")) || status == CacheItem.Status.ERROR) return;
            if (status == CacheItem.Status.CANCELLED) LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            callback.onStatus(status.name(), status.ordinal());
            afterStatus.run();
        } else if (key.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            callback.onFetched(new FetchResult(intent.getStringExtra(PREFIX + "extra.TO_PATH")));
        }
    }

    private void end(String message, int code) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        callback.onStatus(message, code);
        afterStatus.run();
    }
}
