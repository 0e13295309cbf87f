/*
 * Sends requests to Audio557758_PlaylistManager: SAVE writes the statically held playlist as JSON
 * under getFilesDir, LOAD reads one back within a maximum age, EXPAND builds one from resource
 * arrays, and CANCEL stops a running load. Each request goes through run, which clears received,
 * starts the service and settles the host. Results are then checked against the broadcasts
 * recorded by one local receiver and against readStatus. Two tests block a load on a named pipe to
 * act while the manager is busy, and the screen tests check that Audio557758 and AudioService take
 * up what the manager publishes.
 */
package com.velsatro.laguminang.andrarespatimp3;

import static com.velsatro.laguminang.andrarespatimp3.Audio557758_PlaylistManager.getLoadedPlaylist;
import static com.velsatro.laguminang.andrarespatimp3.Audio557758_PlaylistManager.readStatus;
import static com.velsatro.laguminang.andrarespatimp3.Audio557758_PlaylistManager.setLoadedPlaylist;
import static com.velsatro.laguminang.andrarespatimp3.PlaylistManagerStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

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
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's SAVE, LOAD, EXPAND and CANCEL, the expander's M3U lists and the screen taking the results. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts live under this Audio557758 manager prefix, while extras use the
     * shared PlaylistManager prefix below.
     */
    private static final String PREFIX = "com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.";
    private static final String EXTRA = "com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * JUnit builds a new instance per test, so each test starts with its own plain host; screen
     * tests swap in ServiceHost.forScreen.
     */
    private ServiceHost host = new ServiceHost();
    /**
     * Set only by tests that call serve, hence the null check in close.
     */
    private HttpServer server;
    private ActivityController<Audio557758> screen;

    /** The manager's playlist is static: each test starts without it. */
    @Before public void listen() throws Exception {
        setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Every broadcast the manager can send, so an unexpected one still shows up in received
        // and fails assertBroadcasts.
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After public void close() {
        if (server != null) server.stop(0);
        // Destroys a screen left open so that it does not outlive the test.
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test public void saveWritesTheHandedOverPlaylistAsJson() throws Exception {
        save(mix());
        assertBroadcasts("PLAYLIST_SAVED");
        assertEquals("mix.json", extra("FILENAME"));
        assertStatus(SAVED);
        String json = new String(Files.readAllBytes(file("mix.json").toPath()), StandardCharsets.UTF_8);
        // The name sits inside a top-level playlist object in the saved JSON.
        assertEquals("Mix", new JSONObject(json).getJSONObject("playlist").getString("name"));
    }

    @Test public void loadGivesBackAnEqualFreshPlaylist() {
        Playlist mix = save(mix());
        // Loaded well within 60000 ms of the save, so the status is FRESH and the result is a new
        // instance equal in every field that fields() compares.
        run(load("mix.json", 60000L));
        assertBroadcasts("PLAYLIST_LOADED");
        assertEquals("mix", extra("PLAYLIST_ID"));
        assertStatus(FRESH);
        assertNotSame(mix, getLoadedPlaylist());
        assertEquals(fields(mix), fields(getLoadedPlaylist()));
    }

    @Test public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        save(mix());
        // Waits 30 ms, so a 10 ms limit finds the file too old (STALE), while a limit of 0 loads
        // it regardless of age.
        Thread.sleep(30);
        assertReported(load("mix.json", 10L), "PLAYLIST_NOT_LOADED", STALE);
        run(load("mix.json", 0L));
        assertBroadcasts("PLAYLIST_LOADED");
        // Without a MAX_AGE extra, a missing file gives NOT_FOUND; the truncated JSON in cut.json
        // gives ERROR_LOADING.
        assertReported(intent("LOAD", "absent.json"), "PLAYLIST_NOT_LOADED", NOT_FOUND);
        Files.write(file("cut.json").toPath(), "{\"timestamp\": 1, \"playlist\": {\"id\"".getBytes(StandardCharsets.UTF_8));
        assertReported(load("cut.json", 0L), "PLAYLIST_NOT_LOADED", ERROR_LOADING);
    }

    @Test public void expandBuildsTheArraysUnderTheHandedOverPlaylist() throws Exception {
        setLoadedPlaylist(mix());
        AudioService player = host.get(AudioService.class);
        // The player holds the handed-over playlist before EXPAND; afterwards it must hold the new
        // one the manager publishes.
        player.setPlaylist(getLoadedPlaylist());
        run(expand());
        assertSame("the player plays on from the expanded playlist", getLoadedPlaylist(), player.getPlaylist());
        assertBroadcasts("PLAYLIST_EXPANDED");
        assertEquals("mix", extra("PLAYLIST_ID"));
        assertStatus(EXPANDED);
        Playlist expanded = getLoadedPlaylist();
        // Id, name and description carry over from the held mix, while the tracks come from the
        // three resource arrays.
        assertEquals(Arrays.asList("mix", "Mix", "Mixed"), Arrays.asList(expanded.id, expanded.name, expanded.description));
        assertEquals(Arrays.asList("Track One", "Track Two", "Track Three"), titles(expanded));
        // No file is written until SAVE_AFTER_EXPANDING is set, which adds PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        assertFalse(file("mix.json").exists());

        run(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        // Reads mix.json back through PlaylistFile and rebuilds a Playlist from it to compare
        // titles.
        saved.load(app, "mix.json");
        assertEquals(titles(getLoadedPlaylist()), titles(new Playlist(saved, app)));
    }

    @Test public void expanderReplacesAnM3uEntryByTheTracksItLists() throws Exception {
        // The list names an absolute stream URL and a relative song path; serve returns the base
        // URL.
        String base = serve("/lists/radio.m3u", "#EXTM3U\n#EXTINF:-1,Live Radio\nhttp://127.0.0.1:1/live\n#EXTINF:215,Song\nsongs/song.mp3\n");
        Playlist playlist = new Playlist.PlaylistExpander("mix", "Mix").withTracks(
            new String[] { "track1.mp3", base + "/lists/radio.m3u" }, new String[] { "One", "Radio" },
            new String[] { "first", "radio" }, new String[] { "asset", "playlist" }).build();
        List<String> tracks = new ArrayList<>();
        for (AudioItem item : playlist.items) tracks.add(item.trackType + " " + item.uri + " " + item.title);
        // The playlist-type entry is replaced by its two tracks with their EXTINF titles. The one
        // with duration -1 comes back as STREAM, the one with 215 as URL, and songs/song.mp3
        // resolves against the list's folder, /lists/.
        assertEquals(Arrays.asList("ASSET track1.mp3 One", "STREAM http://127.0.0.1:1/live Live Radio",
            "URL " + base + "/lists/songs/song.mp3 Song"), tracks);
    }

    @Test public void failuresBroadcastAnErrorWithTheirStatus() throws Exception {
        // Nothing is held yet, so both SAVE and EXPAND fail with their own status; once mix is
        // held, empty filenames still fail SAVE and LOAD.
        assertReported(intent("SAVE", "mix.json"), "ERROR", ERROR_SAVING);
        assertReported(expand(), "ERROR", ERROR_EXPANDING);
        setLoadedPlaylist(mix());
        assertReported(intent("SAVE", ""), "ERROR", ERROR_SAVING);
        assertReported(intent("LOAD", ""), "ERROR", ERROR_LOADING);
        // None of the failing requests left a file behind.
        assertEquals(0, app.getFilesDir().list().length);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix", "Mix").withTracks(
            new String[] { serve("/other.m3u", "a.mp3\n") + "/missing.m3u" }, new String[] { "List" }, new String[] { "" }, new String[] { "playlist" });
        assertNull(expander.build());
        assertEquals(Playlist.PlaylistExpander.ExpandState.FAILED, expander.state);
    }

    @Test public void cancelStopsARunningLoad() throws Exception {
        Playlist before = save(mix());
        File pipe = file("pipe.json");
        // mkfifo creates a named pipe; exit status 0 means it now exists.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // The load blocks reading the pipe; intents go straight to the service, as the system
        // hands them over while the worker is busy.
        received.clear();
        Audio557758_PlaylistManager manager = host.get(Audio557758_PlaylistManager.class);
        manager.onStartCommand(load("pipe.json", 0L), 0, 1);
        while (!Audio557758_PlaylistManager.isLoading(app)) Thread.sleep(5);
        manager.onStartCommand(intent("CANCEL", null), 0, 2);
        // Opening a FIFO for writing waits for its reader. The saved mix written here would load
        // fully, yet the status must be CANCELLED_LOADING and the held playlist must stay the one
        // saved.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(Files.readAllBytes(file("mix.json").toPath()));
        }
        host.settle();
        assertBroadcasts("ERROR");
        assertStatus(CANCELLED_LOADING);
        assertSame(before, getLoadedPlaylist());
    }

    @Test public void screenOpenedWhileTheManagerLoadsShowsThePlaylistItHolds() throws Exception {
        save(mix());
        // Makes mix the held playlist before the second load blocks on the pipe.
        run(load("mix.json", 0L));
        File pipe = file("pipe.json");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.get(Audio557758_PlaylistManager.class).onStartCommand(load("pipe.json", 0L), 0, 1);
        while (!Audio557758_PlaylistManager.isLoading(app)) Thread.sleep(5);
        try {
            host = ServiceHost.forScreen();
            screen = Robolectric.buildActivity(Audio557758.class).setup();
            // The screen must show mix's rows, One and Live, while the second load is still
            // blocked.
            assertEquals(Arrays.asList("One", "Live"), shown());
        } finally {
            // Feeds the pipe and settles even if the assertion fails, so the blocked load always
            // ends.
            try (OutputStream out = new FileOutputStream(pipe)) {
                out.write(Files.readAllBytes(file("mix.json").toPath()));
            }
            host.settle();
        }
    }

    @Test public void screenTakesPublishedPlaylistsKeepingTheUsersModes() {
        host = ServiceHost.forScreen();
        screen = Robolectric.buildActivity(Audio557758.class).setup();
        host.settle();
        // The user's choices: shuffle on and repeat all.
        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_all);
        AudioService player = host.get(AudioService.class);
        Playlist mix = mix();
        // The saved mix takes the id the player is playing but the opposite modes, so loading it
        // must publish a playlist that keeps SHUFFLE and ALL_TRACKS.
        mix.id = player.getPlaylist().id;
        mix.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        mix.repeatMode = Playlist.RepeatMode.OFF;
        save(mix);
        run(load("mix.json", 0L));
        assertTaken(player, "One", "Live");

        // Refresh replaces the rows with the resource tracks and must keep the user's modes as
        // well.
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        host.settle();
        assertTaken(player, "Track One", "Track Two", "Track Three");
    }

    /**
     * The screen's rows, the player's playlist and the manager's published one must agree, and the
     * user's modes must have survived.
     */
    private void assertTaken(AudioService player, String... titles) {
        Playlist published = getLoadedPlaylist();
        assertEquals(Arrays.asList(titles), shown());
        assertSame(published, player.getPlaylist());
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
            Arrays.asList(published.shuffleMode, published.repeatMode));
    }

    /** The titles of the screen's rows. */
    private List<String> shown() {
        AudioTrackAdapter rows = (AudioTrackAdapter)((RecyclerView)screen.get().findViewById(R.id.recycler)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getItemCount(); i++) shown.add(rows.getItem(i).title);
        return shown;
    }

    /** Runs the request and checks the one broadcast it gives and the status that broadcast and the manager report. */
    private void assertReported(Intent request, String broadcast, PlaylistManagerStatus status) {
        run(request);
        assertBroadcasts(broadcast);
        assertEquals(status.name(), extra("STATUS"));
        assertStatus(status);
    }

    private void assertBroadcasts(String... names) {
        List<String> actions = new ArrayList<>();
        // Only the part after PREFIX + "broadcast." is kept; the list must equal names exactly and
        // in order, so an extra or a missing broadcast fails.
        for (Intent intent : received) actions.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        assertEquals(Arrays.asList(names), actions);
    }

    private void assertStatus(PlaylistManagerStatus status) {
        assertEquals(status, readStatus(app));
    }

    private String extra(String name) {
        // Reads from the first recorded broadcast only.
        return received.get(0).getStringExtra(EXTRA + name);
    }

    /** Hands the playlist over and saves it under mix.json. */
    private Playlist save(Playlist playlist) {
        setLoadedPlaylist(playlist);
        run(intent("SAVE", "mix.json"));
        return playlist;
    }

    /**
     * Clearing first makes each check see only this request's broadcasts.
     */
    private void run(Intent request) {
        received.clear();
        app.startService(request);
        host.settle();
    }

    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, app, Audio557758_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAge) {
        return intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        return intent("EXPAND", "mix.json")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio557758_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio557758_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio557758_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio557758_track_types);
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    /** Serves the body at the path on the loopback address. */
    private String serve(String path, String body) throws Exception {
        // Port 0 picks a free port; only the given path gets a handler.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * An asset and a stream, with the optional playlist fields set and artist, album and year on
     * the first item, so that a save-and-load round trip covers them.
     */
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
        playlist.description = "Mixed";
        playlist.author = "Author";
        playlist.artwork = "cover.png";
        playlist.category = "Music";
        AudioItem item = playlist.items.get(0);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2001";
        return playlist;
    }

    /**
     * The fields compared after a round trip; items compares element by element through
     * List.equals, so it depends on AudioItem's equals.
     */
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
