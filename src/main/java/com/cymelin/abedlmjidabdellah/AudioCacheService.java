package com.cymelin.abedlmjidabdellah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    static int getDefaultCacheSize() { return 1024; }

    private String currentFileName = "";
    private String loadingFileName;
    private String savingFileName;
    private String pendingFileName = "";

    private long lastSaveTime;
    private long lastUpdateTime;

    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private StatusListener externalStatusListener;

    LocalBroadcastManager broadcastManager;

    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Static so maps outlive a single service instance. All access goes through putCacheMap and
     * getCacheMap, which create the ConcurrentHashMap lazily and ignore null or empty names.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // do not add/remove files directly, use getCacheMap/putCacheMap static methods
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps == null) { return; } // shouldn't happen but check anyway
        // A null map removes the entry, since ConcurrentHashMap does not accept null values.
        if (map != null) cacheMaps.put(fileName, map);
        else cacheMaps.remove(fileName);
    }
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0) return null;
        // Null for an unknown name or before any map was stored.
        if (cacheMaps == null) return null; else return cacheMaps.get(fileName);
    }
    /**
     * Stores "notfound_<fileName>" = true in the "AudioCacheService" preferences, e.g. "cacheB"
     * becomes "notfound_cacheB". mergeAndDeleteFile reads the same key and skips the file from
     * then on. apply() writes in the background.
     */
    private static void markNotFound(android.content.Context context, String fileName) { // mark file as "not found" to avoid loading it again
        if (fileName == null || fileName.length() <= 0) return;
        android.content.SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
        if (prefs == null) return;
        android.content.SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    private void startForegroundNotification(Notification notification) {
        // Counts one more download in flight. startForeground with the same id replaces the one
        // notification instead of adding another.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override public void onFileDeleted(String key, String path, boolean result) {
            if (result) broadcastDeleted(key, path);
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Exists before onCreate and before any file is chosen. setCurrentFile later merges it into
     * the first file's map.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    /**
     * Every status change stamps lastUpdateTime, which keeps isCacheChanged true until a save
     * started after it is answered SAVED.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override public void onStatusChanged(String key, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status); // broadcast change of status via local broadcast
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(key, status); // update external status listener if any
        }
    };

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; empty keys and other statuses are ignored.
     */
    public void cancelDownload(String key) {
        if (currentMap == null) return;
        if (key == null || key.length() <= 0) return;
        CacheItem.Status status = currentMap.getStatus(key);
        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING)
            return;
        // The cancel request reaches FileDownloader as a start command. Its CANCELLED broadcast
        // then updates the map and counter in FileDownloaderReceiver.
        Intent broadcastIntent = new Intent("com.cymelin.abedlmjidabdellah.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        broadcastIntent.putExtra("com.cymelin.abedlmjidabdellah.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.cymelin.abedlmjidabdellah.extra.TIMESTAMP", System.currentTimeMillis());
        // Lets the CANCELLED reply be matched to the current file.
        broadcastIntent.putExtra("com.cymelin.abedlmjidabdellah.extra.AUDIO_CACHE_FILENAME", currentFileName); // pass current file name to FileDownloader
        startService(broadcastIntent); // regular start service
    }

    /**
     * fileName must not be null. An empty name or the name already current is ignored.
     */
    public void setCurrentFile(final String fileName) {
        if (fileName.length() <= 0) return;
        if (currentMap != null) {
            if (fileName.equals(currentFileName)) return; // ignore setting the same file
            // With no file chosen yet, the startup map is merged into the file's map so items
            // added earlier are kept.
            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentCache(fileName, true); // no current file yet, merge current map into the new one
                return;
            }
            // keep current cache map in the static map and save it before switching to the new file
            putCacheMap(currentFileName, currentMap);
            saveCurrentMap(currentFileName); // start saving currentMap (in background)
        }
        // Also reached when currentMap is null; then nothing is saved before the switch.
        setCurrentCache(fileName, false);
    }
    /**
     * Without a registered map for the name, an empty one is registered at once and filled from
     * disk in the background. The loader's LOADED reply comes back here with merge true.
     */
    private void setCurrentCache(final String fileName, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            // When merging, the map in use goes on under the new name, so its items are kept.
            if (!merge || currentMap == null) currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentMap.statusListener = itemListener;
            putCacheMap(fileName, currentMap); // add newly created map to static map
            loadFile(fileName); // load cache map data for that file (in background)
        } else {
            // Listeners are attached on every switch so this map's changes reach this service.
            cacheMap.mapListener = mapListener;
            cacheMap.statusListener = itemListener;
            if (merge && currentMap != null && cacheMap != currentMap)
                cacheMap.mergeFrom(currentMap); // merge current map into existing map
            currentMap = cacheMap;
        }
        currentFileName = fileName;
    }
    /**
     * fileName must not be null. The merge itself happens when AudioCacheLoaderReceiver gets
     * LOADED with MERGE_AND_DELETE.
     */
    public void mergeAndDeleteFile(final String fileName) { // remove an unused file from the disk and merge it's contents into the present file
        if (fileName.length() <= 0) return;
        // check if this file was already merged or not found previously, no need to load it again
        android.content.SharedPreferences prefs = null;
        if (fileName.length() > 0)
            prefs = getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
        boolean notFound = false;
        if (prefs != null) notFound = prefs.getBoolean("notfound_" + fileName, false);
        // Files already marked not found, and the current file, are skipped.
        if (notFound || fileName.equals(currentFileName)) return;
        // start loading cache map for that file (in background)
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME", fileName); // specify file name to load
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.MERGE_AND_DELETE", true); // merge the loaded data to current file and delete the loaded file if exists
        startService(intent);
    }

    /**
     * Saves only when a status change or load happened since the last SAVED reply.
     */
    private void persistCurrentCache() { // automatically save current cache map to disk if it is changed
        if (isCacheChanged()) {
            startSaving(currentFileName, currentMap); // start saving currentMap (in background)
        }
    }
    private void saveCurrentMap(String fileName) { // save current cache map under the given file name (in background)
        startSaving(fileName, currentMap);
    }
    private void startSaving(String fileName, AudioCacheMap map) { // save cache map data to disk asynchronously
        if (fileName == null || fileName.length() <= 0) return;
        if (map == null) return;
        // savingFileName blocks a second save of the same file while one is in flight. It is
        // cleared only when AudioCacheSaver reports SAVED, CANCELLED or ERROR for that name. A
        // save for a different name replaces the guard.
        if (fileName.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is registered under that name first
        // for the saver to find.
        putCacheMap(fileName, map);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME", fileName); // specify file name to save
        // The saver's answer carries this start time back, so changes made while it writes
        // still count as unsaved.
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.TIMESTAMP", System.currentTimeMillis());
        savingFileName = fileName;
        // On Android 8 and later this obliges AudioCacheSaver to call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, intent); // use foreground service
    }
    /**
     * Example: an update at 1000 and a save started at 1200 give false; another update at 1300
     * gives true. A cancelled or failed save leaves lastSaveTime as it was, so the map still
     * counts as changed.
     */
    private boolean isCacheChanged() { return lastUpdateTime > lastSaveTime; }
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        // loadingFileName blocks a repeat load of the same file until a reply for it clears the
        // guard.
        if (fileName.equals(loadingFileName)) return;
        // start loading cache map for that file (in background)
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME", fileName); // specify file name to load
        loadingFileName = fileName;
        startService(intent); // regular service

        if (fileName.equals(pendingFileName)) pendingFileName = ""; // reset pending file name in case this is the requested file
    }

    final boolean isPendingDownload(String key) {
        // pendingDownloads is null whenever it is empty, so this check allows null.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the one created in onCreate, or on Android 8 and later the
            // notification is not shown. The builder is shared, so text and progress set on it
            // carry over to later notifications.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles FileDownloader broadcasts. Items of the current file, or keys still in the current
     * map, are updated; others are ignored, except that DOWNLOADED for another file goes to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fromUri, toPath, fileName;
            final String intentFileName = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.AUDIO_CACHE_FILENAME"); // file where the downloaded should be added to
            // Compared against the file that is current now, not when the download began. After a
            // file switch, the download is handled as belonging to another file.
            final boolean currentFile = intentFileName != null && intentFileName.equals(currentFileName); // check if intended file is the current cache during FileDownloader processes

            if ("com.cymelin.abedlmjidabdellah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return; // ignore bad values
                if (!currentFile && !currentMap.contains(fromUri)) return; // ignore updating deleted items
                toPath = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.TO_PATH");
                currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // Marking the key lets the final broadcast lower activeDownloads even if the
                // current file changes first.
                addPendingDownload(fromUri); // add to pending downloads
                broadcastDownloading(fromUri, toPath); // forward broadcast to any external receivers
            }
            if ("com.cymelin.abedlmjidabdellah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return; // ignore bad values
                if (currentFile || currentMap.contains(fromUri)) { // ignore updating deleted items
                    toPath = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.TO_PATH");
                    currentMap.setCompleted(fromUri, true);
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.cymelin.abedlmjidabdellah.extra.AUTOPLAY", false)) { // check if pending intent needs to be executed
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.cymelin.abedlmjidabdellah.extra.AUTOPLAY_INTENT");
                        // A cancelled PendingIntent is skipped; the download still counts as
                        // finished.
                        if (pendingIntent != null) { try { pendingIntent.send(); } catch (PendingIntent.CanceledException ignored) {} }
                    }
                    // Computed before the key leaves pendingDownloads. If it were removed first,
                    // isPendingDownload would be false and a download started for this service
                    // would not lower the counter.
                    boolean reduce = currentFile || isPendingDownload(fromUri); // reduce activeDownloads only if item was present OR was a pending download
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri); // remove from pending downloads
                        // Reset to null when emptied, matching the null checks in
                        // isPendingDownload.
                        if (pendingDownloads.isEmpty()) pendingDownloads = null; // clear pending downloads if count reached zero
                    }
                    broadcastDownloaded(fromUri, toPath); // forward broadcast to any external receivers
                    // activeDownloads goes up once per startDownload call past the pending check
                    // and down once per reported end. At zero or below it is clamped to 0, the map
                    // is saved if changed, and the foreground notification is removed. Example:
                    // two downloads give 2, the first DOWNLOADED gives 1, the second gives 0 and
                    // ends the foreground state.
                    if (reduce && --activeDownloads <= 0) {
                        activeDownloads = 0; // clear activeDownloads
                        persistCurrentCache(); // save current cache map
                        stopForeground(true); // stop notification
                    }
                }

                // A download aimed at another cache file is passed to AudioCacheUpdater to record
                // in that file's map. This also runs when the current map holds the key, so both
                // maps get the result.
                if (!currentFile) {
                    toPath = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.TO_PATH");
                    if (intentFileName != null && !intentFileName.isEmpty()
                        && fromUri != null && !fromUri.isEmpty()
                        && toPath != null && !toPath.isEmpty()) {
                        // update the cache map file the download belongs to
                        Intent updateIntent = new Intent("com.cymelin.abedlmjidabdellah.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updateIntent.putExtras(intent.getExtras()); // copy extras from the original download intent
                        updateIntent.putExtra("com.cymelin.abedlmjidabdellah.extra.AUDIO_CACHE_FILENAME", intentFileName); // add file name extra
                        updateIntent.putExtra("com.cymelin.abedlmjidabdellah.extra.KEY", fromUri); // add key extra
                        updateIntent.putExtra("com.cymelin.abedlmjidabdellah.extra.PATH", toPath); // add path extra
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent); // use foreground service
                    }
                }
            }
            if ("com.cymelin.abedlmjidabdellah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return; // ignore bad values
                if (!currentFile && !currentMap.contains(fromUri)) return; // ignore updating deleted items
                long progress = intent.getLongExtra("com.cymelin.abedlmjidabdellah.extra.PROGRESS_BYTES", 0);
                long max = intent.getLongExtra("com.cymelin.abedlmjidabdellah.extra.TOTAL_BYTES", 0);
                toPath = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.TO_PATH");
                fileName = "";
                if (toPath != null) {
                    // Only the last path segment is shown, e.g. "/sdcard/cache/a1.tmp" gives
                    // "a1.tmp". A backslash is tried only when there is no slash, and a path with
                    // neither is shown whole.
                    int index = toPath.lastIndexOf('/');
                    if (index < 0) index = toPath.lastIndexOf('\\');
                    fileName = (index >= 0) ? toPath.substring(index+1) : toPath;
                }
                // setProgress takes ints, so the long byte counts are narrowed. A missing
                // TOTAL_BYTES makes both 0. Example: 1,500,000 of 3,000,000 bytes draws the bar
                // half full.
                Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)max, (int)progress, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.cymelin.abedlmjidabdellah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return; // ignore bad values
                if (!currentFile && !currentMap.contains(fromUri)) return; // ignore updating deleted items
                currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                // Same rule as DOWNLOADED: only downloads of the current file or still pending
                // lower the counter.
                if (currentFile || isPendingDownload(fromUri)) { // adjust activeDownloads only if item was present OR was a pending download
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri); // remove from pending downloads
                        if (pendingDownloads.isEmpty()) pendingDownloads = null; // clear pending downloads if count reached zero
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0; // clear activeDownloads
                        persistCurrentCache(); // save current cache map
                        stopForeground(true); // stop notification
                    }
                }
            }
            if ("com.cymelin.abedlmjidabdellah.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return; // ignore bad values
                if (!currentFile && !currentMap.contains(fromUri)) return; // ignore updating deleted items
                currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                String errorMsg = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.ERROR_MESSAGE"); // check for content error message
                // The one-argument form sends the message in the FILE extra.
                if (errorMsg != null && errorMsg.length() > 0) broadcastErrorMessage(errorMsg); else broadcastError(); // forward appropriate error broadcast to any external receivers
                if (currentFile || isPendingDownload(fromUri)) { // adjust activeDownloads only if item was present OR was a pending download
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri); // remove from pending downloads
                        if (pendingDownloads.isEmpty()) pendingDownloads = null; // clear pending downloads if count reached zero
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0; // clear activeDownloads
                        persistCurrentCache(); // save current cache map
                        stopForeground(true); // stop notification
                    }
                }
            }
        }
    }
    /**
     * Handles only replies whose file name equals savingFileName. SAVED, CANCELLED and ERROR each
     * clear the guard, then start any load held back in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;

            if ("com.cymelin.abedlmjidabdellah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return; // ignore saving requests of other cache maps
                // Only SAVED moves lastSaveTime, to the time the save started, so after CANCELLED
                // or ERROR the next persist tries again.
                lastSaveTime = intent.getLongExtra("com.cymelin.abedlmjidabdellah.extra.TIMESTAMP", lastSaveTime);
                broadcastSaved(fileName); // forward broadcast to any external receivers
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // load the pending file if previously requested during current save operation
                    loadFile(pendingFileName);
                    pendingFileName = ""; // reset pending file name
                }
            }
            if ("com.cymelin.abedlmjidabdellah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return; // ignore cancel notifications of other cache maps
                broadcastCancelled(fileName); // forward broadcast to any external receivers
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // load the pending file if previously requested during current save operation
                    loadFile(pendingFileName);
                    pendingFileName = ""; // reset pending file name
                }
            }
            if ("com.cymelin.abedlmjidabdellah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return; // ignore error notifications of other cache maps
                broadcastError(); // forward broadcast to any external receivers
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // load the pending file if previously requested during current save operation
                    loadFile(pendingFileName);
                    pendingFileName = ""; // reset pending file name
                }
            }
        }
    }
    /**
     * LOADED with MERGE_AND_DELETE folds the loaded file into the current one. Plain LOADED is
     * accepted only for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;

            if ("com.cymelin.abedlmjidabdellah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) return;
                if (intent.getBooleanExtra("com.cymelin.abedlmjidabdellah.extra.MERGE_AND_DELETE", false)) { // merge loaded cache to current cache then delete the loaded cache file
                    // The current file is never merged into itself or deleted.
                    if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName)) return;
                    AudioCacheMap cacheMap = getCacheMap(fileName);
                    if (cacheMap == null) return;
                    if (cacheMap != null) {
                        // set external listeners
                        cacheMap.mapListener = mapListener;
                        cacheMap.statusListener = itemListener;
                        // Current entries go into the loaded map, which then becomes the current
                        // map under the current file name.
                        if (cacheMap != currentMap && currentMap != null)
                            cacheMap.mergeFrom(currentMap); // merge current map into the loaded map
                        currentMap = cacheMap;
                        putCacheMap(currentFileName, currentMap); // add newly merged current map to static map
                    }
                    // remove the loaded cache file
                    File file = getFileStreamPath(fileName);
                    String path = file.getAbsolutePath();
                    // The delete result is not used; the file is marked not found below either
                    // way.
                    if (file.exists()) new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override public void onResult(boolean success) {}
                    }).execute(path); // asynchronously delete the file at given path
                    // mark it in the prefs so we do not try to load it again multiple times
                    markNotFound(AudioCacheService.this, fileName);
                    // remove from static map
                    if (fileName != null && fileName.length() > 0 && cacheMaps != null) cacheMaps.remove(fileName);
                    // Makes the merged map count as changed, so the next persist writes it under
                    // the current name.
                    lastUpdateTime = System.currentTimeMillis(); // update last update time
                    broadcastLoaded(fileName); // forward broadcast to any external receivers
                    return;
                }
                // set loaded map as current map
                if (fileName.equals(currentFileName))
                    setCurrentCache(fileName, true);
                else { // ignore non-current file, but clear the guard when this is its reply
                    if (fileName.equals(loadingFileName)) loadingFileName = "";
                    return;
                }
                if (fileName.equals(pendingFileName)) pendingFileName = ""; // reset pending file name in case this is the requested file
                lastUpdateTime = System.currentTimeMillis(); // update last update time
                broadcastLoaded(fileName); // forward broadcast to any external receivers
                loadingFileName = "";
            }
            if ("com.cymelin.abedlmjidabdellah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) return;
                broadcastCancelled(fileName); // forward broadcast to any external receivers
                loadingFileName = "";
            }
            if ("com.cymelin.abedlmjidabdellah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME");
                // A missing merge source is marked so mergeAndDeleteFile stops asking for it.
                // markNotFound ignores a null name.
                if (intent.getBooleanExtra("com.cymelin.abedlmjidabdellah.extra.MERGE_AND_DELETE", false)) { // file requested for merging does not exist
                    // mark the file as not found
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName == null || !fileName.equals(loadingFileName)) return;
                broadcastError(); // forward broadcast to any external receivers
                loadingFileName = "";
            }
            if ("com.cymelin.abedlmjidabdellah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME");
                // Not marked, so a later mergeAndDeleteFile may try this file again.
                if (intent.getBooleanExtra("com.cymelin.abedlmjidabdellah.extra.MERGE_AND_DELETE", false)) { // ignore errors while loading a file for merging
                    return;
                }
                if (fileName == null || !fileName.equals(loadingFileName)) return;
                broadcastError(); // forward broadcast to any external receivers
                loadingFileName = "";
            }
        }
    }
    /**
     * Handles replies for downloads passed to AudioCacheUpdater. The counter is lowered only for
     * keys still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String key;

            if ("com.cymelin.abedlmjidabdellah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.PATH"); // get path from intent
                // check for autoplay after download
                if (intent.getBooleanExtra("com.cymelin.abedlmjidabdellah.extra.AUTOPLAY", false)) { // check if pending intent needs to be executed
                    // AUTOPLAY and its intent arrive here because the update intent copied the
                    // downloader's extras.
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.cymelin.abedlmjidabdellah.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) { try { pendingIntent.send(); } catch (PendingIntent.CanceledException ignored) {} }
                }
                if (isPendingDownload(key)) {
                    // isPendingDownload was true, so pendingDownloads is not null here.
                    pendingDownloads.remove(key); // remove from pending downloads
                    if (pendingDownloads.isEmpty()) pendingDownloads = null; // clear pending downloads if count reached zero
                    broadcastDownloaded(key, path); // forward broadcast to any external receivers
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0; // clear activeDownloads
                        persistCurrentCache(); // save current cache map
                        stopForeground(true); // stop notification
                    }
                } else broadcastDownloaded(key, path); // forward broadcast to any external receivers
            }
            if ("com.cymelin.abedlmjidabdellah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPendingDownload(key)) {
                    pendingDownloads.remove(key); // remove from pending downloads
                    if (pendingDownloads.isEmpty()) pendingDownloads = null; // clear pending downloads if count reached zero
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0; // clear activeDownloads
                        persistCurrentCache(); // save current cache map
                        stopForeground(true); // stop notification
                    }
                }
            }
            if ("com.cymelin.abedlmjidabdellah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPendingDownload(key)) {
                    pendingDownloads.remove(key); // remove from pending downloads
                    if (pendingDownloads.isEmpty()) pendingDownloads = null; // clear pending downloads if count reached zero
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0; // clear activeDownloads
                        persistCurrentCache(); // save current cache map
                        stopForeground(true); // stop notification
                    }
                }
            }
        }
    }

    /**
     * These helpers send through LocalBroadcastManager, so only receivers in this process get
     * them. Each adds CATEGORY_DEFAULT to match filters that require it.
     */
    private void broadcastStatusChanged(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.abedlmjidabdellah.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name.
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.STATUS", status.name());
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.abedlmjidabdellah.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.FROM_URI", uri);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastSaved(String name) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.abedlmjidabdellah.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastLoaded(String name) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.abedlmjidabdellah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.abedlmjidabdellah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * FILE is empty for an error without details.
     */
    private void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.abedlmjidabdellah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The message travels in FILE, unlike the two-argument form, which uses ERROR_MESSAGE and puts
     * the key in FILE.
     */
    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.abedlmjidabdellah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.abedlmjidabdellah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.FROM_URI", uri);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.abedlmjidabdellah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.abedlmjidabdellah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.FROM_URI", uri);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.abedlmjidabdellah.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.FROM_URI", uri);
        intent.putExtra("com.cymelin.abedlmjidabdellah.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioCacheService>(this); }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8 on. Creating an existing channel again keeps the
        // settings the user chose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (currentMap == null || currentMap == AudioCacheMap.emptyMap)
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        currentMap.statusListener = itemListener;

        // Each receiver is registered once per instance and removed in onDestroy. The in-flight
        // guards are reset along with them.
        if (downloaderReceiver == null) {
            // register download listener
            IntentFilter filter = new IntentFilter("com.cymelin.abedlmjidabdellah.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cymelin.abedlmjidabdellah.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cymelin.abedlmjidabdellah.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cymelin.abedlmjidabdellah.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cymelin.abedlmjidabdellah.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter); // use initialized local broadcast manager
            }
        }
        if (saverReceiver == null) {
            // register cache saving completion listener
            IntentFilter filter = new IntentFilter("com.cymelin.abedlmjidabdellah.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cymelin.abedlmjidabdellah.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cymelin.abedlmjidabdellah.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter); // use initialized local broadcast manager
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // register cache loading completion listener
            IntentFilter filter = new IntentFilter("com.cymelin.abedlmjidabdellah.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cymelin.abedlmjidabdellah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cymelin.abedlmjidabdellah.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cymelin.abedlmjidabdellah.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter); // use initialized local broadcast manager
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // register cache updating completion listener
            IntentFilter filter = new IntentFilter("com.cymelin.abedlmjidabdellah.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cymelin.abedlmjidabdellah.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cymelin.abedlmjidabdellah.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter); // use initialized local broadcast manager
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent and its action must not be null. With START_NOT_STICKY the system does
        // not restart the service with a null intent after killing it.
        final String action = intent.getAction();
        if (action.equals("com.cymelin.abedlmjidabdellah.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.cymelin.abedlmjidabdellah.AudioCache.action.SAVE_CACHE")) { // save current cache map contents to disk
            String fileName = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME"); // get file name from intent
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName; // use current file name if none in the intent
            // Without ONLY_IF_CHANGED the map is always saved; with it, only when isCacheChanged.
            // If no name is available, startSaving ignores the request.
            if (!intent.getBooleanExtra("com.cymelin.abedlmjidabdellah.extra.ONLY_IF_CHANGED", false) || isCacheChanged()) // check if there is a need to save or not
                saveCurrentMap(fileName); // forward saving to AudioCacheSaver which will broadcast the SAVED event
        } else if (action.equals("com.cymelin.abedlmjidabdellah.AudioCache.action.LOAD_CACHE")) { // load cache map data from disk
            String fileName = intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FILENAME"); // get file name from intent
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName; // use current file name if none in the intent
            if (fileName == null || fileName.length() <= 0) return START_NOT_STICKY; // ignore empty or null file names
            loadFile(fileName);
        } else if (action.equals("com.cymelin.abedlmjidabdellah.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.cymelin.abedlmjidabdellah.AudioCache.action.DOWNLOAD")) {
            // start download now
            startDownload(intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FROM_URI"),
                intent.getBooleanExtra("com.cymelin.abedlmjidabdellah.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.cymelin.abedlmjidabdellah.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.cymelin.abedlmjidabdellah.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.cymelin.abedlmjidabdellah.AudioCache.action.DELETE")) {
            // delete file now
            deleteCachedFile(intent.getStringExtra("com.cymelin.abedlmjidabdellah.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // Receivers go first, so the reply to the save started below reaches no receiver of this
        // instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver); // use initialized local broadcast manager
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver); // use initialized local broadcast manager
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver); // use initialized local broadcast manager
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver); // use initialized local broadcast manager
            updaterReceiver = null;
        }

        persistCurrentCache(); // save current cache map before exit

        if (currentMap != null) {
            // reset listeners
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }
        // From here the API methods fall back to empty results.
        currentMap = null;

        super.onDestroy();
    }



    @Override public CacheItem getItem(String from) {
        if (currentMap != null)
            return currentMap.getItem(from);
        else return CacheItem.empty();
    }
    @Override public boolean download(String from) { return startDownload(from, false, false, null); }
    /**
     * Returns false without a connection, for an empty key, or for an item not cached. True means
     * only that the deletion was started or the entry reset; the disk result comes later through
     * the callback.
     */
    @Override public boolean deleteCachedFile(String from) {
        if (currentMap == null) return false;
        if (from == null || from.length() <= 0) return false;
        if (!NetworkUtils.isConnected()) return false;
        if (!currentMap.isCached(from)) return false;
        String path = currentMap.getFilePath(from);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override public void onResult(boolean success) {
                        if (success) { // file was deleted, update cache item
                            currentMap.setCompleted(from, false);
                            currentMap.setStatus(from, CacheItem.Status.READY);
                            broadcastDeleted(from, path); // forward broadcast to any external receivers
                        }
                        else {
                            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path); // asynchronously delete the file at given path
            } else {
                currentMap.setCompleted(from, false);
                currentMap.setStatus(from, CacheItem.Status.READY);
            }
        }
        return true; // possible that delete task fails after returning after true, but be optimistic!
    }
    /**
     * True when the key is already pending, already cached on disk, or handed to FileDownloader.
     * False for a null map, an empty key or no connection.
     */
    @Override public boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(from)) return true; // already added download, don't queue again
        if (currentMap != null && from != null && from.length() > 0) {
            String existingPath = null;
            // overwrite only skips this check. The downloader always gets a new temp path, with
            // OVERWRITE false.
            if (!overwrite && currentMap.isCached(from)) {
                // if the file already exists, do not start download again but broadcast that it is already in cache
                existingPath = currentMap.getFilePath(from);
                if (new File(existingPath).exists()) {
                    currentMap.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, existingPath); // forward broadcast to any external receivers
                    return true;
                }
            }
            if (NetworkUtils.isConnected()) {
                currentMap.setStatus(from, CacheItem.Status.QUEUED);
                // mkdirs also returns false when the directory already exists, so its result is
                // not checked.
                new File(currentMap.getDirectory()).mkdirs(); // make sure the directory exists, if not, make it
                existingPath = currentMap.createTempPath(from); // create new file path
                currentMap.setFilePath(from, existingPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cymelin.abedlmjidabdellah.extra.FROM_URI", from);
                intent.putExtra("com.cymelin.abedlmjidabdellah.extra.TO_PATH", currentMap.getFilePath(from));
                intent.putExtra("com.cymelin.abedlmjidabdellah.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cymelin.abedlmjidabdellah.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.cymelin.abedlmjidabdellah.extra.AUDIO_CACHE_FILENAME", currentFileName); // use special extra field to get file name
                intent.putExtra("com.cymelin.abedlmjidabdellah.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.cymelin.abedlmjidabdellah.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.cymelin.abedlmjidabdellah.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                // text/html responses are listed as unacceptable, so an HTML page is not stored as
                // audio.
                intent.putStringArrayListExtra("com.cymelin.abedlmjidabdellah.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent); // regular service
                // Each download handed on raises activeDownloads by one; its final broadcast lowers
                // it. The shared builder keeps earlier progress, so only the text is reset here.
                startForegroundNotification(getNotificationBuilder().setContentText("").build()); // start foreground notification at least once
                // From here, calls for this key return true at once until a final broadcast
                // removes it.
                addPendingDownload(from); // add to pending downloads
                return true;
            }
        }
        return false;
    }
    @Override public void setItemStatus(String uri, CacheItem.Status status) {
        if (currentMap != null)
            currentMap.setStatus(uri, status);
    }
    @Override public void setItemProgress(String uri, int progress) {
        if (currentMap != null)
            currentMap.setProgress(uri, progress);
    }
    @Override public void setItemProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        if (currentMap != null)
            currentMap.setProgressAndStatus(uri, progress, status);
    }
    @Override public String getItemFilePath(String uri) {
        if (currentMap != null)
            return currentMap.getFilePath(uri);
        else return "";
    }
    @Override public String getItemTempPath(String uri) {
        if (currentMap != null)
            return currentMap.getTempPath(uri);
        else return "";
    }
    @Override public void setItemCompleted(String uri, boolean completed) {
        if (currentMap != null)
            currentMap.setCompleted(uri, completed);
    }
    @Override public boolean hasItem(String uri) {
        if (currentMap != null)
            return currentMap.contains(uri);
        else return false;
    }
    @Override public boolean isItemCached(String uri) {
        if (currentMap != null)
            return currentMap.isCached(uri);
        else return false;
    }
    @Override public String getCacheDirectory() {
        if (currentMap != null)
            return currentMap.getDirectory();
        else return "";
    }

}
