/*
 * Builds the launcher activity in the Robolectric runtime and prints its title, its laid-out list
 * rows, the track title and the times to standard output. It asserts nothing, so it passes unless
 * an exception is thrown. The host is made before the activity and settled after setup, and the
 * views are read only after that.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: opens the launcher's screen and prints what
 * it shows. Run with `mvn -q test -Dtest=AppStart`; the default test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        ServiceHost host = ServiceHost.forScreen();
        // The launcher component comes from the manifest through the package manager, so the test
        // builds whichever activity is marked as the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>)Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible before any view is
        // read.
        Activity screen = Robolectric.buildActivity(screenClass, launch).setup().get();
        host.settle();

        System.out.println("Title: " + ((AppCompatActivity)screen).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // getChildCount counts only rows laid out as child views, not every adapter item, so rows
        // beyond the visible area are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
        }
        System.out.println("Track: " + text(screen.getWindow().getDecorView(), R.id.track_title));
        System.out.println("Time: " + text(screen.getWindow().getDecorView(), R.id.time_current)
            + " / " + text(screen.getWindow().getDecorView(), R.id.time_total));
    }

    private static CharSequence text(View parent, int id) {
        // Throws if the view is missing or is not a TextView, which fails the test.
        return ((TextView)parent.findViewById(id)).getText();
    }
}
