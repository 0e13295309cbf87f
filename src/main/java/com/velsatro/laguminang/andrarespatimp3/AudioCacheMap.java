/*
 * Keeps every record in one access-ordered LinkedHashMap guarded by the map's own lock, so each
 * read or write refreshes a record's recency and put evicts from the front. Records are made on
 * first write through obtain. They are saved as a JSON array in recency order and rebuilt from it
 * by putAll. Listeners are called outside the lock.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache's records by uri, at most capacity of them: past it the least recently used record is
 * dropped and its file deleted. Each change of a record's state is told to statusListener. The
 * records are kept in a JSON file in the app's files folder (load, save); the downloaded files
 * live in one folder on external storage (getDirectory).
 */
public class AudioCacheMap {

    /**
     * Told, for each dropped record whose file existed, the uri, the full path and whether the
     * delete worked; records with no file on disk are dropped without a call.
     */
    public interface EvictionListener {
        void onEvicted(String fromUri, String toPath, boolean success);
    }

    /** A map that holds nothing, for "no map yet". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by writers on another; each use copies it
     * to a local first.
     */
    public volatile StatusListener statusListener;
    public volatile EvictionListener evictionListener;

    private final int capacity;
    /** In access order: the first record is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** The record of uri, or the shared empty record when there is none. */
    public synchronized CacheItem getItem(String uri) {
        // A get on an access-ordered map counts as a use, so even reads move the record to the
        // most recent end.
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String uri) {
        return getItem(uri).state;
    }

    /** Sets the record's state, making the record if needed; a change is told to statusListener. */
    public void setStatus(String uri, CacheItem.State state) {
        boolean changed;
        // The old and new states are compared under the lock, but the listener is called after the
        // lock is released, so listener code never runs while holding the map.
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = (item.state != state);
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public void setProgressStatus(String uri, int progress, CacheItem.State state) {
        setProgress(uri, progress);
        setStatus(uri, state);
    }

    /** Records whether the record's file is in the cache folder. */
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).fileAvailable = downloaded;
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).fileAvailable;
    }

    /** The full path of the record's file in the cache folder; "" when it has no file name. */
    public synchronized String getPath(String uri) {
        return pathOf(getItem(uri).fileName);
    }

    /** The address the record's file is downloaded from; "" when there is no record. */
    public synchronized String getUrl(String uri) {
        return items.containsKey(uri) ? uri : "";
    }

    /** The cache folder: the app's folder on external storage. */
    public String getDirectory() {
        // Built from the external storage root and this class's package, so every map instance
        // uses the same folder.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * A file name for uri in the cache folder: the hash of the uri, so that different uris get
     * different names, then the last segment of its path, e.g. "5d41402a_song.mp3".
     */
    public String createFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment == null) segment = "";
        // The hash is printed as eight hex digits, negative hashes included; the segment keeps
        // letters, digits, dot, underscore and hyphen, so "My Song!.mp3" becomes "My_Song_.mp3",
        // and a uri with no path segment gives a name ending in "_".
        return String.format(Locale.US, "%08x", uri.hashCode()) + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public synchronized void setFileName(String uri, String fileName) {
        obtain(uri).fileName = fileName;
    }

    /**
     * Copies the records of other into this map; where both hold a uri, other's record wins. The
     * copies go through the saved form, so the two maps share no record.
     */
    public void mergeFrom(AudioCacheMap other) {
        try {
            // other's snapshot is taken under other's lock, and that lock is released before this
            // map's lock is taken, so the two locks are never held together.
            JSONArray records = other.toJson().getJSONArray("items");
            synchronized (this) {
                putAll(records);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the map saved in the app file filename. */
    static AudioCacheMap load(Context context, String filename, int capacity) throws IOException {
        File file = new File(context.getFilesDir(), filename);
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        }
        // The loaded map has no eviction listener, so records evicted while loading delete their
        // files without a report.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            map.putAll(new JSONObject(text.toString()).getJSONArray("items"));
        } catch (JSONException e) {
            // Malformed JSON or a missing key becomes an IOException, so callers handle every
            // unreadable file in one place.
            throw new IOException("unreadable cache file " + filename, e);
        }
        return map;
    }

    /** Writes the map to the app file filename. */
    void save(Context context, String filename) throws IOException {
        String text;
        try {
            text = toJson().toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The file is overwritten, not appended to; the text is built first, so a JSON failure
        // leaves the old file as it was.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), StandardCharsets.UTF_8)) {
            writer.write(text);
        }
    }

    /** The records, least recently used first, so that reading them back keeps that order. */
    private synchronized JSONObject toJson() throws JSONException {
        JSONArray records = new JSONArray();
        for (CacheItem item : items.values()) {
            // The key filePath holds the bare file name, matching what putAll reads back into
            // fileName.
            records.put(new JSONObject()
                .put("uri", item.uri)
                .put("state", item.state.name())
                .put("fileAvailable", item.fileAvailable)
                .put("filePath", item.fileName)
                .put("progress", item.progress));
        }
        return new JSONObject().put("items", records);
    }

    private void putAll(JSONArray records) throws JSONException {
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            CacheItem item = new CacheItem(record.getString("uri"));
            item.state = CacheItem.State.valueOf(record.getString("state"));
            item.fileAvailable = record.getBoolean("fileAvailable");
            item.fileName = record.getString("filePath");
            item.progress = record.getInt("progress");
            // Removing first makes the record read here replace any existing one outright and land
            // at the most recent end, so later records in the array count as more recent.
            items.remove(item.uri);
            // put may evict while records are read, so an array longer than capacity keeps only
            // its last capacity records.
            put(item);
        }
    }

    /** The record of uri, made and added when missing. */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            put(item);
        }
        return item;
    }

    /**
     * Adds a record, then drops the least recently used ones past the capacity: the file of each
     * dropped record is deleted and evictionListener told whether that worked.
     */
    private void put(CacheItem item) {
        items.put(item.uri, item);
        // The iterator starts at the least recently used record, and the record just put is last.
        // For example, with capacity 2 holding a and b, putting c drops a; with capacity 0 the new
        // record itself is dropped.
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while ((items.size() > capacity) && iterator.hasNext()) {
            CacheItem evicted = iterator.next().getValue();
            iterator.remove();
            String path = pathOf(evicted.fileName);
            File file = new File(path);
            EvictionListener listener = evictionListener;
            // The listener hears only of records whose file existed; a failed delete is reported
            // with success false, and the record is gone either way.
            if ((path.length() > 0) && file.exists()) {
                boolean success = file.delete();
                if (listener != null) {
                    listener.onEvicted(evicted.uri, path, success);
                }
            }
        }
    }

    /** The full path of a file name in the cache folder; "" for no name. */
    private String pathOf(String fileName) {
        // Both null and empty names give "", which put treats as no file.
        if ((fileName == null) || (fileName.length() == 0)) return "";
        return new File(getDirectory(), fileName).getPath();
    }
}
