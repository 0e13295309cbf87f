package com.velsatro.laguminang.andrarespatimp3;

import android.app.IntentService;
import android.content.Intent;

/** TODO: written by the issue that owns it. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override protected void onHandleIntent(Intent intent) {
    }
}
