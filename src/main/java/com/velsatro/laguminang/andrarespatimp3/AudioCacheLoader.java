/*
 * Turns a load request into a registered map: handle checks the name, reads the file through
 * AudioCacheMap.load and only then registers the result, so a failed read never replaces a
 * registered map.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map and registers it with
 * AudioCacheService.registerCacheMap under that name, one load at a time on a worker thread. The
 * outcome is a local broadcast LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED (the service stopped
 * before the load ran), carrying FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends CacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", "com.velsatro.laguminang.andrarespatimp3.AudioCacheLoader.broadcast.");
    }

    @Override
    void handle(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        if ((filename == null) || (filename.length() == 0)) {
            broadcast(intent, "ERROR");
            return;
        }
        try {
            // A file holding more records than the current capacity loses its least recently used
            // ones while loading, and their files are deleted.
            AudioCacheMap map = AudioCacheMap.load(this, filename, AudioCacheService.getCacheCapacity());
            AudioCacheService.registerCacheMap(filename, map);
            broadcast(intent, "LOADED");
        } catch (FileNotFoundException e) {
            broadcast(intent, "FILE_NOT_FOUND");
        } catch (IOException e) {
            broadcast(intent, "ERROR");
        }
    }
}
