/*
 * Runs each request on the IntentService worker thread in the foreground, sharing
 * AudioCacheSaver's notification. The map comes from AudioCacheService's registry or else from
 * AudioCacheLoader.read, and a missing file starts an empty map; three setters then mark the key
 * downloaded, and AudioCacheSaver.write replaces the file through its temporary copy.
 */
package com.cydaria.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in a cache file other than the open one
 * (AUDIO_CACHE_FILENAME): in its registered map, or else in the map read from the file, and
 * writes that file. Then broadcasts SAVED, CANCELLED or ERROR carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set by onDestroy; checked once before any work, so a request already under way still writes
     * its file.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFilename = intent.getStringExtra("com.cydaria.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cydaria.songs.lasthits.extra.KEY");
        String path = intent.getStringExtra("com.cydaria.songs.lasthits.extra.PATH");
        String result;
        // A wrong action or any missing or empty extra gives ERROR with nothing read or written.
        if (!"com.cydaria.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                || cacheFilename == null || cacheFilename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, cacheFilename);
                    } catch (FileNotFoundException e) {
                        // No file yet: the finished download becomes the first item of a new map.
                        map = new AudioCacheMap(null);
                    }
                }
                // Order matters: setFileName clears downloaded whenever the name changes, so
                // setSaved must follow it. The name is the last path segment, so
                // "/x/audio_cache/2_song.mp3" gives "2_song.mp3".
                map.setFileName(key, new File(path).getName());
                map.setSaved(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, cacheFilename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.cydaria.songs.lasthits.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
