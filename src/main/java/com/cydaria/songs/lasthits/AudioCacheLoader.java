/*
 * Runs each request on the IntentService worker thread: read fills a fresh map from the file, and
 * onHandleIntent registers it with AudioCacheService unless onDestroy has set cancelled meanwhile.
 */
package com.cydaria.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from the app's private files and registers it in the cache service's registry
 * under its file name, then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Every broadcast
 * carries the request's extras (FILENAME and, for a merge load, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Written by onDestroy and read on the worker thread, hence volatile; checked only after the
     * read, so a cancelled load still reads the file but registers nothing.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Also used by AudioCacheUpdater; a missing file throws FileNotFoundException to the caller,
     * and the stream closes even when the read throws.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        } finally {
            in.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FILENAME");
        String result;
        // A null or empty name broadcasts ERROR without touching any file.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = read(this, filename);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.cydaria.songs.lasthits.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can tell which file the result belongs
        // to.
        broadcastIntent.putExtras(intent);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
