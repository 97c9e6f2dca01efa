package com.cydaria.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;

/** PLACEHOLDER: not written yet. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
