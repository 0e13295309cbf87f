package com.velsatro.laguminang.andrarespatimp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records a finished download in a cache file other than the cache service's current one:
 * SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH marks KEY downloaded to PATH in that
 * file's map (the registered one, else the file's, else a new one) and saves the file. The outcome
 * is a local broadcast SAVED, ERROR, or CANCELLED (the service stopped before the update ran),
 * carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). It is started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String EXTRA = "com.velsatro.laguminang.andrarespatimp3.extra.";
    static final String ACTION_SET_DOWNLOADED = "com.velsatro.laguminang.andrarespatimp3.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST = "com.velsatro.laguminang.andrarespatimp3.AudioCacheUpdater.broadcast.";

    /** The updates received and not yet begun, told CANCELLED if the service stops first. */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel is the cache service's, which starts this service.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) queued.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        queued.remove(intent);
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;

        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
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
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            map.save(this, filename);
            broadcast(intent, "SAVED");
        } catch (IOException e) {
            broadcast(intent, "ERROR");
        }
    }

    @Override
    public void onDestroy() {
        synchronized (queued) {
            for (Intent intent : queued) {
                broadcast(intent, "CANCELLED");
            }
            queued.clear();
        }
        super.onDestroy();
    }

    private void broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) intent.putExtras(request.getExtras());
        broadcastManager.sendBroadcast(intent);
    }
}
