package net.priretro.Queenringtones;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache map: clip URI to {@link CacheItem}. Past its capacity the least recently used
 * item goes, its file deleted and the delete listener told. Every call locks the map, as the
 * service and the loader, saver and updater threads share it.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onFileDeleted(String key, String filePath, boolean succeeded);
    }

    /**
     * Stands for no map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheCallbacks.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity)
                    return false;
                CacheItem item = eldest.getValue();
                if (item.hasFile && (item.filePath.length() > 0)) {
                    boolean deleted = new File(item.filePath).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null)
                        listener.onFileDeleted(eldest.getKey(), item.filePath, deleted);
                }
                return true;
            }
        };
    }

    /**
     * Puts all items of the other map into this one; where both hold a key, the other's item wins.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setItemStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = (item.status != status);
            item.status = status;
        }
        AudioCacheCallbacks.StatusListener listener = statusListener;
        if (changed && (listener != null))
            listener.onStatusChanged(key, status);
    }

    void setItemStatusAt(String key, int position, CacheItem.Status status) {
        setItemPosition(key, position);
        setItemStatus(key, status);
    }

    synchronized void setItemPosition(String key, int position) {
        obtain(key).position = position;
    }

    synchronized boolean hasFile(String key) {
        return getItem(key).hasFile;
    }

    synchronized void setHasFile(String key, boolean hasFile) {
        obtain(key).hasFile = hasFile;
    }

    synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    synchronized void setFilePath(String key, String filePath) {
        obtain(key).filePath = filePath;
    }

    /**
     * @return The path of the URI's clip in the cache directory.
     */
    String createFilePath(String uri) {
        return new File(getDirectory(), getKeyName(uri)).getAbsolutePath();
    }

    /**
     * @return The file name that ends the URI.
     */
    String getKeyName(String key) {
        return Uri.parse(key).getLastPathSegment();
    }

    /**
     * @return The public Ringtones directory, where the clips are kept.
     */
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Writes the items, least recently used first, one line each.
     */
    synchronized void write(File file) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + '\t' + item.status.name() + '\t' + item.hasFile + '\t'
                        + item.position + '\t' + item.filePath + '\n');
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Reads a map that {@link #write} wrote; a file that is not there throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(File file, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", 5);
                if (fields.length < 5)
                    throw new IOException("Not an audio cache line: " + line);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.hasFile = Boolean.parseBoolean(fields[2]);
                item.position = Integer.parseInt(fields[3]);
                item.filePath = fields[4];
                map.items.put(fields[0], item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            reader.close();
        }
        return map;
    }
}
