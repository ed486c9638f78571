/*
 * Keeps per-URI entries in an access-ordered LinkedHashMap, so every get or put moves a key to the
 * newest end. Once the size passes the capacity, removeEldestEntry drops the oldest entry, deletes
 * its file and tells deleteListener. Getters never insert and return a detached empty item for an
 * unknown URI. Setters go through item(), which inserts and so may evict another entry. Every
 * public state access is synchronized on the map, and both listeners are called while that lock is
 * held. write and read keep entries oldest first, so a round trip keeps the eviction order.
 */
package com.cymevo.djdangdutkoplooffline;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URI -> CacheItem, holding at most its capacity. Past it, the least recently
 * used item is dropped and its file deleted. Setters create the item of a URI the map lacks.
 */
public class AudioCacheMap {

    /**
     * Told after an evicted entry's file deletion, with the result of File.delete. Entries with an
     * empty path or no file on disk are dropped without a call.
     */
    public interface DeleteListener {
        void onFileDeleted(String keyUri, String path, boolean success);
    }

    /**
     * The shared empty map, never to be changed.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY = "djdangdutkoplooffline/audio_cache";

    /**
     * Package-private and set from outside after construction. It is called from setStatus only
     * when the status really changes.
     */
    AudioCacheManager.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int capacity;

    /**
     * The true argument selects access order: get and put move a key to the newest end, but
     * containsKey and iteration do not.
     */
    private final Map<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    // Runs after each new insertion. With capacity 2 holding a and b, putting c
                    // makes the size 3, so a, the eldest, is removed. With capacity 0, every
                    // insertion is removed at once.
                    if (size() <= capacity) return false;
                    String path = eldest.getValue().path;
                    File file = new File(path);
                    if (path.length() > 0 && file.exists()) {
                        boolean success = file.delete();
                        if (deleteListener != null)
                            deleteListener.onFileDeleted(eldest.getKey(), path, success);
                    }
                    // The entry is dropped even when the delete failed; the listener's flag is the
                    // only record of that.
                    return true;
                }
            };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Inserting may evict the eldest entry, so any setter called with a new URI can delete another
     * URI's file.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A hit counts as a use and moves the URI to the newest end. A miss returns a fresh item that
     * is not stored, so writing to it changes nothing.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized String getFileName(String uri) {
        return AudioCacheService.lastPathSegment(getPath(uri));
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        // Returning on an unchanged status means listeners hear each change once.
        if (item.status == status) return;
        item.status = status;
        if (statusListener != null) statusListener.onStatusChanged(uri, status);
    }

    public synchronized void setStatusCode(String uri, int code) {
        setStatus(uri, CacheItem.Status.fromCode(code));
    }

    /**
     * Sets the new status only while the item's status has the old code.
     */
    public synchronized void replaceStatus(String uri, int oldStatus, CacheItem.Status newStatus) {
        // hasItem comes first so that this call never creates a missing URI; getItem then marks
        // the URI as used.
        if (hasItem(uri) && getItem(uri).status.code == oldStatus) setStatus(uri, newStatus);
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /**
     * A path in the cache folder named from the URI's last segment, numbered until no other item
     * uses it.
     */
    public synchronized String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        String path = new File(getDirectory(), name).getPath();
        // Suppose another URI owns the plain path for song.mp3. The loop then tries 1_song.mp3,
        // then 2_song.mp3, until isUsed is false. The URI's own current path never counts as
        // taken.
        for (int number = 1; isUsed(path, uri); number++)
            path = new File(getDirectory(), number + "_" + name).getPath();
        return path;
    }

    private boolean isUsed(String path, String exceptUri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if (!entry.getKey().equals(exceptUri) && path.equals(entry.getValue().path))
                return true;
        return false;
    }

    /**
     * Takes in the items of other that this map lacks.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Items of other arrive oldest first and each becomes newest here, so they keep other's
        // order. The CacheItem objects are shared with other, not duplicated, and inserting them
        // may evict this map's eldest entries.
        for (Map.Entry<String, CacheItem> entry : other.copyItems().entrySet())
            if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
    }

    private synchronized Map<String, CacheItem> copyItems() {
        // The snapshot is taken under other's own lock, so merge never iterates a map that another
        // thread is changing.
        return new LinkedHashMap<>(items);
    }

    /**
     * Writes the items, least recently used first, so that read keeps their order.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        // The format is an int count, then for each entry the URI and path in modified UTF-8, the
        // downloaded flag and the status code.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeBoolean(entry.getValue().downloaded);
            out.writeInt(entry.getValue().status.code);
        }
        // The caller owns the underlying stream, and closing it directly would not push out bytes
        // still held in this buffer.
        out.flush();
    }

    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // Entries are merged into whatever the map already holds. Existing URIs are overwritten in
        // place and each read URI becomes newest, so a smaller capacity keeps only the last ones
        // read. A count of zero or less reads nothing.
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = item(uri);
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.Status.fromCode(in.readInt());
        }
    }
}
