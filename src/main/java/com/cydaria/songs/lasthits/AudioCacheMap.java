package com.cydaria.songs.lasthits;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URI. The cached files themselves lie in one
 * directory shared by all maps. Used from the main thread, the cache sync task and the loader,
 * saver and updater threads, hence synchronized.
 */
public class AudioCacheMap {
    public interface MapCallback {
        void onDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    private static final int FORMAT_VERSION = 1;
    private static String directory = "";
    public AudioCacheListener.StatusListener listener;
    public MapCallback callback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapCallback callback) {
        this.callback = callback;
    }

    /** The cache directory: "audio_cache" in the app's external files, else in its files. */
    static void setDirectory(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        directory = new File(base, "audio_cache").getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null || item.state == state) {
                return;
            }
            item.state = state;
        }
        notifyChanged(key, state);
    }

    /** True when the key's file was downloaded; whether it is still on disk is not checked. */
    public synchronized boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item.downloaded && item.filename != null && item.filename.length() > 0;
    }

    /** The full path of the key's cached file, or "" when it has no file name. */
    public synchronized String getPath(String key) {
        String name = getItem(key).filename;
        return name == null || name.length() == 0 ? "" : new File(directory, name).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /** The name the URI gives, numbered when a file or another key's item already has it. */
    public synchronized String generateFileName(String key) {
        String base = URLUtil.guessFileName(key, null, null);
        String name = base;
        for (int i = 1; new File(directory, name).exists() || isNameUsed(name, key); i++) {
            name = i + "_" + base;
        }
        return name;
    }

    /** A new name leaves the item not downloaded; the file under the old name is deleted. */
    public void setFileName(String key, String name) {
        String oldPath = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null || (name == null ? item.filename == null : name.equals(item.filename))) {
                return;
            }
            if (item.filename != null && item.filename.length() > 0) {
                oldPath = new File(directory, item.filename).getPath();
            }
            item.filename = name;
            item.downloaded = false;
        }
        if (oldPath != null && new File(oldPath).exists()) {
            final String path = oldPath;
            final String uri = key;
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                    if (callback != null) {
                        callback.onDeleted(uri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    public void setSaved(String key, boolean saved) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null || item.downloaded == saved) {
                return;
            }
            item.downloaded = saved;
            state = item.state;
        }
        notifyChanged(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        if (progress != 0 || contains(key)) {
            CacheItem item = obtain(key);
            if (item != null) {
                item.progress = progress;
            }
        }
    }

    /** Copies the other map's items into this one; they replace items with the same key. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeUTF(item.filename == null ? "" : item.filename);
            out.writeInt(item.progress);
        }
    }

    /** Reads items written by write. No download outlives the process, so DOWNLOADING reads as QUEUED. */
    synchronized void read(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache format");
        }
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            if (item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.QUEUED;
            }
            item.filename = in.readUTF();
            item.progress = in.readInt();
            items.put(key, item);
        }
    }

    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0 || this == EMPTY) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private boolean isNameUsed(String name, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().filename) && !entry.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    private void notifyChanged(String key, CacheItem.CacheState state) {
        AudioCacheListener.StatusListener statusListener = listener;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.downloaded = item.downloaded;
        copy.state = item.state;
        copy.filename = item.filename;
        copy.progress = item.progress;
        return copy;
    }
}
