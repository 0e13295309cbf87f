/*
 * Drives AudioCacheService and FileDownloader with startService intents against a local HTTP
 * server, then asserts on the broadcasts recorded in heard, the cache state, the files on disk and
 * the saved cache file. setUp clears the static LocalBroadcastManager instance, marks external
 * storage as mounted, starts the server on a free loopback port and registers one receiver twice.
 * Registering twice puts local broadcasts and plain system broadcasts, such as the autoplay
 * PendingIntent, into the same list. Each test sends requests, calls settle on its ServiceHost
 * before asserting, and reaches services through host.get. The slow answer in serve and the two
 * latches coordinate the cancel test across the server thread, a canceller thread and the test
 * thread.
 */
package com.velsatro.laguminang.andrarespatimp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix used to build every full action name (P + FD or AC + name) and, through X,
     * every extra name.
     */
    private static final String P = "com.velsatro.laguminang.andrarespatimp3.";
    private static final String X = P + "extra.";
    private static final String FD = "FileDownloader.broadcast.", AC = "AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent received by either registration, in arrival order; heard(String) filters it by
     * full action name.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Opened by serve once a slow answer has flushed its first 1000 bytes, which tells the
     * canceller thread that the download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds a slow answer after its first 1000 bytes until the cancel has been delivered; tearDown
     * opens it as well, so that no server thread waits out its 10 s timeout.
     */
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    private HttpServer server;
    private String a;
    /**
     * Created lazily by download(), or set first by a test that needs ServiceHost.forScreen or a
     * fresh host.
     */
    private ServiceHost host;

    @Before public void setUp() throws Exception {
        // A fresh process: the one LocalBroadcastManager would keep earlier tests' services.
        Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        manager.setAccessible(true);
        // The field is static, so set takes null as its object; the next getInstance call builds a
        // new manager.
        manager.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port; url() reads the port back from getAddress,
        // which is why a is built only after create.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool serves each request on its own thread, so a slow answer parked on
        // cancelSent does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        a = url("a.mp3");
        IntentFilter filter = new IntentFilter();
        for (String name : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED".split(" ")) filter.addAction(P + FD + name);
        for (String name : "DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED".split(" ")) filter.addAction(P + AC + name);
        filter.addAction(P + "autoplay");
        // An intent that carries a category matches only filters listing that category, so adding
        // DEFAULT lets intents with or without it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The autoplay PendingIntent made by getBroadcast is a system broadcast, so it can only
        // arrive through this registration; the local one catches LocalBroadcastManager sends.
        app.registerReceiver(receiver, filter);
    }

    @After public void tearDown() {
        // Releases a serve thread still parked in the slow path before the server stops.
        cancelSent.countDown();
        server.stop(0);
    }

    /** Audio of 40000 bytes; "page" answers HTML, "missing" 404, "slow" waits after 1000 bytes. */
    private void serve(HttpExchange exchange) throws IOException {
        // Matching is by substring, and the 404 check comes first: a path containing "missing"
        // never reaches the 200 answer, while "slow.mp3" and "page.mp3" both get 40000 bytes.
        String path = exchange.getRequestURI().getPath();
        if (path.contains("missing")) {
            // A length of -1 means no body, so the exchange closes right after the headers.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The length is declared up front even for the HTML answer; the first test expects
        // PROGRESS to report this 40000 as TOTAL_BYTES.
        exchange.sendResponseHeaders(200, 40000);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[1000]);
            // The flush makes the first 1000 bytes reach the client before the slow path blocks.
            out.flush();
            if (path.contains("slow")) {
                slowStarted.countDown();
                // Waits at most 10 s; on timeout the answer still completes with the other 39000
                // bytes.
                cancelSent.await(10, TimeUnit.SECONDS);
            }
            out.write(new byte[39000]);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Builds the explicit intent P + "AudioCache.action." + action for AudioCacheService with one
     * string extra under X + extra; callers settle it themselves.
     */
    private void start(String action, String extra, String value) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
            .putExtra(X + extra, value));
    }

    /**
     * Creates the default host only on first use, so repeated downloads in one test reach the same
     * service instance, which is returned after settle.
     */
    private AudioCacheService download(String name) {
        if (host == null) host = new ServiceHost();
        start("DOWNLOAD", "FROM_URI", url(name));
        host.settle();
        return host.get(AudioCacheService.class);
    }

    private List<Intent> heard(String action) {
        return heard.stream().filter(intent -> intent.getAction().equals(P + action)).collect(Collectors.toList());
    }

    private String fromUri(Intent intent) {
        return intent.getStringExtra(X + "FROM_URI");
    }

    @Test public void downloadFetchesIntoCacheTellsAutoplayAndSavesWhenIdle() throws IOException {
        host = ServiceHost.forScreen();
        Robolectric.buildActivity(Audio557758.class).setup();
        host.settle();
        // The autoplay PendingIntent wraps a plain broadcast of P + "autoplay", so exactly one
        // recorded autoplay intent shows that the service fired it once.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
            .putExtra(X + "FROM_URI", a).putExtra(X + "AUTOPLAY", true)
            .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent(P + "autoplay"), 0)));
        host.settle();

        AudioCacheService cache = host.get(AudioCacheService.class);
        assertEquals(1, heard(FD + "DOWNLOADING").size());
        assertEquals(40000, heard(FD + "PROGRESS").get(0).getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(a, fromUri(heard(FD + "DOWNLOADED").get(0)));
        assertTrue(cache.isItemDownloaded(a));
        File file = new File(cache.getItemPath(a));
        // The downloaded file must sit directly in the cache directory and hold all 40000 served
        // bytes.
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertEquals(40000, file.length());
        assertEquals(1, heard("autoplay").size());
        assertEquals(1, heard(AC + "SAVED").size());
        // audio_cache.dat is read raw as UTF-8; the test only needs the downloaded file's name to
        // appear in it.
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "audio_cache.dat").toPath()), "UTF-8");
        assertTrue(saved.contains(file.getName()));
    }

    @Test public void secondDownloadOfPresentFileIsAlreadyInCache() {
        download("a.mp3");
        // The second request finds the file already present, so DOWNLOADING is still counted once
        // and the service has left the foreground.
        download("a.mp3");
        assertEquals(a, fromUri(heard(AC + "ALREADY_IN_CACHE").get(0)));
        assertEquals(1, heard(FD + "DOWNLOADING").size());
        assertTrue(shadowOf(host.get(AudioCacheService.class)).isForegroundStopped());
    }

    @Test public void htmlAnswerOrHttpErrorIsAnError() {
        download("page.mp3");
        // page.mp3 fails on its text/html type and missing.mp3 on its 404; each leaves an ERROR
        // item with no file and sends one of the two ERROR broadcasts.
        AudioCacheService cache = download("missing.mp3");
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            assertEquals(CacheItem.State.ERROR, cache.getItem(url(name)).state);
            assertFalse(new File(cache.getItemPath(url(name))).exists());
        }
        assertEquals(2, heard(AC + "ERROR").size());
    }

    /**
     * The server thread writes 1000 bytes and waits; the canceller waits for slowStarted, hands
     * CANCEL to the downloader and opens cancelSent; meanwhile the test thread sits in settle
     * inside download.
     */
    @Test public void cancelStopsRunningDownload() throws Exception {
        host = new ServiceHost();
        // Taken from the host before the download starts, so the canceller thread can call the
        // downloader directly.
        FileDownloader downloader = host.get(FileDownloader.class);
        Thread canceller = new Thread(() -> {
            try {
                slowStarted.await(10, TimeUnit.SECONDS);
                // Delivered as the system would, while the test thread waits in settle.
                downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                    .putExtra(X + "FROM_URI", url("slow.mp3")), 0, 1000);
            } catch (InterruptedException ignored) {
            }
            // Counted down even after an interrupt or a timeout, so serve always resumes and
            // settle can return.
            cancelSent.countDown();
        });
        canceller.start();
        AudioCacheService cache = download("slow.mp3");
        canceller.join();

        assertEquals(CacheItem.State.CANCELLED, cache.getItem(url("slow.mp3")).state);
        assertEquals(1, heard(FD + "CANCELLED").size());
        assertFalse(new File(cache.getItemPath(url("slow.mp3"))).exists());
    }

    @Test public void deleteRemovesDownloadedFile() {
        AudioCacheService cache = download("a.mp3");
        // The path is captured before DELETE so the test can check that this very file is gone and
        // that DELETED reports it under TO_PATH.
        String path = cache.getItemPath(a);
        start("DELETE", "FROM_URI", a);
        host.settle();
        assertFalse(new File(path).exists());
        assertEquals(path, heard(AC + "DELETED").get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(cache.isItemDownloaded(a));
    }

    @Test public void savedCacheLoadsIntoFreshService() {
        String path = download("a.mp3").getItemPath(a);
        start("SAVE_CACHE", "FILENAME", "roundtrip.dat");
        host.settle();
        // A static read of the saved file, kept to compare against the map read after the reload.
        AudioCacheMap saved = AudioCacheService.getCacheMap("roundtrip.dat");
        // A new host gives a fresh service, which has nothing until LOAD_CACHE fills it.
        host = new ServiceHost();
        start("LOAD_CACHE", "FILENAME", "roundtrip.dat");
        host.settle();
        assertTrue("the service takes the loaded file", host.get(AudioCacheService.class).isItemDownloaded(a));
        start("LOAD_CACHE", "FILENAME", "roundtrip.dat");
        host.settle();
        assertEquals("a second load of the file runs too", 2, heard(AC + "LOADED").size());
        AudioCacheMap loaded = AudioCacheService.getCacheMap("roundtrip.dat");
        // getCacheMap builds a new map on each read, yet the second one holds the same entry and
        // path.
        assertNotSame(saved, loaded);
        assertTrue(loaded.isDownloaded(a));
        assertEquals(path, loaded.getPath(a));
    }

    @Test public void leastRecentlyUsedIsEvictedPastCapacity() {
        String path = download("a.mp3").getItemPath(a);
        for (int i = 0; i < AudioCacheService.getCacheCapacity() - 1; i++) {
            // URIs with the none scheme only occupy entries and never reach the test server.
            start("DOWNLOAD", "FROM_URI", "none://" + i);
        }
        // One settle covers all N - 1 requests.
        host.settle();
        AudioCacheService cache = download("b.mp3");
        assertFalse(cache.isItemLoaded(a));
        assertFalse(new File(path).exists());
        assertEquals(a, fromUri(heard(AC + "DELETED").get(0)));
        assertTrue(cache.isItemLoaded("none://0"));
    }

    @Test public void downloadForAnotherCacheFileIsRecordedThere() {
        host = new ServiceHost();
        String path = new File(host.get(AudioCacheService.class).getCacheDirectory(), "a.mp3").getPath();
        // Started on FileDownloader directly with AUDIO_CACHE_FILENAME other.dat, so the record is
        // expected in other.dat, as LOAD_CACHE below confirms.
        app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", a)
            .putExtra(X + "TO_PATH", path).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
        host.settle();
        assertEquals(path, heard(AC + "DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"));

        start("LOAD_CACHE", "FILENAME", "other.dat");
        host.settle();
        AudioCacheMap other = AudioCacheService.getCacheMap("other.dat");
        assertTrue(other.isDownloaded(a));
        assertEquals(path, other.getPath(a));
    }

    @Test public void screenSwitchesToSharedCacheAndMergesItsOwnFile() {
        host = ServiceHost.forScreen();
        download("a.mp3");
        // Writes the screen's own cache file first, so that opening the screen has something to
        // merge.
        start("SAVE_CACHE", "FILENAME", "Audio557758_cache.dat");
        host.settle();
        File own = new File(app.getFilesDir(), "Audio557758_cache.dat");

        Robolectric.buildActivity(Audio557758.class).setup();
        host.settle();
        AudioCacheService cache = host.get(AudioCacheService.class);
        // Once the screen is open, the service works on audio_cache.dat, has merged the own file's
        // entry, deleted that file and left a not-found marker for it.
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.isItemDownloaded(a));
        assertFalse(own.exists());
        assertTrue(AudioCacheService.hasNotFoundMarker(app, own.getName()));
        assertEquals(own.getName(), heard(AC + "LOADED").get(0).getStringExtra(X + "FILENAME"));
    }

    @Test public void screenRefreshReconcilesPlaylistRecordsAndRedraws() {
        host = ServiceHost.forScreen();
        ActivityController<Audio557758> screen = Robolectric.buildActivity(Audio557758.class).setup();
        host.settle();
        AudioCacheService cache = host.get(AudioCacheService.class);
        AudioTrackAdapter adapter = (AudioTrackAdapter)((RecyclerView)screen.get().findViewById(R.id.recycler)).getAdapter();
        // Row URIs double as cache keys for the three records changed below.
        String k0 = adapter.getItem(0).uri, k1 = adapter.getItem(1).uri, k2 = adapter.getItem(2).uri;
        // A one-element array, so the anonymous observer can change the count.
        int[] redraws = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                redraws[0]++;
            }
        });
        // No file in the cache folder for the first two; the stopped player is on no track.
        cache.setItemState(k0, CacheItem.State.DOWNLOADED);
        cache.setItemFlag(k1, true);
        cache.setItemState(k2, CacheItem.State.PLAYING);

        reopen(screen);
        // Redraw total up to and including the reopen that had three records to correct.
        int redrawsWhenChanged = redraws[0];
        assertEquals(CacheItem.State.NONE, cache.getItem(k0).state);
        assertFalse(cache.getItem(k1).fileAvailable);
        assertEquals(CacheItem.State.STOPPED, cache.getItem(k2).state);
        reopen(screen);
        // The second reopen, with nothing left to correct, must cause fewer redraws than all those
        // counted up to the first.
        assertTrue(redrawsWhenChanged > redraws[0] - redrawsWhenChanged);

        // the row the player plays follows it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Starts the third row in the player, so the next reopen must leave k2 PLAYING instead of
        // resetting it.
        screen.get().onTrackClick(2);
        host.settle();
        reopen(screen);
        assertEquals(CacheItem.State.PLAYING, cache.getItem(k2).state);
    }

    /**
     * The lifecycle an activity goes through when it returns to the front, followed by a settle so
     * the screen's refresh runs.
     */
    private void reopen(ActivityController<Audio557758> screen) {
        screen.pause().stop().restart().resume();
        host.settle();
    }
}
