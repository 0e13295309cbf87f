package com.velsatro.laguminang.andrarespatimp3;

import android.app.IntentService;
import android.content.Intent;

/** TODO: written by the issue that owns it. */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override protected void onHandleIntent(Intent intent) {
    }
}
