package com.welverio.syakirdaulay;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key (the track URL), at most capacity of them: past that the least
 * recently used item is dropped and its downloaded file deleted. The files live in one directory
 * on external storage, each under a name derived from its key. The saver and loader keep the map
 * as plain text, one item a line.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /** Holds nothing: with a capacity of 0 every item is dropped as soon as it is added. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Told on every setStatus and update, on the thread that made it. */
    public AudioCacheProvider.StatusListener statusListener;
    /** Told, on the main thread, of the files deleted when items are dropped. */
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // In access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        final String path = item.filePath;
        if (!item.downloaded || !(new File(path)).exists()) return;
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onComplete(boolean success) {
                DeleteListener listener = deleteListener;
                if (listener != null) listener.onFileDeleted(key, path, success);
            }
        }).execute(path);
    }

    /** The item of key, added if missing. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.filePath = getFilePath(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.Status status) {
        AudioCacheProvider.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    /** The item of key, or an empty one if the key is not tracked. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        changed(key, status);
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void update(String key, int size, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.size = size;
            item.status = status;
        }
        changed(key, status);
    }

    public synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    /** Beside the item's file, so the finished download only needs renaming. */
    public String createTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    /** The same name for the same key every time: the MD5 of the key, in the cache directory. */
    public String getFilePath(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF_8));
            return new File(getCacheDirectory(), String.format("%032x", new BigInteger(1, digest))).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's cache directory on external storage, named without a Context. */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.welverio.syakirdaulay/cache/audio").getPath();
    }

    /** Takes in a copy of every item of other; where both track a key, other's item wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem to = item(entry.getKey());
                to.status = from.status;
                to.downloaded = from.downloaded;
                to.size = from.size;
                to.tempPath = from.tempPath;
            }
        }
    }

    /** One line an item, least recently used first: key, status, downloaded, size, temp path. */
    public synchronized void write(File file) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.write(entry.getKey() + '\t' + item.status.name() + '\t' + item.downloaded + '\t'
                        + item.size + '\t' + item.tempPath + '\n');
            }
        }
    }

    /**
     * Reads a file made by write into a new map without listeners. A damaged line throws a
     * RuntimeException.
     */
    public static AudioCacheMap read(File file, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                CacheItem item = map.item(fields[0]);
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.size = Integer.parseInt(fields[3]);
                item.tempPath = fields[4];
            }
        }
        return map;
    }
}
