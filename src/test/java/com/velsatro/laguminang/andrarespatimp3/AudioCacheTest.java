package com.velsatro.laguminang.andrarespatimp3;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.velsatro.laguminang.andrarespatimp3.";
    private static final String[] HEARD = {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
        "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "AudioCache.broadcast.DOWNLOADED",
        "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
        "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "autoplay"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    private final AtomicInteger hits = new AtomicInteger();
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    private HttpServer server;
    private ServiceHost host;

    @Before public void setUp() throws Exception {
        // A fresh process: the support library's one LocalBroadcastManager would otherwise carry
        // the receivers of earlier tests' services.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : HEARD) filter.addAction(P + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        app.registerReceiver(receiver, filter);
    }

    @After public void tearDown() {
        cancelSent.countDown();
        server.stop(0);
    }

    /** Audio of 40000 bytes; "page" answers HTML, "missing" 404, "slow" waits after 1000 bytes. */
    private void serve(HttpExchange exchange) throws IOException {
        hits.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        if (path.contains("missing")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = new byte[40000];
        exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, 1000);
            out.flush();
            if (path.contains("slow")) {
                slowStarted.countDown();
                cancelSent.await(10, TimeUnit.SECONDS);
            }
            out.write(body, 1000, body.length - 1000);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void start(String action, String extra, String value) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
            .putExtra(P + "extra." + extra, value));
    }

    private AudioCacheService download(String name) {
        if (host == null) host = new ServiceHost();
        start("DOWNLOAD", "FROM_URI", url(name));
        host.settle();
        return host.get(AudioCacheService.class);
    }

    private List<Intent> heard(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().equals(P + action)) found.add(intent);
        }
        return found;
    }

    private String fromUri(Intent intent) {
        return intent.getStringExtra(P + "extra.FROM_URI");
    }

    @Test public void downloadFetchesIntoCacheTellsAutoplayAndSavesWhenIdle() throws IOException {
        host = ServiceHost.forScreen();
        Robolectric.buildActivity(Audio557758.class).setup();
        host.settle();
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
            .putExtra(P + "extra.FROM_URI", url("a.mp3")).putExtra(P + "extra.AUTOPLAY", true)
            .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent(P + "autoplay"), 0));
        app.startService(intent);
        host.settle();

        AudioCacheService cache = host.get(AudioCacheService.class);
        assertEquals(1, heard("FileDownloader.broadcast.DOWNLOADING").size());
        assertEquals(40000, heard("FileDownloader.broadcast.PROGRESS").get(0).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(url("a.mp3"), fromUri(heard("FileDownloader.broadcast.DOWNLOADED").get(0)));
        assertTrue(cache.isItemDownloaded(url("a.mp3")));
        File file = new File(cache.getItemPath(url("a.mp3")));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(40000, file.length());
        assertEquals(1, heard("autoplay").size());
        assertEquals(1, heard("AudioCache.broadcast.SAVED").size());
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "audio_cache.dat").toPath()), "UTF-8");
        assertTrue(saved.contains(file.getName()));
    }

    @Test public void secondDownloadOfPresentFileIsAlreadyInCache() {
        download("a.mp3");
        download("a.mp3");
        assertEquals(1, hits.get());
        assertEquals(url("a.mp3"), fromUri(heard("AudioCache.broadcast.ALREADY_IN_CACHE").get(0)));
        assertEquals(1, heard("FileDownloader.broadcast.DOWNLOADING").size());
    }

    @Test public void htmlAnswerOrHttpErrorIsAnError() {
        download("page.mp3");
        AudioCacheService cache = download("missing.mp3");
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            assertEquals(CacheItem.State.ERROR, cache.getItem(url(name)).state);
            assertFalse(cache.isItemDownloaded(url(name)));
            assertFalse(new File(cache.getItemPath(url(name))).exists());
        }
        assertEquals(2, heard("AudioCache.broadcast.ERROR").size());
    }

    @Test public void cancelStopsRunningDownload() throws Exception {
        host = new ServiceHost();
        FileDownloader downloader = host.get(FileDownloader.class);
        Thread canceller = new Thread(() -> {
            try {
                slowStarted.await(10, TimeUnit.SECONDS);
                // The system's delivery of a caller's CANCEL while the test thread waits in settle.
                downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                    .putExtra(P + "extra.FROM_URI", url("slow.mp3")), 0, 1000);
            } catch (InterruptedException ignored) {
            }
            cancelSent.countDown();
        });
        canceller.start();
        AudioCacheService cache = download("slow.mp3");
        canceller.join();

        assertEquals(CacheItem.State.CANCELLED, cache.getItem(url("slow.mp3")).state);
        assertEquals(1, heard("FileDownloader.broadcast.CANCELLED").size());
        assertTrue(heard("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertFalse(cache.isItemDownloaded(url("slow.mp3")));
        assertFalse(new File(cache.getItemPath(url("slow.mp3"))).exists());
    }

    @Test public void deleteRemovesDownloadedFile() {
        AudioCacheService cache = download("a.mp3");
        String path = cache.getItemPath(url("a.mp3"));
        start("DELETE", "FROM_URI", url("a.mp3"));
        host.settle();
        assertFalse(new File(path).exists());
        assertEquals(path, heard("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(cache.isItemDownloaded(url("a.mp3")));
    }

    @Test public void savedCacheLoadsIntoFreshService() {
        String path = download("a.mp3").getItemPath(url("a.mp3"));
        start("SAVE_CACHE", "FILENAME", "roundtrip.dat");
        host.settle();
        AudioCacheMap saved = AudioCacheService.getCacheMap("roundtrip.dat");

        host = new ServiceHost();
        start("LOAD_CACHE", "FILENAME", "roundtrip.dat");
        host.settle();
        AudioCacheMap loaded = AudioCacheService.getCacheMap("roundtrip.dat");
        assertNotSame(saved, loaded);
        assertTrue(loaded.isDownloaded(url("a.mp3")));
        assertEquals(path, loaded.getPath(url("a.mp3")));
        assertEquals(CacheItem.State.DOWNLOADED, loaded.getState(url("a.mp3")));
    }

    @Test public void leastRecentlyUsedIsEvictedPastCapacity() {
        String path = download("a.mp3").getItemPath(url("a.mp3"));
        for (int i = 0; i < AudioCacheService.getCacheCapacity() - 1; i++) {
            start("DOWNLOAD", "FROM_URI", "none://" + i);
        }
        host.settle();
        AudioCacheService cache = download("b.mp3");
        assertFalse(cache.isItemLoaded(url("a.mp3")));
        assertFalse(new File(path).exists());
        assertEquals(url("a.mp3"), fromUri(heard("AudioCache.broadcast.DELETED").get(0)));
        assertTrue(cache.isItemLoaded("none://0"));
    }
}
