/*
 * Opens the screen through the package's launch intent and checks its first state. That state
 * covers the track rows built from the title and description arrays, idle playback controls,
 * shuffle and repeat indicators, and option-menu checks read from saved preferences. Every opening
 * settles the ServiceHost so that service binds and started intents are answered before any view
 * is read.
 */
package com.velsatro.laguminang.andrarespatimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Built per test before any screen opens; its constructor drops a stale broadcast manager and
     * reroutes background tasks so settle can wait for them.
     */
    private final ServiceHost host = ServiceHost.forScreen();

    private ActivityController<Audio557758> open() {
        // The screen is built with the intent the launcher would send, so it sees the same action
        // and categories as a real launch.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio557758> controller = Robolectric.buildActivity(Audio557758.class, launch).setup();
        host.settle();
        return controller;
    }

    private void saveModes(String shuffle, String repeat) {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the values are in place before
        // the next screen reads them.
        app.getSharedPreferences("com.velsatro.laguminang.andrarespatimp3.AudioActivity", 0).edit()
            .putString("PLAYLIST_MODE", shuffle).putString("REPEAT_MODE", repeat).commit();
    }

    private static String text(View parent, int id) {
        return ((TextView)parent.findViewById(id)).getText().toString();
    }

    /**
     * One "title | description" string per attached child of the list, in display order.
     */
    private static List<String> rows(Audio557758 screen) {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Counts only children that have been laid out, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.row_title) + " | " + text(list.getChildAt(i), R.id.row_description));
        }
        return rows;
    }

    @Test public void launcherOpensTheScreenWithItsTracksAndIdleControls() {
        Audio557758 screen = open().get();

        assertEquals(app.getString(R.string.Audio557758_activity_title), screen.getSupportActionBar().getTitle());
        String[] titles = app.getResources().getStringArray(R.array.Audio557758_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Audio557758_track_descriptions);
        List<String> expected = new ArrayList<>();
        // Pairs titles and descriptions by index, in the same "title | description" form that rows
        // produces.
        for (int i = 0; i < titles.length; i++) {
            expected.add(titles[i] + " | " + descriptions[i]);
        }
        assertEquals(expected, rows(screen));
        assertEquals(app.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
        // Idle means no track title, zero current and total times, and only the play button
        // showing.
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test public void indicatorsShowTheSavedModes() {
        ActivityController<Audio557758> controller = open();
        ImageView shuffle = (ImageView)controller.get().findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView)controller.get().findViewById(R.id.indicator_repeat);
        ImageView play = (ImageView)controller.get().findViewById(R.id.play);
        // both modes off: neither indicator takes the accent colour of the play button
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertNotEquals(play.getColorFilter(), repeat.getColorFilter());
        assertEquals(R.drawable.ic_shuffle_black_24dp, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The first screen is torn down before the modes change, so the second opening reads them
        // fresh.
        controller.pause().stop().destroy();

        // With SHUFFLE and ONE_TRACK saved, both indicators take the accent colour and the repeat
        // icon becomes the repeat-one drawable.
        saveModes("SHUFFLE", "ONE_TRACK");
        Audio557758 screen = open().get();
        shuffle = (ImageView)screen.findViewById(R.id.indicator_shuffle);
        repeat = (ImageView)screen.findViewById(R.id.indicator_repeat);
        play = (ImageView)screen.findViewById(R.id.play);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test public void secondOpeningShowsTheSameRows() {
        ActivityController<Audio557758> first = open();
        List<String> firstRows = rows(first.get());
        first.pause().stop().destroy();
        // Lets the service work set off by the teardown finish before the screen is opened again.
        host.settle();

        assertEquals(firstRows, rows(open().get()));
    }

    @Test public void optionsMenuOffersItsEntriesWithTheSavedModesChecked() {
        saveModes("SHUFFLE", "ALL_TRACKS");
        Audio557758 screen = open().get();
        Menu menu = new MenuBuilder(screen);
        // onPrepareOptionsMenu is called by hand because a bare MenuBuilder is not prepared by the
        // activity; it is what applies the checked states.
        assertTrue(screen.onCreateOptionsMenu(menu));
        screen.onPrepareOptionsMenu(menu);

        assertTrue(menu.findItem(R.id.share).isVisible());
        // With the shipped playlist, the refresh entry is not added at all rather than being
        // hidden.
        assertNull("the shipped playlist is not expandable", menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.stop).isVisible());

        // With nothing playing, going to the current track shows a toast instead of scrolling.
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
