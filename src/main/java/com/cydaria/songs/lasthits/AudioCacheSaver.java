package com.cydaria.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;

/** PLACEHOLDER: not written yet. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
