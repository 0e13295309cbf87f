package com.velsatro.laguminang.andrarespatimp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map and registers it with
 * AudioCacheService.registerCacheMap under that name, one load at a time on a worker thread. The
 * outcome is a local broadcast LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED (the service stopped
 * before the load ran), carrying FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.velsatro.laguminang.andrarespatimp3.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.velsatro.laguminang.andrarespatimp3.extra.MERGE_AND_DELETE";
    static final String BROADCAST = "com.velsatro.laguminang.andrarespatimp3.AudioCacheLoader.broadcast.";

    /** The loads received and not yet begun, told CANCELLED if the service stops first. */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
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
        if ((filename == null) || (filename.length() == 0)) {
            broadcast(intent, "ERROR");
            return;
        }
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename, AudioCacheService.getCacheCapacity());
            AudioCacheService.registerCacheMap(filename, map);
            broadcast(intent, "LOADED");
        } catch (FileNotFoundException e) {
            broadcast(intent, "FILE_NOT_FOUND");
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
        intent.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcastManager.sendBroadcast(intent);
    }
}
