/*
 * Holds one playlist with an unmodifiable track list. PlaylistBuilder gathers tracks from four
 * parallel arrays and has a volatile state that another thread can set to CANCELLED to stop it.
 * PlaylistStore reads a JSON file into such a builder, which the Playlist(PlaylistStore, Context)
 * constructor turns into a playlist. PlaylistStore also writes a playlist back as JSON with a save
 * timestamp. Both classes report progress through public volatile state fields rather than
 * callbacks.
 */
package com.cymevo.djdangdutkoplooffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore keeps it in a private file, PlaylistBuilder makes one.
 */
public class Playlist
{
    public final String id;
    public final String name;
    public final String description;
    public final String category;
    public final String artwork;
    public final int sortOrder;
    public final List<Track> tracks;

    public static class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(PlaylistBuilder builder)
    {
        id = builder.id;
        name = builder.name;
        description = builder.description;
        category = builder.category;
        artwork = builder.artwork;
        sortOrder = builder.sortOrder;
        // The builder's list is duplicated, so tracks the builder adds later never reach this
        // playlist.
        tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
    }

    /**
     * The playlist that the store loaded.
     */
    public Playlist(PlaylistStore store, Context context)
    {
        // Goes straight to the private constructor rather than build(), so the loaded builder's
        // expand state is left as it was. load must have set loaded first.
        this(store.loaded);
    }

    /**
     * Reads and writes a playlist, with the time it was saved, as JSON in the app's private files.
     */
    public static class PlaylistStore
    {
        public enum LoadState { PENDING, IN_PROGRESS, LOADED, CANCELLED, FAILED }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch, set by save just before writing and by load from the file.
         */
        public long timestamp;
        private Playlist playlist;
        private PlaylistBuilder loaded;

        public PlaylistStore()
        {
        }

        public PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        /**
         * Returns early, leaving the state CANCELLED, when it is cancelled while reading.
         */
        public void load(Context context, String filename) throws IOException
        {
            state = LoadState.IN_PROGRESS;
            StringBuilder text = new StringBuilder();
            // A missing file throws FileNotFoundException out of load and leaves the state
            // IN_PROGRESS.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8)))
            {
                // Lines are joined without line breaks, which JSON needs only as whitespace.
                for (String line; (line = reader.readLine()) != null; text.append(line))
                {
                    // Checked after each line is read; the method then returns without parsing,
                    // leaving the state as the canceller set it.
                    if (isCancelled())
                        return;
                }
            }

            try
            {
                // id, name, timestamp and the four arrays are required, and a missing one throws
                // JSONException, giving FAILED. description, category and artwork default to an
                // empty string, and sortOrder to 0.
                JSONObject json = new JSONObject(text.toString());
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.getString("name"));
                builder.description = json.optString("description");
                builder.category = json.optString("category");
                builder.artwork = json.optString("artwork");
                builder.sortOrder = json.optInt("sortOrder");
                builder.addTracks(strings(json, "files"), strings(json, "titles"),
                        strings(json, "descriptions"), strings(json, "trackTypes"));
                timestamp = json.getLong("timestamp");
                // loaded is set even when the store was cancelled meanwhile; only the state then
                // stays CANCELLED.
                loaded = builder;
                if (!isCancelled())
                    state = LoadState.LOADED;
            }
            catch (JSONException ex)
            {
                state = LoadState.FAILED;
            }
        }

        /**
         * Turns a required JSON array into a String array of the same length, in the same order.
         */
        private static String[] strings(JSONObject json, String name) throws JSONException
        {
            JSONArray array = json.getJSONArray(name);
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++)
                result[i] = array.getString(i);
            return result;
        }

        public void save(Context context, String filename) throws IOException
        {
            // The timestamp is updated before the file is written, so it changes even when the
            // write then fails.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            JSONArray files = new JSONArray();
            JSONArray titles = new JSONArray();
            JSONArray descriptions = new JSONArray();
            JSONArray trackTypes = new JSONArray();
            // save needs a store made with a playlist. The arrays are filled in track order, so
            // index i of each one belongs to track i.
            for (Track track : playlist.tracks)
            {
                files.put(track.file);
                titles.put(track.title);
                descriptions.put(track.description);
                trackTypes.put(track.trackType);
            }
            try
            {
                json.put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("artwork", playlist.artwork).put("sortOrder", playlist.sortOrder)
                        .put("files", files).put("titles", titles)
                        .put("descriptions", descriptions).put("trackTypes", trackTypes);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    // Written as UTF-8 with two-space indentation, matching the UTF-8 reader in
                    // load.
                    out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
                }
            }
            catch (JSONException ex)
            {
                // Wrapped so that callers handle a single exception type.
                throw new IOException(ex);
            }
        }
    }

    /**
     * Makes a playlist from four parallel arrays: a track for each file.
     */
    public static class PlaylistBuilder
    {
        public enum ExpandState { PENDING, IN_PROGRESS, EXPANDED, CANCELLED }

        /**
         * Volatile so that the loop in addTracks sees a cancel made on another thread.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String description;
        public String category;
        public String artwork;
        public int sortOrder;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Only PENDING moves on, so a cancelled builder stays CANCELLED and a second call
            // stays IN_PROGRESS.
            if (state == ExpandState.PENDING)
                state = ExpandState.IN_PROGRESS;
            // Stops between tracks once cancelled, keeping the tracks added so far. files sets the
            // count, so the other arrays must be at least as long. For example, files {a, b} with
            // titles {A, B} gives tracks a/A and b/B.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        public Playlist build()
        {
            // Builds even when cancelled, from the tracks gathered so far; only the state differs.
            if (!isCancelled())
                state = ExpandState.EXPANDED;
            return new Playlist(this);
        }

        public void cancel()
        {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }
    }
}
