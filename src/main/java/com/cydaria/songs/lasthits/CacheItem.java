package com.cydaria.songs.lasthits;

/** One entry of the audio cache: a track's download and playback state. */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** True once the track's file is saved in the cache directory. */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** The cached file's name inside the cache directory. */
    public String filename;
    /** The stored playback progress, in milliseconds. */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
