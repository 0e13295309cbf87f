/*
 * Runs each screen's set-up in a fixed order: the subclass's setContentView() first, then the
 * action bar's visibility and Up arrow in onCreate, then the bar colours in onPostCreate once the
 * theme is in force. Subclasses steer all of it only through the abstract answers.
 * isToolbarEnabled and isParentReachable are read more than once, so each must give the same
 * answer every time.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content view, the action bar and its title, Up
 * navigation, and tells the screen the action bar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a context runs under the named theme. */
    static class ThemeChecker {
        /**
         * Compares by resource entry name ignoring case, so themeName "apptheme" matches a theme
         * whose entry is AppTheme; when the context is an activity, its own theme resource is used
         * in place of the application's.
         */
        boolean matches(Context context, String themeName) {
            int themeResId = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                Activity activity = (Activity)context;
                try {
                    themeResId = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // keeps the application's theme
                }
            }
            // A theme id of 0 means no theme was set; it is checked first because
            // getResourceEntryName cannot resolve id 0.
            return (themeResId != 0) && themeName.equalsIgnoreCase(context.getResources().getResourceEntryName(themeResId));
        }
    }

    protected abstract boolean getHandleCustomWindowColor();
    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isToolbarEnabled();
    protected abstract boolean isParentReachable();
    protected abstract void setContentView();
    public abstract String[] getParentClassNamesArray();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass sets its layout before the action bar is read, so the bar used below is the
        // one in place after that layout.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Up is enabled even on a hidden bar; onOptionsItemSelected uses the same
            // isParentReachable answer to handle the home item.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The bar's colours are known once the theme is applied: its primary colour and the text
        // colour readable on it. -1 for both means there is no bar.
        if (isToolbarEnabled() && (getSupportActionBar() != null)) {
            int bgColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            onToolbarSwatchReady(bgColor, ThemeUtils.getContrastColor(bgColor));
        }
        else {
            onToolbarSwatchReady(-1, -1);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /** Called by the ad loader when a delayed ad may be loaded now. */
    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    /** The base's share of the options menu; this base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // inflater and addBaseItems are not read here; the result is the framework's answer for
        // menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes this screen with finish(), returning to the screen beneath it,
        // rather than starting a parent; when no parent is reachable the item gets the default
        // handling.
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
