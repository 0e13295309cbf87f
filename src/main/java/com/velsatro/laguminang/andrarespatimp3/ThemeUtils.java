/*
 * Reads colours and resource ids from themes and computes colours from other colours; resolveColor
 * supplies getPrimaryColor's default, while getContrastColor and blendColors work on ARGB ints
 * alone.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() { }

    /** The colour the context's theme gives the attribute, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so a resourceId still set means the
        // value names a colour resource; otherwise data holds the colour inline.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        if (value.resourceId != 0) return context.getResources().getColor(value.resourceId);
        return value.data;
    }

    /** The resource the context's theme gives the attribute, or 0 when it is unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }

    /** The colorPrimary of the given theme, or the context's own when that theme sets none. */
    public static int getPrimaryColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        try {
            // The context's own colorPrimary is used only when the style lacks the attribute;
            // recycle in the finally returns the pooled TypedArray even if getColor throws.
            return values.getColor(0, resolveColor(context, R.attr.colorPrimary));
        } finally {
            values.recycle();
        }
    }

    /** Black on light colours, white on dark ones. */
    public static int getContrastColor(int color) {
        // The weighted sum ignores alpha. White gives 1.0 and black text, pure red gives 0.299 and
        // white text, and mid grey 128 gives about 0.502, just over the line, so black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
    }

    /** The halfway mix of two colours, channel by channel. */
    public static int blendColors(int color1, int color2) {
        // Integer division rounds each mean down, so opaque black blended with opaque white gives
        // 0xFF7F7F7F.
        return Color.argb(
            (Color.alpha(color1) + Color.alpha(color2)) / 2,
            (Color.red(color1) + Color.red(color2)) / 2,
            (Color.green(color1) + Color.green(color2)) / 2,
            (Color.blue(color1) + Color.blue(color2)) / 2);
    }
}
