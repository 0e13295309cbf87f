/*
 * Turns an index into the activity_000_classes array into a display label for that screen, read
 * from the package manager, and falls back to the app's own label.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityTitles {
    private ActivityTitles() { }

    /**
     * The label of the screen listed at index of activity_000_classes, or the app's name when the
     * index lists none (-1).
     */
    public static String get(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index past the end, such as classes.length, is treated the same as -1.
        if ((index >= 0) && (index < classes.length)) {
            // Entries are class names relative to the package: an entry MainActivity names the
            // package name plus ".MainActivity".
            ComponentName component = new ComponentName(context.getPackageName(), context.getPackageName() + "." + classes[index]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's name
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
