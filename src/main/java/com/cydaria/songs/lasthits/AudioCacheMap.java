package com.cydaria.songs.lasthits;

/** PLACEHOLDER (issue "Download cache"): the members its callers need. */
public class AudioCacheMap {
    public interface MapCallback {
        void onDeleted(String filename, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    public AudioCacheListener.StatusListener listener;
    public MapCallback callback;

    public AudioCacheMap(MapCallback callback) { this.callback = callback; }
    public boolean contains(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public CacheItem.CacheState getState(String key) { return CacheItem.CacheState.NONE; }
    public void setState(String key, CacheItem.CacheState state) { }
    public boolean isCached(String key) { return false; }
    public String getPath(String key) { return ""; }
    public String getDirectory() { return ""; }
    public String generateFileName(String key) { return ""; }
    public void setFileName(String key, String name) { }
    public void setSaved(String key, boolean saved) { }
    public void setProgress(String key, int progress) { }
    public void mergeFrom(AudioCacheMap other) { }
}
