package com.velsatro.laguminang.andrarespatimp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files folder, one save at a time on a worker thread, and tells the outcome by a local
 * broadcast SAVED, ERROR, or CANCELLED (the service stopped before the save ran), with FILENAME.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.velsatro.laguminang.andrarespatimp3.extra.FILENAME";
    static final String BROADCAST = "com.velsatro.laguminang.andrarespatimp3.AudioCacheSaver.broadcast.";

    /** The saves received and not yet begun, told CANCELLED if the service stops first. */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            broadcast(filename, "ERROR");
            return;
        }
        try {
            map.save(this, filename);
            broadcast(filename, "SAVED");
        } catch (IOException e) {
            broadcast(filename, "ERROR");
        }
    }

    @Override
    public void onDestroy() {
        synchronized (queued) {
            for (Intent intent : queued) {
                broadcast(intent.getStringExtra(EXTRA_FILENAME), "CANCELLED");
            }
            queued.clear();
        }
        super.onDestroy();
    }

    private void broadcast(String filename, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
