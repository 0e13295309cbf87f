package com.velsatro.laguminang.andrarespatimp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads and shows no ad and
 * leaves the ad layout empty.
 */
public final class AdManager {
    private AdManager() { }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
