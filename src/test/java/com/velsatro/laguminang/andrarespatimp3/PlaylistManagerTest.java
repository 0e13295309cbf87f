package com.velsatro.laguminang.andrarespatimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

/** The playlist manager's LOAD, EXPAND, SAVE and CANCEL, the expander's M3U lists and the screen's part. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.";
    private static final String EXTRA = "com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.";
    private static final String[] BROADCASTS = { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private ServiceHost host = new ServiceHost();
    private HttpServer server;
    private ActivityController<Audio557758> screen;

    /** The support library's broadcast manager and the manager's playlist are static: each test starts without them. */
    @Before public void listen() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Audio557758_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS) filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
                intents.add(intent);
            }
        }, filter);
    }

    @After public void close() {
        if (server != null) server.stop(0);
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test public void saveWritesHandedOverPlaylistAsJson() throws Exception {
        Audio557758_PlaylistManager.setLoadedPlaylist(mix());
        run(intent("SAVE", "mix.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts);
        assertEquals("mix.json", intents.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistManagerStatus.SAVED, Audio557758_PlaylistManager.readStatus(app));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file("mix.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("Mix", saved.getJSONObject("playlist").getString("name"));
    }

    @Test public void loadGivesBackAnEqualFreshPlaylist() {
        Playlist mix = mix();
        Audio557758_PlaylistManager.setLoadedPlaylist(mix);
        run(intent("SAVE", "mix.json"));
        run(intent("LOAD", "mix.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
        assertEquals("mix", intents.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistManagerStatus.FRESH, Audio557758_PlaylistManager.readStatus(app));
        Playlist loaded = Audio557758_PlaylistManager.getLoadedPlaylist();
        assertNotSame(mix, loaded);
        assertEquals(fields(mix), fields(loaded));
    }

    @Test public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        Audio557758_PlaylistManager.setLoadedPlaylist(mix());
        run(intent("SAVE", "mix.json"));
        Thread.sleep(30);
        assertNotLoaded(intent("LOAD", "mix.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), PlaylistManagerStatus.STALE);
        run(intent("LOAD", "mix.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
        assertNotLoaded(intent("LOAD", "absent.json"), PlaylistManagerStatus.NOT_FOUND);
        Files.write(file("broken.json").toPath(), "{\"timestamp\": 1, \"playlist\": {\"id\"".getBytes(StandardCharsets.UTF_8));
        assertNotLoaded(intent("LOAD", "broken.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), PlaylistManagerStatus.ERROR_LOADING);
    }

    @Test public void expandBuildsTheArraysUnderTheHandedOverPlaylist() throws Exception {
        Audio557758_PlaylistManager.setLoadedPlaylist(mix());
        run(expandIntent("mix.json"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), broadcasts);
        assertEquals("mix", intents.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistManagerStatus.EXPANDED, Audio557758_PlaylistManager.readStatus(app));
        Playlist expanded = Audio557758_PlaylistManager.getLoadedPlaylist();
        assertEquals(Arrays.asList("mix", "Mix", "Mixed tracks"), Arrays.asList(expanded.id, expanded.name, expanded.description));
        assertEquals(Arrays.asList("Track One", "Track Two", "Track Three"), titles(expanded));
        assertFalse(file("mix.json").exists());

        run(expandIntent("mix.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(app, "mix.json");
        assertEquals(fields(Audio557758_PlaylistManager.getLoadedPlaylist()), fields(new Playlist(saved, app)));
    }

    @Test public void expanderReplacesM3uEntriesByTheTracksListed() throws Exception {
        String base = serve("/lists/radio.m3u", null,
            "#EXTM3U\n#EXTINF:-1,Live Radio\nhttp://127.0.0.1:1/live\n#EXTINF:215,Song\nsongs/song.mp3\n");
        Playlist playlist = new Playlist.PlaylistExpander("mix", "Mix").withTracks(
            new String[] { "track1.mp3", base + "/lists/radio.m3u" }, new String[] { "One", "Radio" },
            new String[] { "first", "radio" }, new String[] { "asset", "playlist" }).build();
        assertEquals(Arrays.asList("One", "Live Radio", "Song"), titles(playlist));
        List<String> uris = new ArrayList<>();
        List<AudioItem.TrackType> types = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            uris.add(item.uri);
            types.add(item.trackType);
        }
        assertEquals(Arrays.asList("track1.mp3", "http://127.0.0.1:1/live", base + "/lists/songs/song.mp3"), uris);
        assertEquals(Arrays.asList(AudioItem.TrackType.ASSET, AudioItem.TrackType.STREAM, AudioItem.TrackType.URL), types);
    }

    @Test public void failuresBroadcastErrorWithTheirStatus() throws Exception {
        assertError(intent("SAVE", "mix.json"), PlaylistManagerStatus.ERROR_SAVING);
        assertError(expandIntent("mix.json"), PlaylistManagerStatus.ERROR_EXPANDING);
        Audio557758_PlaylistManager.setLoadedPlaylist(mix());
        assertError(intent("SAVE", ""), PlaylistManagerStatus.ERROR_SAVING);
        assertError(intent("LOAD", ""), PlaylistManagerStatus.ERROR_LOADING);
        assertEquals(0, app.getFilesDir().list().length);

        String base = serve("/other.m3u", null, "a.mp3\n");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix", "Mix").withTracks(
            new String[] { base + "/missing.m3u" }, new String[] { "Gone" }, new String[] { "" }, new String[] { "playlist" });
        assertNull(expander.build());
        assertEquals(Playlist.PlaylistExpander.ExpandState.FAILED, expander.state);
    }

    @Test public void cancelStopsARunningLoadOrExpansion() throws Exception {
        Audio557758_PlaylistManager.setLoadedPlaylist(mix());
        run(intent("SAVE", "mix.json"));
        byte[] saved = Files.readAllBytes(file("mix.json").toPath());
        Playlist before = Audio557758_PlaylistManager.getLoadedPlaylist();
        File pipe = file("pipe.json");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        broadcasts.clear();
        Audio557758_PlaylistManager manager = host.get(Audio557758_PlaylistManager.class);
        manager.onStartCommand(intent("LOAD", "pipe.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), 0, 1);
        for (int i = 0; (i < 1000) && !Audio557758_PlaylistManager.isLoading(app); i++) Thread.sleep(5);
        manager.onStartCommand(intent("CANCEL", null), 0, 2);
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(saved);
        }
        host.settle();
        assertEquals(Arrays.asList("ERROR"), broadcasts);
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, Audio557758_PlaylistManager.readStatus(app));
        assertSame(before, Audio557758_PlaylistManager.getLoadedPlaylist());

        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        String base = serve("/slow.m3u", () -> {
            requested.countDown();
            cancelled.await();
        }, "a.mp3\n");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix", "Mix").withTracks(
            new String[] { base + "/slow.m3u" }, new String[] { "Slow" }, new String[] { "" }, new String[] { "playlist" });
        FutureTask<Playlist> build = new FutureTask<>(expander::build);
        new Thread(build).start();
        requested.await();
        expander.cancel();
        cancelled.countDown();
        assertNull(build.get());
        assertTrue(expander.isCancelled());
    }

    @Test public void screenAdoptsPublishedPlaylistsKeepingTheUsersModes() {
        host = ServiceHost.forScreen();
        screen = Robolectric.buildActivity(Audio557758.class).setup();
        host.settle();
        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_all);
        AudioService player = host.get(AudioService.class);
        Playlist mix = mix();
        mix.id = player.getPlaylist().id;
        mix.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        mix.repeatMode = Playlist.RepeatMode.OFF;
        Audio557758_PlaylistManager.setLoadedPlaylist(mix);
        run(intent("SAVE", "mix.json"));
        run(intent("LOAD", "mix.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertAdopted(player, "One", "Live");

        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        host.settle();
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertAdopted(player, "Track One", "Track Two", "Track Three");
    }

    private void assertAdopted(AudioService player, String... titles) {
        Playlist published = Audio557758_PlaylistManager.getLoadedPlaylist();
        AudioTrackAdapter rows = (AudioTrackAdapter)((RecyclerView)screen.get().findViewById(R.id.recycler)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getItemCount(); i++) shown.add(rows.getItem(i).title);
        assertEquals(Arrays.asList(titles), shown);
        assertSame(published, player.getPlaylist());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, published.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, published.repeatMode);
    }

    private void assertNotLoaded(Intent load, PlaylistManagerStatus status) {
        run(load);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), broadcasts);
        assertEquals(status.name(), intents.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, Audio557758_PlaylistManager.readStatus(app));
    }

    private void assertError(Intent request, PlaylistManagerStatus status) {
        run(request);
        assertEquals(Arrays.asList("ERROR"), broadcasts);
        assertEquals(status.name(), intents.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, Audio557758_PlaylistManager.readStatus(app));
    }

    private void run(Intent request) {
        broadcasts.clear();
        intents.clear();
        app.startService(request);
        host.settle();
    }

    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, app, Audio557758_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent(String filename) {
        return intent("EXPAND", filename)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio557758_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio557758_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio557758_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio557758_track_types);
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    /** Serves the body at the path on the loopback address, after waiting for the gate if one is given. */
    private String serve(String path, Gate gate, String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, (HttpExchange exchange) -> {
            try {
                if (gate != null) gate.pass();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private interface Gate {
        void pass() throws InterruptedException;
    }

    private static Playlist mix() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "mix";
        builder.ownerClassName = Audio557758.class.getName();
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.setTracks(new String[] { "track1.mp3", "http://127.0.0.1:1/live" }, new String[] { "One", "Live" },
            new String[] { "first", "radio" }, new String[] { "asset", "stream" });
        Playlist playlist = builder.build();
        playlist.name = "Mix";
        playlist.description = "Mixed tracks";
        playlist.author = "Author";
        playlist.artwork = "cover.png";
        playlist.category = "Music";
        playlist.items.get(0).artist = "Artist";
        playlist.items.get(0).album = "Album";
        playlist.items.get(0).year = "2001";
        return playlist;
    }

    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.name, p.folder, p.ownerClassName, p.kind, p.source, p.shuffleMode, p.repeatMode,
            p.items, p.description, p.author, p.artwork, p.category);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) titles.add(item.title);
        return titles;
    }
}
