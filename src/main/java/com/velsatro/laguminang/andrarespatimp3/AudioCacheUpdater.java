package com.velsatro.laguminang.andrarespatimp3;

import android.app.IntentService;
import android.content.Intent;

/** TODO: written by the issue that owns it. */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override protected void onHandleIntent(Intent intent) {
    }
}
