package net.priretro.Queenringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, metadata and tracks. {@link PlaylistLoader} reads and writes it as
 * one JSON object in a file of the app's files directory, together with the time of its save;
 * {@link PlaylistExpander} builds it from the track arrays.
 */
public class Playlist {
    final String id;
    final String name;
    String category;
    String artist;
    String album;
    String coverArt;
    String description;
    String imageUrl;
    String author;
    String copyright;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    private Playlist(Playlist source) {
        this(source.id, source.name);
        category = source.category;
        artist = source.artist;
        album = source.album;
        coverArt = source.coverArt;
        description = source.description;
        imageUrl = source.imageUrl;
        author = source.author;
        copyright = source.copyright;
        tracks.addAll(source.tracks);
    }

    private enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

    /**
     * Loads a playlist (created with no playlist) or saves the one it was created with.
     */
    static final class PlaylistLoader {
        enum LoadCancelMode { NONE, CANCEL }

        /**
         * CANCEL stops a running load before its next track.
         */
        volatile LoadCancelMode cancelMode = LoadCancelMode.NONE;
        /**
         * The time of the save, in milliseconds, read by load or written by save.
         */
        long timestamp;
        private Playlist playlist;
        private volatile State state = State.PENDING;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; one that is not there throws FileNotFoundException. A file that is read
         * but holds no playlist leaves the loader failed.
         */
        void load(Context context, String name) throws IOException {
            state = State.RUNNING;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8"));
                String text;
                try {
                    text = reader.readLine();
                } finally {
                    reader.close();
                }
                JSONObject json = new JSONObject((text == null) ? "" : text);
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                loaded.category = json.optString("category", null);
                loaded.artist = json.optString("artist", null);
                loaded.album = json.optString("album", null);
                loaded.coverArt = json.optString("coverArt", null);
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.copyright = json.optString("copyright", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (cancelMode == LoadCancelMode.CANCEL) {
                        state = State.CANCELLED;
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            } finally {
                if (state == State.RUNNING)
                    state = State.FAILED;
            }
        }

        /**
         * Writes the playlist and the current time to the file.
         */
        void save(Context context, String name) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("category", playlist.category).put("artist", playlist.artist)
                        .put("album", playlist.album).put("coverArt", playlist.coverArt)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("copyright", playlist.copyright)
                        .put("tracks", tracks);
                Writer writer = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == State.RUNNING)
                    state = State.FAILED;
            }
        }

        /**
         * The loaded playlist, or the one being saved.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Builds a playlist with the given id, name and metadata from the track arrays.
     */
    static final class PlaylistExpander extends Playlist {
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Adds a track for each file; a cancel stops it before the next track.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            for (int i = 0; (i < files.length) && !cancelled; i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            state = State.DONE;
            return this;
        }

        /**
         * @return The playlist, or null if the expansion was cancelled.
         */
        Playlist build() {
            if (cancelled)
                return null;
            return new Playlist(this);
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }
    }
}
