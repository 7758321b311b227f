/*
 * Holds a playlist's String data and its track list, and moves that data generically by reflecting
 * over every non-static String field declared on Playlist. PlaylistLoader writes a playlist as one
 * JSON object to an app-private file, with a key per such field plus a "tracks" array, and reads
 * it back, keeping a volatile state that other threads can poll or set to CANCELLED.
 * PlaylistExpander gathers tracks from four parallel arrays, and build() turns it into a plain
 * Playlist whose four path fields take the expander's own values.
 */
package com.cymelin.abedlmjidabdellah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: an id, a title, the data that the playlist managers carry over when they expand
 * it, and its tracks.
 */
class Playlist {
    String id;
    String title;
    // Carried over from a playlist to its expansion, and saved with it.
    String description, category, artwork, language, creator, location, info, image, genre, author,
        thumbnailUri, validFrom, timestamp, version, credentials, url, originalFilename, lastLoaded,
        type, trackType, filesPath, titlesPath, descriptionsPath, trackTypesPath;
    /**
     * Not a String, so it is never in DATA: copyDataTo and the JSON data keys leave it out, and
     * load and save handle it separately.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    /** Every String field of a playlist, id and title included. */
    private static final List<Field> DATA = new ArrayList<>();
    static {
        // getDeclaredFields sees only fields declared on Playlist itself, so the expander's files,
        // titles, descriptions and trackTypes are never in DATA. A String field added to Playlist
        // is copied, saved and loaded with no other change.
        for (Field field : Playlist.class.getDeclaredFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                DATA.add(field);
            }
        }
    }

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** Copies id, title and the carried data of this playlist into another. */
    final void copyDataTo(Playlist other) {
        try {
            // Values are copied by reference, and fields of other that are not in DATA stay as
            // they were.
            for (Field field : DATA) field.set(other, field.get(this));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a playlist from, and writes it to, an app-private file. The file's modification time
     * is the playlist's age. A CANCELLED state stops a load between tracks.
     */
    static final class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that CANCELLED, set from another thread, is seen by load between tracks.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** Last-modified time of the file that load read, in milliseconds. */
        long timestamp;
        /**
         * Set by the constructor or by a load that reads every track, and read by save and
         * getPlaylist.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads fileName from the app's files directory. A cancellation before the start, or
         * between tracks, returns with no result, leaving state CANCELLED and the previous
         * playlist in place. A missing file, malformed JSON, a missing "tracks" array or a track
         * with no "file" sets FAILED and throws IOException.
         */
        void load(Context context, String fileName) throws IOException {
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            try {
                File file = context.getFileStreamPath(fileName);
                if (!file.isFile()) throw new FileNotFoundException(file.getPath());
                // Taken before parsing, so it is set even when the load then fails or is
                // cancelled.
                timestamp = file.lastModified();
                JSONObject json = new JSONObject(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // Filled on the side and assigned only after every track is read, so a failed or
                // cancelled load never leaves a partly read playlist.
                Playlist read = new Playlist(null, null);
                // isNull is true for a missing key as well as a JSON null, so an absent data key
                // reads as null rather than failing.
                for (Field field : DATA) field.set(read, json.isNull(field.getName()) ? null : json.getString(field.getName()));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) return;
                    JSONObject track = tracks.getJSONObject(i);
                    // optString gives "" for a missing key, so a track saved with a null title,
                    // description or trackType comes back with an empty string there.
                    read.tracks.add(new AudioItem(track.getString("file"), track.optString("title"),
                        track.optString("description"), track.optString("trackType")));
                }
                playlist = read;
                // Keeps CANCELLED if it was set after the last track was read.
                finish();
            } catch (JSONException | IllegalAccessException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Overwrites fileName in private mode from the loader's playlist, which must be non-null.
         * Unlike load it does not check for cancellation first. It ends DONE unless cancelled
         * meanwhile, or FAILED before the error is rethrown.
         */
        void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // openFileOutput has already truncated the file, so an error while building the JSON
            // leaves it empty.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // JSONObject.put with a null value puts no key, which load then reads back as
                // null.
                for (Field field : DATA) json.put(field.getName(), field.get(playlist));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                        .put("description", item.description).put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish();
            } catch (JSONException | IllegalAccessException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Returns the constructor's playlist or the last complete load's, and null for a loader
         * made with none and not yet loaded.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        private void finish() {
            if (state != LoaderState.CANCELLED) state = LoaderState.DONE;
        }

        boolean isPending() { return state == LoaderState.PENDING; }
        boolean isRunning() { return state == LoaderState.RUNNING; }
        boolean isCancelled() { return state == LoaderState.CANCELLED; }
        boolean hasFailed() { return state == LoaderState.FAILED; }
    }

    /**
     * Builds the expansion of a playlist: its id, title and carried data, set by the manager, and
     * the tracks of four parallel arrays. cancel() stops adding tracks.
     */
    static final class PlaylistExpander extends Playlist {
        /** The source playlist's filesPath, titlesPath, descriptionsPath and trackTypesPath. */
        String files, titles, descriptions, trackTypes;
        /**
         * Its own state, using the loader's enum; nothing here sets FAILED.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * Appends one AudioItem per index of files and may be called more than once. The other
         * three arrays must be at least as long as files, or an ArrayIndexOutOfBoundsException is
         * thrown after the earlier tracks are added. The check on each step lets cancel() from
         * another thread stop it partway. It returns this for chaining.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes) {
            if (isCancelled()) return this;
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Gives a new Playlist even when cancelled, holding whatever tracks were added, for
         * example two of five. The new list holds the same AudioItem objects. A pending expander
         * also ends DONE here.
         */
        Playlist build() {
            Playlist playlist = new Playlist(id, title);
            // Sets id, title and the carried data; the four path fields copied here are then
            // overwritten with the expander's arrays.
            copyDataTo(playlist);
            playlist.filesPath = files;
            playlist.titlesPath = titles;
            playlist.descriptionsPath = descriptions;
            playlist.trackTypesPath = trackTypes;
            playlist.tracks.addAll(tracks);
            if (!isCancelled()) state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        void cancel() { state = PlaylistLoader.LoaderState.CANCELLED; }
        boolean isPending() { return state == PlaylistLoader.LoaderState.PENDING; }
        boolean isRunning() { return state == PlaylistLoader.LoaderState.RUNNING; }
        boolean isCancelled() { return state == PlaylistLoader.LoaderState.CANCELLED; }
    }
}
