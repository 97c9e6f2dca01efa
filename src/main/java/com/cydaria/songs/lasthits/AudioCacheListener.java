package com.cydaria.songs.lasthits;

/** What listens to the audio cache: told of each item change of a cache map. */
public interface AudioCacheListener {
    interface StatusListener {
        /** filename is the changed item's key; state is its state after the change. */
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
