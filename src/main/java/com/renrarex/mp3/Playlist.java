/*
 * Holds a playlist's fields and tracks in immutable form and moves them between memory and an
 * indented JSON file in app storage. PlaylistBuilder collects tracks from parallel arrays, and
 * build copies them into a new Playlist. PlaylistStore.save writes a playlist with a timestamp,
 * load reads the file back into a JSONObject, and the public constructor then turns that object
 * into a Playlist. Both helpers keep a volatile state that another thread can set to CANCELLED,
 * which stops a builder between tracks or a load between lines.
 */
package com.renrarex.mp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. A {@link PlaylistBuilder} makes one from resource arrays, a
 * {@link PlaylistStore} saves one to an app file and loads it back.
 */
public class Playlist {

    /**
     * Immutable. Any value may be null when the file or the arrays lack it.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String title;
    public final String description;
    public final String imageUrl;
    public final String author;
    public final String category;
    public final List<Track> tracks;

    /**
     * The playlist that the store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // The store must have finished a load first, since json is null until then. Missing keys
        // become null, which matches save, because org.json drops a key put with a null value.
        JSONObject json = store.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        imageUrl = json.optString("imageUrl", null);
        author = json.optString("author", null);
        category = json.optString("category", null);
        List<Track> tracks = new ArrayList<>();
        JSONArray array = json.optJSONArray("tracks");
        // A file without a tracks array gives an empty track list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("trackType", null)));
        }
        this.tracks = Collections.unmodifiableList(tracks);
    }

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        imageUrl = builder.imageUrl;
        author = builder.author;
        category = builder.category;
        // Copies the builder's list, so tracks added after build do not reach this playlist.
        tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
    }

    /**
     * Saves a playlist to the app's file of the given name, or loads one from it.
     */
    public static class PlaylistStore {

        public enum StoreState {PENDING, RUNNING, FINISHED, CANCELLED, FAILED}

        /**
         * Volatile so that CANCELLED set from another thread is seen by a load in progress. save
         * never checks it.
         */
        public volatile StoreState state = StoreState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Only the one-argument constructor sets it, and save needs it.
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("tracks", tracks).put("timestamp", timestamp);
                // One value a line, so that a load can stop between lines
                out.write(json.toString(1).getBytes("UTF-8"));
                state = StoreState.FINISHED;
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Loads the file; stops, leaving nothing loaded, once the state is set to CANCELLED.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // Already cancelled: returns without touching state, file or json.
            if (isCancelled()) {
                return;
            }
            state = StoreState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Checked before each line. Returning here closes the file, keeps state
                    // CANCELLED and leaves json and timestamp as they were.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
                json = new JSONObject(text.toString());
                // A file without a timestamp fails here with JSONException, so state becomes
                // FAILED although json was already replaced above.
                timestamp = json.getLong("timestamp");
                state = StoreState.FINISHED;
            } catch (IOException e) {
                // A missing file throws FileNotFoundException from openFileInput and lands here:
                // state FAILED, then rethrown.
                state = StoreState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Makes a playlist from the tracks it is given.
     */
    public static class PlaylistBuilder {

        public enum BuilderState {PENDING, RUNNING, FINISHED, CANCELLED}

        /**
         * Only cancel sets CANCELLED. Once it is set, addTracks stops adding and build returns
         * null.
         */
        public volatile BuilderState state = BuilderState.PENDING;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        /**
         * Adds a track for each file; the other arrays give the same index's value where they
         * have one.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypeReferences) {
            // A cancelled builder stays cancelled. Otherwise the state becomes RUNNING, even after
            // an earlier build.
            if (!isCancelled()) {
                state = BuilderState.RUNNING;
            }
            // The cancel check runs before each track, so a cancel from another thread keeps the
            // tracks added so far. files must not be null, and its length sets the number of
            // tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // With three files and two titles, the third track's title is null.
                tracks.add(new Track(files[i], valueAt(titles, i), valueAt(descriptions, i), valueAt(trackTypeReferences, i)));
            }
            return this;
        }

        /**
         * @return the playlist, or null once cancelled
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // build may be called again, and each call makes a new playlist from the tracks so
            // far.
            state = BuilderState.FINISHED;
            return new Playlist(this);
        }

        private static String valueAt(String[] values, int index) {
            // A null array, or an index past its end, gives null.
            return values != null && index < values.length ? values[index] : null;
        }
    }
}
