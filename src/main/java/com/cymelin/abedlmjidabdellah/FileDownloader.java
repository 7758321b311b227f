/*
 * IntentService handles requests one after another on a single worker thread. CANCEL intents are
 * seen twice: onStartCommand runs on the main thread as soon as one arrives and marks its FROM_URI
 * in the shared cancelled set, so a download already running or still queued sees it. When the
 * CANCEL reaches the worker, it clears the mark. Each request replies DOWNLOADING, then PROGRESS
 * after every chunk written, and ends with exactly one DOWNLOADED, CANCELLED or ERROR.
 */
package com.cymelin.abedlmjidabdellah;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and answers with local broadcasts that
 * carry the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A
 * CANCEL for a FROM_URI stops that download.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.cymelin.abedlmjidabdellah.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";

    /** FROM_URIs that a CANCEL asked to stop; read by the worker thread. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The mark is added before the CANCEL joins the queue; otherwise it would only be seen after
     * the download it targets had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(from); // the download it was for has ended by now
            return;
        }
        // A request cancelled while it waited is answered CANCELLED without opening a connection.
        if (cancelled.remove(from)) {
            reply("CANCELLED", intent);
            return;
        }
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        reply("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Any status other than 200 becomes an error whose message starts with "HTTP" and the
            // code, for example "HTTP 404" followed by the server's reason.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ";" is compared, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg". A missing content type skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int read; (read = in.read(buffer)) > 0; ) {
                    // Cancellation is checked once per chunk read. The partial file is closed and
                    // deleted before replying.
                    if (cancelled.remove(from)) {
                        out.close();
                        file.delete();
                        reply("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    Intent progress = new Intent(PREFIX + "FileDownloader.broadcast.PROGRESS")
                        .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                        .putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    // done is cumulative: with full 8192-byte reads of a 20000-byte body, the
                    // replies carry 8192, 16384, then 20000.
                    AudioCacheLoader.answer(this, progress, intent);
                }
            }
            // Sent only after try-with-resources has closed both streams, so the file is complete
            // on disk.
            reply("DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            // Whatever was written to TO_PATH is removed, so a failed request leaves no partial
            // file.
            file.delete();
            Intent error = new Intent(PREFIX + "FileDownloader.broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            AudioCacheLoader.answer(this, error, intent);
        } finally {
            // Runs on every exit, including the early CANCELLED return.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The action is built from name, so "DOWNLOADED" becomes FileDownloader.broadcast.DOWNLOADED.
     */
    private void reply(String name, Intent request) {
        AudioCacheLoader.answer(this, new Intent(PREFIX + "FileDownloader.broadcast." + name), request);
    }

}
