/*
 * Holds a screen's tracks, their shuffle and repeat settings, and a cursor, currentIndex. next and
 * previous move the cursor through playOrder: either plain index order or the cached shuffleOrder,
 * which is rebuilt when its size no longer matches the items. Three nested helpers make or keep
 * playlists. Builder turns four parallel resource arrays into one. PlaylistExpander does the same
 * but fetches remote M3U lists over HTTP and splices in their entries. PlaylistFile stores
 * toJson's output with a timestamp in the app's files folder and reads it back for the
 * Playlist(PlaylistFile, Context) constructor. The static Random is created lazily and shared by
 * every playlist.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen with a cursor, the current index, that follows the shuffle and repeat
 * modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Kind { AUTOMATIC }

    /** Why the cursor moves: the user asked for it, or the current track finished. */
    public enum Advance { MANUAL, TRACK_FINISHED }

    /** Bundled tracks are read from this assets folder. */
    static final String ASSET_FOLDER = "audio";

    /**
     * Created by ensureInitialized; shuffle calls that first, so it is never null when used.
     */
    private static Random random;

    public String id;
    public String name;
    public String folder;
    public String ownerClassName;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public Kind kind = Kind.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String source;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes, null until shuffle runs. toJson does not save it, nor
     * currentIndex or playerState.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track. setCurrentIndex keeps it either in range or -1, and next and
     * previous only store indexes taken from playOrder.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    public Playlist(PlaylistFile playlistFile, Context context) {
        try {
            readJson(playlistFile.json);
        } catch (JSONException e) {
            // Covers missing keys, which raise JSONException. An unknown enum name raises
            // IllegalArgumentException from valueOf and escapes as it is.
            throw new IllegalArgumentException(e);
        }
    }

    /** Prepares the static state, such as the random source that shuffle uses. */
    public static synchronized void ensureInitialized() {
        // Checked under the class lock, so concurrent first calls create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /** Whether the screen's track list holds a remote list that expansion replaces. */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio557758_track_types)) {
            // True as soon as any type word in the resource array parses as PLAYLIST.
            if (AudioItem.TrackType.fromWord(type) == AudioItem.TrackType.PLAYLIST) return true;
        }
        return false;
    }

    public boolean isSameAs(Playlist other) {
        // Identity is the id alone, so two playlists with null ids count as the same.
        return (other != null) && EqualsHelper.areEqual(id, other.id);
    }

    public int size() {
        // Tolerates a null items list by counting it as empty.
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the cursor; for example 5 on a three-item list becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps isCurrentIndex(-1) false, so no row is marked current when the cursor
        // is empty.
        return (currentIndex != -1) && (currentIndex == index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Gives the tracks a new random order. */
    public void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        // Replaced as a whole, never edited, so a list returned earlier by playOrder is not
        // changed under its reader.
        shuffleOrder = order;
    }

    /** The track indexes in playing order: the shuffle order while shuffling. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A size mismatch means items changed since the last shuffle. For example, after
            // growing from 3 to 4 items the old order lacks index 3, so a new order is drawn.
            if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Built fresh on each call; in sequential mode nothing is cached.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves the cursor to the next track and returns its index. A finished track follows the
     * repeat mode: ONE_TRACK stays, ALL_TRACKS wraps, OFF gives -1 after the last track and leaves
     * the cursor. A manual move always wraps.
     */
    public int next(Advance advance) {
        if (size() == 0) return -1;
        // Repeat-one holds only for a finished track with a valid cursor; a manual next still
        // moves on.
        if ((advance == Advance.TRACK_FINISHED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when the cursor is empty, so the first track in play order is chosen.
        // With 3 items in sequence and the cursor at 2, the position becomes 3. A finished track
        // with repeat OFF then returns -1 and leaves the cursor at 2; any other case wraps to
        // index 0.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if ((advance == Advance.TRACK_FINISHED) && (repeatMode == RepeatMode.OFF)) return -1;
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Moves the cursor to the previous track, wrapping to the last, and returns its index. */
    public int previous() {
        if (size() == 0) return -1;
        List<Integer> order = playOrder();
        // With an empty cursor indexOf gives -1, so the position is -2, which wraps to the last
        // track, as does stepping back from the first.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * org.json drops a key whose value is null, so null fields are left out. readJson's
     * optString(..., null) restores them as null.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("ownerClassName", ownerClassName);
        json.put("description", description);
        json.put("author", author);
        json.put("artwork", artwork);
        json.put("category", category);
        json.put("kind", kind.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("source", source);
        JSONArray itemArray = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("uri", item.uri);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("artist", item.artist);
            itemJson.put("album", item.album);
            itemJson.put("year", item.year);
            itemJson.put("trackType", item.trackType.name());
            itemArray.put(itemJson);
        }
        json.put("items", itemArray);
        return json;
    }

    private void readJson(JSONObject json) throws JSONException {
        id = json.optString("id", null);
        name = json.optString("name", null);
        folder = json.optString("folder", null);
        ownerClassName = json.optString("ownerClassName", null);
        description = json.optString("description", null);
        author = json.optString("author", null);
        artwork = json.optString("artwork", null);
        category = json.optString("category", null);
        // These three keys are required: a missing key throws JSONException, and an unknown name
        // throws IllegalArgumentException.
        kind = Kind.valueOf(json.getString("kind"));
        shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        source = json.optString("source", null);
        JSONArray itemArray = json.getJSONArray("items");
        // A new list replaces the old one, so reading twice does not append.
        items = new ArrayList<>();
        for (int i = 0; i < itemArray.length(); i++) {
            JSONObject itemJson = itemArray.getJSONObject(i);
            AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
                itemJson.optString("description", null), AudioItem.TrackType.valueOf(itemJson.getString("trackType")));
            item.artist = itemJson.optString("artist", null);
            item.album = itemJson.optString("album", null);
            item.year = itemJson.optString("year", null);
            items.add(item);
        }
    }

    private static AudioItem createItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // The optional arrays may be shorter than files. For example, with 3 files and 2 titles,
        // the third item gets a null title, and any missing type word passes null to fromWord.
        return new AudioItem(files[i], (i < titles.length) ? titles[i] : null,
            (i < descriptions.length) ? descriptions[i] : null,
            AudioItem.TrackType.fromWord((i < types.length) ? types[i] : null));
    }

    /** Builds a screen's playlist from its four parallel track arrays. */
    public static class Builder {

        public enum Origin { RESOURCES }

        public String id;
        public Kind kind = Kind.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public Origin origin = Origin.RESOURCES;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cleared so that calling setTracks again replaces the tracks rather than adding to
            // them.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(createItem(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.kind = kind;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // Records the origin by enum name, so the source is "RESOURCES".
            playlist.source = origin.name();
            playlist.folder = ASSET_FOLDER;
            // Copied, so a later setTracks on the builder does not change playlists already built.
            playlist.items = new ArrayList<>(items);
            // Shuffled at build so a shuffling playlist starts with an order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** A playlist saved as JSON in the app's files folder. */
    public static class PlaylistFile {

        public enum LoadState { PENDING, RUNNING, LOADED, FAILED, CANCELLED }

        /**
         * Volatile because load checks it on every line, letting another thread cancel by setting
         * CANCELLED.
         */
        public volatile LoadState loadState = LoadState.PENDING;
        /** When the file was saved, in milliseconds. */
        public long timestamp;
        /**
         * Holds the playlist's JSON: from toJson when saving, or from the file after load. The
         * Playlist constructor reads it.
         */
        JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            File file = new File(context.getFilesDir(), filename);
            // A missing file fails even if the load was cancelled, because this check comes before
            // the cancel check.
            if (!file.exists()) {
                loadState = LoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // A load cancelled before it starts returns quietly, leaving json unchanged and the
            // state CANCELLED.
            if (isCancelled()) return;
            loadState = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while (((line = reader.readLine()) != null) && !isCancelled()) {
                    text.append(line).append('\n');
                }
            }
            if (isCancelled()) return;
            try {
                JSONObject saved = new JSONObject(text.toString());
                // The file holds an object with "timestamp" and "playlist"; save writes the same
                // shape.
                timestamp = saved.getLong("timestamp");
                json = saved.getJSONObject("playlist");
                // A trial parse rejects a bad playlist here as IOException with state FAILED,
                // rather than later in the Playlist constructor.
                new Playlist().readJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                loadState = LoadState.FAILED;
                throw new IOException("unreadable playlist file " + filename, e);
            }
            loadState = LoadState.LOADED;
        }

        public void save(Context context, String filename) throws IOException {
            timestamp = System.currentTimeMillis();
            String text;
            try {
                text = new JSONObject().put("timestamp", timestamp).put("playlist", json).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Replaces the whole file, written as UTF-8 so that load's reader matches.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), StandardCharsets.UTF_8)) {
                writer.write(text);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each remote list entry (an M3U file at a
     * URL) by the tracks it lists.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, EXPANDED, FAILED, CANCELLED }

        /**
         * Volatile so that cancel() from another thread is seen by build and fetchM3u while they
         * run.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String description;
        public String author;
        public String artwork;
        public String category;
        private final String id;
        private final String name;
        /**
         * Empty defaults let build without withTracks give an empty playlist rather than fail.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are kept, not copied, and are read only when build runs.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** The expanded playlist, or null when cancelled or a list cannot be fetched. */
        public Playlist build() {
            // A cancel before build leaves the state CANCELLED and returns null.
            if (isCancelled()) return null;
            state = ExpandState.RUNNING;
            List<AudioItem> expanded = new ArrayList<>();
            try {
                for (int i = 0; i < files.length; i++) {
                    AudioItem entry = createItem(files, titles, descriptions, types, i);
                    if (entry.trackType == AudioItem.TrackType.PLAYLIST) {
                        // The list's tracks take the entry's place, keeping the overall order.
                        expanded.addAll(fetchM3u(entry));
                    }
                    else {
                        expanded.add(entry);
                    }
                    // Checked after each entry. A cancel inside fetchM3u stops its line loop
                    // early, and then this check returns null.
                    if (isCancelled()) return null;
                }
            } catch (IOException e) {
                // A cancel that leads to an IOException keeps CANCELLED rather than FAILED.
                if (!isCancelled()) state = ExpandState.FAILED;
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            // Like Builder, the source is RESOURCES. Shuffle and repeat stay at SEQUENTIAL and
            // OFF, and no order is drawn.
            playlist.source = Builder.Origin.RESOURCES.name();
            playlist.folder = ASSET_FOLDER;
            playlist.items = expanded;
            state = ExpandState.EXPANDED;
            return playlist;
        }

        /**
         * Reads the M3U list at the entry's URL. An #EXTINF line names the next entry; a duration
         * of -1 there marks a live stream.
         */
        private List<AudioItem> fetchM3u(AudioItem entry) throws IOException {
            // A malformed URL is an IOException, so it fails the whole build.
            URL listUrl = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection)listUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<AudioItem> tracks = new ArrayList<>();
            try {
                // Only 200 is accepted here, unlike FileDownloader, which takes any 2xx.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                boolean liveStream = false;
                String line;
                while (((line = reader.readLine()) != null) && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:" is 8 characters. For "#EXTINF:-1,Live", the duration is "-1",
                        // so the entry is a live stream titled "Live". For "#EXTINF:120" there is
                        // no comma, so the title is null.
                        String duration = line.substring(8, (comma >= 0) ? comma : line.length()).trim();
                        liveStream = duration.startsWith("-");
                        title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    }
                    else if ((line.length() > 0) && !line.startsWith("#")) {
                        // A relative line resolves against the list's own URL, so "a.mp3" ends up
                        // in the list's folder; absolute URLs stay as they are.
                        String uri = new URL(listUrl, line).toString();
                        if ((title == null) || (title.length() == 0)) {
                            // With no title, the last path segment of the uri is used.
                            title = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        tracks.add(new AudioItem(uri, title, entry.description,
                            liveStream ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL));
                        // Reset so an #EXTINF line applies only to the entry right after it.
                        title = null;
                        liveStream = false;
                    }
                }
            } finally {
                // Disconnects in finally, so the connection is released on failure, on cancel and
                // on success alike.
                connection.disconnect();
            }
            return tracks;
        }
    }
}
