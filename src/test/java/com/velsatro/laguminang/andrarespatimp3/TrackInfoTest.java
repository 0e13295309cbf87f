/*
 * Drives the playlist screen Audio557758 under Robolectric and checks what its "Track info" dialog
 * shows for bundled files, remote files and live streams. A loopback HTTP server answers the
 * status-page path with whatever text a test last put in statusPage, and the answer latch can hold
 * that reply back. Tags come from ShadowMediaMetadataRetriever, keyed by the data source the app
 * opens. Each test delivers a playlist through the playlist manager service, picks the menu entry
 * on a row, waits on host.settle() and the main looper, then reads the dialog back through
 * shown(). The FrameworkDialogs shadow runs Activity's own managed-dialog code so that a recreated
 * screen restores its dialog.
 */
package com.velsatro.laguminang.andrarespatimp3;

import static com.velsatro.laguminang.andrarespatimp3.AudioItem.TrackType.ASSET;
import static com.velsatro.laguminang.andrarespatimp3.AudioItem.TrackType.STREAM;
import static com.velsatro.laguminang.andrarespatimp3.AudioItem.TrackType.URL;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Track info through the screen's context menu: tags, Shoutcast metadata and the two dialogs. */
@RunWith(RobolectricTestRunner.class)
// A package of its own to instrument gives this class a sandbox of its own: Robolectric cannot
// swap Activity's shadow in a sandbox where ShadowActivity has already served.
@Config(shadows = TrackInfoTest.FrameworkDialogs.class, instrumentedPackages = "com.velsatro.laguminang.andrarespatimp3.trackinfo")
public class TrackInfoTest {
    /**
     * Heading and text id pairs in the order shown() reports them; the heading's visibility alone
     * decides whether a section counts as shown.
     */
    private static final int[][] SECTIONS = {
        { R.id.artist_heading, R.id.artist_text }, { R.id.album_heading, R.id.album_text },
        { R.id.year_heading, R.id.year_text }, { R.id.shoutcast_heading, R.id.shoutcast_text },
        { R.id.description_heading, R.id.description_text } };
    /**
     * Index order matches the varargs of addTags: title, artist, album, year, so addTags takes at
     * most four values.
     */
    private static final int[] TAG_KEYS = { MediaMetadataRetriever.METADATA_KEY_TITLE,
        MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
        MediaMetadataRetriever.METADATA_KEY_YEAR };

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private HttpServer server;
    private String base;
    private ActivityController<Audio557758> controller;
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it
     * between lookups.
     */
    private volatile String statusPage;
    /** When set, the status page is held back until it opens. */
    private volatile CountDownLatch answer;

