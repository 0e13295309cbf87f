/*
 * Downloads one URL to one file per request, in arrival order, on the single worker thread. Every
 * intent first passes onStartCommand on the main thread, where a CANCEL sets the shared cancelled
 * flag if its uri is the one running. onHandleIntent then skips intents that carry an action,
 * records the running uri and calls download. download reports everything through createBroadcast,
 * so each broadcast carries the request's extras. broadcastManager exists only after onCreate.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads files one at a time on a worker thread. A download is an intent without an action
 * naming FROM_URI and TO_PATH; its progress and end are told by local broadcasts (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR), each carrying the request's extras. The CANCEL action
 * with FROM_URI stops the download of that uri while it runs.
 */
public class FileDownloader extends IntentService {

    static final String EXTRA = "com.velsatro.laguminang.andrarespatimp3.extra.";
    static final String BROADCAST = "com.velsatro.laguminang.andrarespatimp3.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.velsatro.laguminang.andrarespatimp3.FileDownloader.action.CANCEL";

    /** PROGRESS is sent at most this often, and once when the file is complete. */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Written by onStartCommand on the main thread, read by the download on the worker thread.
     */
    private volatile String runningUri;
    /**
     * Volatile because the main thread sets it while the worker reads it inside the copy loop.
     * Cleared at the start of each download.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is handled here, on the main thread as soon as it arrives; in onHandleIntent it would
     * wait behind the download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            // Only the running uri can be cancelled. A CANCEL for a uri still waiting in the queue
            // matches nothing here and does nothing.
            if ((fromUri != null) && fromUri.equals(runningUri)) {
                cancelled = true;
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent drops it because it has
        // an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || (intent.getAction() != null)) return;

        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request missing either extra is dropped with no broadcast at all.
        if ((fromUri == null) || (toPath == null)) return;

        // The flag is cleared before the uri is published. A CANCEL that matches the new uri
        // therefore cannot be wiped by this reset.
        cancelled = false;
        runningUri = fromUri;
        try {
            download(intent, fromUri, toPath);
        } finally {
            // Cleared in finally, so a late CANCEL for the same uri cannot flag the next download.
            runningUri = null;
        }
    }

    /**
     * Fetches fromUri into toPath through a ".part" file that is renamed when complete, so a file
     * at toPath is always whole. Without OVERWRITE a file already at toPath counts as downloaded.
     */
    private void download(Intent request, String fromUri, String toPath) {
        File file = new File(toPath);
        File partFile = new File(toPath + ".part");

        // Sent first, so even a skipped request gets DOWNLOADING and then DOWNLOADED.
        broadcast(request, "DOWNLOADING");

        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED");
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            // A connect or read timeout throws an IOException, which ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String acceptHeader = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            // Any 2xx passes; 204 is accepted, while 304 or 404 ends in ERROR.
            if ((responseCode < 200) || (responseCode >= 300)) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + " for " + fromUri);
            }

            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            if (contentType != null) {
                contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if ((unacceptable != null) && unacceptable.contains(contentType)) {
                    throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
                }
            }

            // HttpURLConnection gives -1 when the length is unknown or does not fit an int, so
            // receivers may get TOTAL_BYTES of -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting one interval in the past makes the first chunk always send PROGRESS, since
            // uptime is never negative.
            long lastProgressTime = -PROGRESS_INTERVAL_MILLIS;

            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked after a read, so the chunk just read is thrown away.
                    if (cancelled) break;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.uptimeMillis();
                    // With chunks at 0, 100 and 260 ms, PROGRESS is sent at 0 and 260 only.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcastProgress(request, progressBytes, totalBytes);
                    }
                }
            }

            if (cancelled) {
                //noinspection ResultOfMethodCallIgnored
                partFile.delete();
                broadcast(request, "CANCELLED");
                return;
            }
            // The final count is sent whatever the interval, so receivers always see the full
            // size.
            broadcastProgress(request, progressBytes, totalBytes);

            // Any old file is deleted first to free the rename target. If the delete or the rename
            // fails, the IOException leads to ERROR.
            if ((file.exists() && !file.delete()) || !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(request, "DOWNLOADED");

        } catch (IOException | RuntimeException e) {
            //noinspection ResultOfMethodCallIgnored
            partFile.delete();
            Intent error = createBroadcast(request, "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
            broadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent progress = createBroadcast(request, "PROGRESS");
        progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progress);
    }

    private void broadcast(Intent request, String name) {
        broadcastManager.sendBroadcast(createBroadcast(request, name));
    }

    /** A broadcast of the given name that carries the request's extras. */
    private static Intent createBroadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) intent.putExtras(request.getExtras());
        return intent;
    }
}
