/*
 * Takes the registered, live map for the given name and writes it through AudioCacheMap.save; a
 * name with no registered map is reported as ERROR, and the file is left as it is.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files folder, one save at a time on a worker thread, and tells the outcome by a local
 * broadcast SAVED, ERROR, or CANCELLED (the service stopped before the save ran), with FILENAME.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends CacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", "com.velsatro.laguminang.andrarespatimp3.AudioCacheSaver.broadcast.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground() runs once, when the service is created, before any request is handled.
        startForeground();
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            broadcast(request, "ERROR");
            return;
        }
        try {
            // save takes its snapshot under the map's lock, so the text written is one consistent
            // state even while players keep changing records.
            map.save(this, filename);
            broadcast(request, "SAVED");
        } catch (IOException e) {
            broadcast(request, "ERROR");
        }
    }
}
