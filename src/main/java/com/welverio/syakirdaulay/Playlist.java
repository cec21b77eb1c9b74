package com.welverio.syakirdaulay;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata. A {@code PlaylistStore} loads and saves it as JSON in
 * the app's private files; a {@code PlaylistExpander} builds it from the four track arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String creator;
    public String description;
    public String category;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private files. Another thread may
     * set {@code state} to {@code CANCELLED}; the state then stays so.
     */
    public static class PlaylistStore {
        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /** When the playlist was saved, read back by {@code load}. */
        public long createdTimeMillis;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** The playlist loaded, or given to be saved. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException, a damaged one IOException.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            boolean done = false;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.title = json.optString("title", null);
                loaded.creator = json.optString("creator", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("url", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                createdTimeMillis = json.getLong("createdTimeMillis");
                playlist = loaded;
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == State.LOADING) state = done ? State.DONE : State.FAILED;
            }
        }

        /** Writes the playlist, recording now as its creation time. */
        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            createdTimeMillis = System.currentTimeMillis();
            boolean done = false;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", track.url).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("creator", playlist.creator)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("createdTimeMillis", createdTimeMillis).put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == State.SAVING) state = done ? State.DONE : State.FAILED;
            }
        }
    }

    /**
     * Builds a playlist with the given id, name and metadata and one track per entry of the four
     * arrays. {@code cancel} from another thread stops it between tracks.
     */
    public static class PlaylistExpander {
        private enum State { NOT_STARTED, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String name;
        public String title;
        public String creator;
        public String description;
        public String category;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        private volatile State state = State.NOT_STARTED;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** Returns the playlist, or null if cancelled. */
        public Playlist expand() {
            if (state == State.NOT_STARTED) state = State.RUNNING;
            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.creator = creator;
            playlist.description = description;
            playlist.category = category;
            for (int i = 0; (i < files.length) && (state == State.RUNNING); i++)
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            if (state != State.RUNNING) return null;
            state = State.DONE;
            return playlist;
        }

        public boolean isStarted() {
            return state != State.NOT_STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }
    }
}
