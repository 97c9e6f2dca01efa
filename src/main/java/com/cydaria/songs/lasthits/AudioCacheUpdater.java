package com.cydaria.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;

/** PLACEHOLDER: not written yet. */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