    @Before public void setUp() throws Exception {
        host = ServiceHost.forScreen();
        // Port 0 lets the system choose a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler blocks on answer when a test has set one, so a lookup can be caught while it
        // is still waiting for its reply.
        server.createContext("/7.html", exchange -> {
            try {
                if (answer != null) answer.await();
            } catch (InterruptedException e) {
                // An interrupted wait surfaces as an AssertionError on the server's thread, not in
                // the test.
                throw new AssertionError(e);
            }
            // ISO-8859-1 gives one byte per char, so the length sent in the headers is exactly the
            // text's length.
            byte[] page = statusPage.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildActivity(Audio557758.class).setup();
        host.settle();
        // The device tells bundled files apart by their offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
    }

    @After public void tearDown() {
        // Releases a handler still held by the latch; stop(0) then gives open exchanges no grace
        // period.
        if (answer != null) answer.countDown();
        server.stop(0);
    }

    @Test public void bundledTrackShowsItsTagsAndHidesEmptySections() throws Exception {
        addTags(source("audio/track1.mp3"), "Song One", "Artist One", null, "1999");
        addTags(source("audio/track2.mp3"), null, "Artist Two", null, null);

        // Each list reads title, artist, album, year, Shoutcast, description. Track two has no
        // title tag, so its title falls back to the playlist item's "Track Two".
        chooseTrackInfo(0);
        assertEquals(asList("Song One", "Artist One", null, "1999", null, "First placeholder track"), shown());
        chooseTrackInfo(1);
        assertEquals(asList("Track Two", "Artist Two", null, null, null, "Second placeholder track"), shown());
    }

    @Test public void unreadableBundledFileShowsTitleAndDescriptionOnly() throws Exception {
        // track3 makes the retriever throw, while missing.mp3 has no asset at all; both must end
        // with only the item's title and description.
        ShadowMediaMetadataRetriever.addException(source("audio/track3.mp3"), new IllegalArgumentException("not audio"));
        deliver(new AudioItem("missing.mp3", "Lost", "Not in the app", ASSET),
            new AudioItem("track3.mp3", "Broken", "Not audio", ASSET));

        chooseTrackInfo(0);
        assertEquals(asList("Lost", null, null, null, null, "Not in the app"), shown());
        chooseTrackInfo(1);
        assertEquals(asList("Broken", null, null, null, null, "Not audio"), shown());
    }

    @Test public void remoteFileShowsTagsReadFromItsUrl() throws Exception {
        String url = base + "/files/song.mp3";
        // A URL track's tags are keyed by its URL string rather than a descriptor offset.
        addTags(DataSource.toDataSource(url), "Remote Song", "Remote Artist", "Remote Album", "2010");
        deliver(new AudioItem(url, "Remote", "A file on the web", URL));

        chooseTrackInfo(0);
        assertEquals(asList("Remote Song", "Remote Artist", "Remote Album", "2010", null, "A file on the web"), shown());
    }

    @Test public void liveStreamShowsItsShoutcastStatus() throws Exception {
        deliver(new AudioItem(base + "/live/stream", "Radio", "Live radio", STREAM));

        // Tracing the fields: 12 listeners, 1 online, 40 peak, 500 max, 9 unique, 128 kbps.
        // Everything after the sixth comma, commas included, is the song, which is added to the
        // title after a blank line.
        statusPage = "<html><head></head><body>12,1,40,500,9,128,Band, The - Song, Live</body></html>";
        chooseTrackInfo(0);
        assertEquals(asList("Radio\n\nBand, The - Song, Live", null, null, null,
            "Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps",
            "Live radio"), shown());

        // Status 0 reads as offline, and an empty song field leaves the title without the blank
        // line.
        statusPage = "<body>0,0,40,500,0,0,</body>";
        chooseTrackInfo(0);
        assertEquals(asList("Radio", null, null, null,
            "Status: offline\nListeners: 0 (0 unique)\nPeak listeners: 40\nMax listeners: 500\nBitrate: 0 kbps",
            "Live radio"), shown());
    }

    @Test public void unreachableOrMalformedStatusPageShowsTitleAndDescriptionOnly() throws Exception {
        int closedPort;
        // The port is bound and then released, so a connection to it afterwards is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        deliver(new AudioItem(base + "/live", "Busy", "Odd page", STREAM),
            new AudioItem("http://127.0.0.1:" + closedPort + "/live", "Gone", "No server", STREAM));
        List<String> titleOnly = asList("Busy", null, null, null, null, "Odd page");

        // Only three fields, and then non-numeric fields: each page must drop the Shoutcast
        // section, not show partial figures.
        statusPage = "<body>12,1,40</body>";
        chooseTrackInfo(0);
        assertEquals(titleOnly, shown());
        statusPage = "<body>Server,is,busy,try,again,later,please</body>";
        chooseTrackInfo(0);
        assertEquals(titleOnly, shown());
        chooseTrackInfo(1);
        assertEquals(asList("Gone", null, null, null, null, "No server"), shown());
    }

    @Test public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        deliver(new AudioItem(base + "/live", "Radio", "Live radio", STREAM));
        statusPage = "<body>1,1,1,10,1,64,Song</body>";
        // Set after delivery so that only the status request is held, keeping the task running
        // while its progress dialog is open.
        answer = new CountDownLatch(1);

        pickTrackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The task is taken before cancelling, so the check that follows sees the same instance.
        TrackInfoTask<?, ?> task = controller.get().trackInfoTask;
        progress.cancel();
        // Runs the cancel on the main looper before the reply is released, so cancelling comes
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        answer.countDown();
        host.settle();

        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // No info dialog opened after the cancel, so the progress dialog is still the latest.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test public void recreatingTheScreenBringsTheInfoBackWithItsTextAndScroll() throws Exception {
        // Eighty NUL chars, each replaced, add eighty "More about it" lines, making the text tall
        // enough to scroll to 400.
        String description = "Live radio" + new String(new char[80]).replace("\0", "\nMore about it");
        deliver(new AudioItem(base + "/live", "Radio", description, STREAM));
        statusPage = "<body>3,1,9,100,2,128,Song</body>";
        chooseTrackInfo(0);
        List<String> before = shown();
        Dialog old = ShadowDialog.getLatestDialog();
        old.findViewById(R.id.scrollview).scrollTo(0, 400);

        controller.recreate();
        host.settle();
        // Lets the restored dialog lay out before its text and scroll position are read.
        frames();

        assertNotSame(old, ShadowDialog.getLatestDialog());
        assertEquals(before, shown());
        assertEquals(400, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    }

    /** Picks "Track info" for the row and waits for the lookup. */
    private void chooseTrackInfo(int position) {
        pickTrackInfo(position);
        host.settle();
        frames();
    }

    /** Long-presses the row and picks "Track info" in the context menu that opens. */
    private void pickTrackInfo(int position) {
        // Closes whatever the last step left open, info or progress dialog, before a new menu is
        // opened.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        // A row that has not been laid out has no view holder, so the list gets frames first.
        frames();
        RecyclerView list = (RecyclerView)controller.get().findViewById(R.id.recycler);
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        // The context menu is read as the latest dialog, an AlertDialog whose list items are
        // MenuItems.
        ListView menu = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ("Track info".equals(String.valueOf(((MenuItem)menu.getAdapter().getItem(i)).getTitle()))) {
                // No row view is needed here; the position and id are both the index.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no track info entry");
    }

    /** Lets the windows lay out. */
    private void frames() {
        // Moves the main looper's clock on by 100 ms, running whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The info dialog's title and each section's text, null for a hidden section. */
    private List<String> shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.findViewById(R.id.scrollview);
        List<String> texts = new ArrayList<>();
        texts.add(((TextView)root.findViewById(R.id.title_text)).getText().toString());
        for (int[] section : SECTIONS) {
            boolean visible = root.findViewById(section[0]).getVisibility() == View.VISIBLE;
            texts.add(visible ? ((TextView)root.findViewById(section[1])).getText().toString() : null);
        }
        return texts;
    }

    /** The delivered playlist reaches the screen as the app delivers any: the manager loads it. */
    private void deliver(AudioItem... items) throws Exception {
        // The same id and file name as the app's own playlist, so the manager's load replaces what
        // the screen lists.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio557758/playlist_0";
        Playlist playlist = builder.build();
        playlist.items = new ArrayList<>(asList(items));
        new Playlist.PlaylistFile(playlist).save(app, "Audio557758_playlist.json");
        app.startService(Audio557758_PlaylistManager.createLoadIntent(app, "Audio557758_playlist.json"));
        host.settle();
    }

    /** The device's data source for a bundled file, as the app opens it. */
    private DataSource source(String asset) throws Exception {
        // The key comes from the offset alone, so closing the descriptor afterwards does not
        // change the source.
        try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** Gives the device's retriever the tags title, artist, album and year (null: none). */
    private static void addTags(DataSource source, String... tags) {
        for (int i = 0; i < tags.length; i++) {
            // A null tag is skipped, so the retriever has no value for that key and the screen
            // hides that section.
            if (tags[i] != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, TAG_KEYS[i], tags[i]);
            }
        }
    }

    /** Managed dialogs as the device runs them (removed, saved, restored), unlike Robolectric's stand-in. */
    @Implements(Activity.class)
    public static class FrameworkDialogs extends ShadowActivity {
        @Implementation protected boolean showDialog(int id, Bundle args) {
            // Reaches Activity's own showDialog through a direct reflector, skipping the shadow,
            // so the dialog is created and tracked as on a device.
            return reflector(DirectActivity.class, realActivity).showDialog(id, args);
        }

        @Implementation protected void removeDialog(int id) {
            reflector(DirectActivity.class, realActivity).removeDialog(id);
        }
    }

    /**
     * direct = true makes the reflector call the framework method itself rather than the shadowed
     * one.
     */
    @ForType(value = Activity.class, direct = true)
    interface DirectActivity {
        boolean showDialog(int id, Bundle args);

        void removeDialog(int id);
    }
}
