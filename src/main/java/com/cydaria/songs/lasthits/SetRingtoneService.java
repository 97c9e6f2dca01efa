package com.cydaria.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;

/** PLACEHOLDER: not written yet. */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
