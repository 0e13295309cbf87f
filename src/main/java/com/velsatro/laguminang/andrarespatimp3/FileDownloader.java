package com.velsatro.laguminang.andrarespatimp3;

import android.app.IntentService;
import android.content.Intent;

/** TODO: written by the issue that owns it. */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override protected void onHandleIntent(Intent intent) {
    }
}
