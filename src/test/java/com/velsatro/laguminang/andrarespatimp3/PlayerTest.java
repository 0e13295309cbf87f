/*
 * Tests the player screen and AudioService together: each helper acts on the screen (row tap,
 * button, menu item, seek bar) or sends an intent, then settles the ServiceHost so that assertions
 * see the service's state and the redrawn views. Time passes only through play(ms), which idles
 * the main looper. Because ShadowMediaPlayer reports every track as 10000 ms long, play(10000)
 * runs a track to its end and lets the repeat and shuffle modes choose what follows. The last two
 * tests drive a bare Playlist to pin down how next and previous move its cursor.
 * playNamingUnknownPlaylistLoadsIt goes through Audio557758_PlaylistManager and a PendingIntent
 * that the service fires to load a playlist it lacks.
 */
package com.velsatro.laguminang.andrarespatimp3;

import static android.os.Looper.getMainLooper;
import static com.velsatro.laguminang.andrarespatimp3.AudioService.State.*;
import static com.velsatro.laguminang.andrarespatimp3.Playlist.Advance.*;
import static com.velsatro.laguminang.andrarespatimp3.Playlist.RepeatMode.*;
import static com.velsatro.laguminang.andrarespatimp3.Playlist.ShuffleMode.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String X = "com.velsatro.laguminang.andrarespatimp3.";
    /**
     * Playlist extras use this prefix, while the player's own extras use X + "extra.".
     */
    private static final String EXTRA = X + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private ActivityController<Audio557758> controller;
    private Audio557758 screen;

    @Before public void setUp() {
        // The device's player knows every track as 10 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = ServiceHost.forScreen();
    }

    /**
     * setup runs create, start and resume; the settle that follows lets the service answer before
     * any view is read.
     */
    private void open() {
        controller = Robolectric.buildActivity(Audio557758.class).setup();
        screen = controller.get();
        host.settle();
    }

    private AudioService service() {
        return host.get(AudioService.class);
    }

    private String text(int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int index) {
        // getChildAt indexes the laid-out child views, which match adapter positions only while
        // the list is not scrolled.
        return ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void tapRow(int index) {
        row(index).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    /**
     * The only way playback time moves in these tests: the looper clock advances by ms and runs
     * whatever falls due, so play(3500) on a 10 s track shows 0:03.
     */
    private void play(long ms) {
        shadowOf(getMainLooper()).idleFor(ms, MILLISECONDS);
        host.settle();
    }

    private AudioService.State state() {
        return service().getState();
    }

    private int current() {
        return service().getPlaylist().getCurrentIndex();
    }

    /**
     * Actions that take no track pass -1 as TRACK_INDEX.
     */
    private void send(String action, int trackIndex) {
        app.startService(new Intent(X + "audio.action." + action, null, app, AudioService.class)
            .putExtra(X + "extra.TRACK_INDEX", trackIndex));
        host.settle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String shared() {
        // getNextStartedActivity takes the intent off the queue, so each call reads the share
        // started since the previous one.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Builds the same three-track playlist as the screen, from its resource arrays, under the
     * given id.
     */
    private Playlist playlist(String id) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = id;
        builder.setTracks(array(R.array.Audio557758_track_files), array(R.array.Audio557758_track_titles),
            array(R.array.Audio557758_track_descriptions), array(R.array.Audio557758_track_types));
        return builder.build();
    }

    private String[] array(int id) {
        return app.getResources().getStringArray(id);
    }

    @Test public void tappingRowPlaysTrack() {
        open();
        tapRow(1);
        assertEquals(Playing, state());
        assertEquals("Track Two", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        // The maximum equals the 10000 ms duration from setUp, and the total reads 0:10.
        assertEquals(10000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:10", text(R.id.time_total));
        play(3500);
        // 3500 ms is shown truncated to whole seconds.
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test public void pauseThenPlayResumesSameTrack() {
        open();
        tapRow(0);
        play(2000);
        click(R.id.pause);
        assertEquals(Paused, state());
        int position = service().getCurrentPosition();
        play(500);
        // 500 ms into the pause, the current-time view is hidden.
        assertFalse(shown(R.id.time_current));
        play(2000);
        // Another 2000 ms of looper time leaves the paused position unchanged.
        assertEquals(position, service().getCurrentPosition());
        click(R.id.play);
        assertEquals(Playing, state());
        assertEquals("Track One", service().getCurrentItem().title);
        // Resumes within 100 ms of where it paused, on the same track.
        assertEquals(position, service().getCurrentPosition(), 100);
    }

    @Test public void stopInMenuStopsPlayback() {
        open();
        tapRow(0);
        play(2000);
        menu(R.id.stop);
        assertEquals(Stopped, state());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
    }

    @Test public void nextAndPreviousButtons() {
        open();
        tapRow(0);
        click(R.id.next);
        assertEquals(1, current());
        assertEquals("Track Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, current());
        assertEquals(Playing, state());
        menu(R.id.stop);
        // Next while stopped moves the cursor to 1 and selects that row, but does not start
        // playback.
        click(R.id.next);
        assertEquals(Stopped, state());
        assertEquals(1, current());
        assertTrue(row(1).isSelected());
    }

    @Test public void draggingSeekBarSeeks() {
        open();
        tapRow(0);
        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.settle();
        assertEquals(5000, service().getCurrentPosition(), 100);
        assertEquals("0:05", text(R.id.time_current));
        play(2000);
        // A string comparison is enough while both values are m:ss with a single-digit minute.
        assertTrue(text(R.id.time_current).compareTo("0:06") >= 0);
    }

    /**
     * Repeat off: track 1 ends into 2, and when 2 ends, playback stops. One click sets ONE_TRACK,
     * so 1 replays 1; a second sets ALL_TRACKS, so the last track, 2, wraps to 0 and keeps
     * playing. A third click turns repeat off, shuffle is switched on, and the finished track
     * moves to the next entry of shuffleOrder.
     */
    @Test public void finishedTrackAdvancesPerRepeatAndShuffle() {
        open();
        tapRow(1);
        play(10000);
        assertEquals(2, current());
        play(10000);
        assertEquals(Stopped, state());
        click(R.id.indicator_repeat);
        tapRow(1);
        play(10000);
        assertEquals(1, current());
        click(R.id.indicator_repeat);
        tapRow(2);
        play(10000);
        assertEquals(0, current());
        assertEquals(Playing, state());
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        // Read after shuffle is switched on, so it is the order the next step follows.
        List<Integer> order = service().getPlaylist().shuffleOrder;
        tapRow(order.get(0));
        play(10000);
        assertEquals((int)order.get(1), current());
    }

    @Test public void shuffleModeSetAndKept() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(SHUFFLE, service().getPlaylist().shuffleMode);
        menu(R.id.shuffle_mode_off);
        assertEquals(SEQUENTIAL, service().getPlaylist().shuffleMode);
        // The menu leaves shuffle on when the screen is destroyed; after reopening, one click
        // turns it off, which shows the on state was kept.
        menu(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        assertEquals(SEQUENTIAL, service().getPlaylist().shuffleMode);
    }

    /**
     * The indicator cycles ONE_TRACK, ALL_TRACKS, OFF. The menu then sets ONE_TRACK, so after the
     * screen is rebuilt a single click reaching ALL_TRACKS shows the mode was kept.
     */
    @Test public void repeatModeCyclesAndIsKept() {
        open();
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", toast());
        assertEquals(ONE_TRACK, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        assertEquals(ALL_TRACKS, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        assertEquals(OFF, service().getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(ONE_TRACK, service().getRepeatMode());
        controller.pause().stop().destroy();
        open();
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
    }

    @Test public void shareSendsNowPlayingText() {
        open();
        menu(R.id.share);
        // With no track chosen yet, the text uses the title Audio; the first next then moves the
        // cursor onto Track One.
        assertEquals("Listening to Audio", shared());
        click(R.id.next);
        menu(R.id.share);
        assertEquals("Listening to Track One", shared());
        tapRow(1);
        menu(R.id.share);
        assertEquals("Listening to Track Two", shared());
        // A context-menu item built by hand for a row; the share it triggers names Track Three.
        RoboMenuItem rowShare = new RoboMenuItem(2);
        rowShare.setGroupId(4);
        screen.onContextItemSelected(rowShare);
        assertEquals("Listening to Track Three", shared());
    }

    @Test public void trackThatCannotOpenShowsError() {
        // With no media info for any source, opening a track fails; the title shows the error and
        // the service stays stopped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        open();
        tapRow(0);
        assertEquals("Unable to play Track One", text(R.id.track_title));
        assertEquals(Stopped, state());
        assertTrue(shown(R.id.play));
    }

    @Test public void intentsFromAnotherComponent() {
        open();
        send("PLAY", 2);
        assertEquals(Playing, state());
        assertEquals("Track Three", text(R.id.track_title));
        send("PAUSE", -1);
        assertEquals(Paused, state());
        send("NEXT", -1);
        assertEquals(0, current());
        // PREVIOUS from 0 wraps to 2, because manual moves wrap in both directions under every
        // repeat mode, as the cursor tests below show.
        send("PREVIOUS", -1);
        assertEquals(2, current());
        assertEquals(Playing, state());
        send("STOP", -1);
        assertEquals(Stopped, state());
    }

    /** A PLAY naming a playlist the service does not keep loads it first. */
    @Test public void playNamingUnknownPlaylistLoadsIt() {
        String id = "Other/playlist_1";
        // The manager's playlist slot is static; SAVE writes whatever is held there to other.json,
        // the file manager() names.
        Audio557758_PlaylistManager.setLoadedPlaylist(playlist(id));
        app.startService(manager("SAVE"));
        host.settle();

        // The service holds no playlist with this id, so it fires the PLAYLIST_LOAD_INTENT and
        // plays track 1 of what comes back.
        playFrom(id, 1);
        assertEquals(Playing, state());
        assertEquals("Track Two", service().getCurrentItem().title);
        Playlist loaded = service().getPlaylist();
        playFrom(id, 0);
        // A second PLAY for the same id finds it already held, so the instance is unchanged.
        assertSame(loaded, service().getPlaylist());

        Audio557758_PlaylistManager.setLoadedPlaylist(loaded);
        // EXPAND rebuilds the held playlist from the resource arrays and, with
        // SAVE_AFTER_EXPANDING, writes other.json again.
        app.startService(manager("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio557758_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio557758_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio557758_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio557758_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.settle();
        playFrom(id, 2);
        // After other.json was rewritten, the service ends up playing from a different instance.
        assertNotSame(loaded, service().getPlaylist());
        assertEquals("Track Three", service().getCurrentItem().title);
    }

    private Intent manager(String action) {
        return new Intent(X + "Audio557758.PlaylistManager.action." + action, null, app, Audio557758_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", "other.json");
    }

    /**
     * PendingIntents that differ only in extras count as the same one to the system, so each call
     * takes its request code from RequestCodes.next() to keep its own extras.
     */
    private void playFrom(String playlistId, int trackIndex) {
        Intent load = Audio557758_PlaylistManager.createLoadIntent(app, "other.json");
        app.startService(new Intent(ServiceHost.AUDIO_PLAY, null, app, AudioService.class)
            .putExtra(X + "extra.TRACK_INDEX", trackIndex)
            .putExtra(X + "extra.PLAYLIST_ID", playlistId)
            .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(), load, 0)));
        host.settle();
    }

    /**
     * Cursor at 2, the last of three tracks. OFF: TRACK_FINISHED returns -1 and leaves the cursor.
     * ONE_TRACK: finishing stays on 2, but MANUAL still wraps to 0 and previous wraps back to 2.
     * ALL_TRACKS: finishing wraps 2 to 0. OFF again: manual moves wrap, 0 back to 2 and then 2 to
     * 0.
     */
    @Test public void finishedTrackCursorFollowsRepeatMode() {
        Playlist list = playlist("p");
        list.setCurrentIndex(2);
        assertEquals(-1, list.next(TRACK_FINISHED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = ONE_TRACK;
        assertEquals(2, list.next(TRACK_FINISHED));
        assertEquals(0, list.next(MANUAL));
        assertEquals(2, list.previous());
        list.repeatMode = ALL_TRACKS;
        assertEquals(0, list.next(TRACK_FINISHED));
        list.repeatMode = OFF;
        assertEquals(2, list.previous());
        assertEquals(0, list.next(MANUAL));
    }

    /**
     * The cursor walks shuffleOrder instead of index order: order[0] to order[1] to order[2]. At
     * the end of that order, TRACK_FINISHED returns -1 as in an unshuffled playlist, MANUAL wraps
     * to order[0], and previous from order[0] wraps to order[2].
     */
    @Test public void shuffledCursorFollowsShuffleOrder() {
        Playlist list = playlist("p");
        list.shuffleMode = SHUFFLE;
        list.shuffle();
        List<Integer> order = list.shuffleOrder;
        list.setCurrentIndex(order.get(0));
        assertEquals((int)order.get(1), list.next(MANUAL));
        assertEquals((int)order.get(2), list.next(TRACK_FINISHED));
        assertEquals(-1, list.next(TRACK_FINISHED));
        assertEquals((int)order.get(0), list.next(MANUAL));
        assertEquals((int)order.get(2), list.previous());
    }
}
