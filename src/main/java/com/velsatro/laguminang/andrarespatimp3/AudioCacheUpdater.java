/*
 * Lets a finished download be recorded against a cache file that may not be loaded. handle uses
 * the registered map if there is one, so its live users see the change; otherwise it reads the
 * file, and if there is no file it starts an empty map. It then writes the record and saves the
 * whole map back.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the cache service's current one:
 * SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH marks KEY downloaded to PATH in that
 * file's map (the registered one, else the file's, else a new one) and saves the file. The outcome
 * is a local broadcast SAVED, ERROR, or CANCELLED (the service stopped before the update ran),
 * carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). It is started
 * as a foreground service.
 */
public class AudioCacheUpdater extends CacheFileService {

    static final String ACTION_SET_DOWNLOADED = "com.velsatro.laguminang.andrarespatimp3.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", "com.velsatro.laguminang.andrarespatimp3.AudioCacheUpdater.broadcast.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
    }

    @Override
    void handle(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;

        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // A missing file name, key or path is answered with ERROR before any map is touched.
        if ((filename == null) || (filename.length() == 0) || (key == null) || (path == null)) {
            broadcast(intent, "ERROR");
            return;
        }
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename, AudioCacheService.getCacheCapacity());
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a fresh map; any other read error falls through
                    // to ERROR.
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            // Records keep only the file name, because paths are rebuilt inside the cache folder:
            // a PATH ending in /audio/x.mp3 stores x.mp3.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // The status is set last, so a listener told of DOWNLOADED already finds the file name
            // and the download flag set.
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            map.save(this, filename);
            broadcast(intent, "SAVED");
        } catch (IOException e) {
            broadcast(intent, "ERROR");
        }
    }
}
