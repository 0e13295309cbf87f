/*
 * Base for IntentService workers that answer each request with a local broadcast named
 * broadcastPrefix plus a state. Requests run one at a time on the service's worker thread.
 * onStartCommand records every incoming intent in queued before the base class queues it, and
 * onHandleIntent takes it out just before handing it to the subclass's handle. Whatever is still
 * recorded when the service is destroyed was never run, so onDestroy answers it CANCELLED.
 * broadcast needs the manager set in onCreate.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The base of the cache's file services (loader, saver, updater): one request at a time on a
 * worker thread, each answered by a local broadcast that carries the request's extras. Requests
 * still queued when the service stops are answered CANCELLED.
 */
abstract class CacheFileService extends IntentService {

    static final String EXTRA = "com.velsatro.laguminang.andrarespatimp3.extra.";

    private final String broadcastPrefix;
    /** The requests received and not yet begun. */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());
    private LocalBroadcastManager broadcastManager;

    CacheFileService(String name, String broadcastPrefix) {
        super(name);
        this.broadcastPrefix = broadcastPrefix;
    }

    /** Handles one request on the worker thread. */
    abstract void handle(Intent request);

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here rather than in the constructor because the service has no usable Context until
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** For the services the cache service starts with startForegroundService. */
    void startForeground() {
        // The channel is the cache service's, which starts this service.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Added before super queues it, so a request is on record before the worker can reach it.
        if (intent != null) queued.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Removed before handle runs, so a request being handled is never reported CANCELLED by
        // onDestroy.
        queued.remove(intent);
        handle(intent);
    }

    @Override
    public void onDestroy() {
        // Iterating a synchronizedList must hold its lock, since the worker thread may remove
        // entries at the same time.
        synchronized (queued) {
            for (Intent intent : queued) {
                broadcast(intent, "CANCELLED");
            }
            queued.clear();
        }
        super.onDestroy();
    }

    /** Sends the broadcast name, carrying the request's extras. */
    void broadcast(Intent request, String name) {
        Intent intent = new Intent(broadcastPrefix + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the extras lets receivers match the answer to the request they sent.
        if (request.getExtras() != null) intent.putExtras(request.getExtras());
        broadcastManager.sendBroadcast(intent);
    }
}
