/*
 * Static helpers that read values from a Context's theme: resource ids, themed contexts, and text
 * colours together with a dimmed form of them.
 */
package com.torlavel.dennycaknan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and resources looked up from the current theme. */
public class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource the theme attribute attr points at, or 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed through to the final resource. An
        // attribute that holds a plain value, not a reference, leaves resourceId at 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context that uses the theme (or theme overlay) themeRes on top of context's theme. */
    public static Context createThemedContext(Context context, int themeRes) {
        // The new context inherits the base context's theme, with themeRes applied over it.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of the context's theme (black when the theme has none). */
    public static int getPrimaryColor(Context themedContext) {
        // textColorPrimary is usually a colour state list; getColor then returns that list's
        // default colour.
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            // recycle hands the TypedArray back to the system, so it must not be read after this
            // line; the try/finally makes sure it is recycled even if getColor throws.
            a.recycle();
        }
    }

    /** primaryColor dimmed by the theme's disabled alpha (half when the theme has none). */
    public static int getSecondaryColor(Context themedContext, int primaryColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha;
        try {
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // The new alpha is the old alpha scaled by the theme's value, and the RGB part is kept.
        // For example, primary 0xDE000000 with 0.5 gives round(222 × 0.5) = 111, that is
        // 0x6F000000.
        return (Math.round(Color.alpha(primaryColor) * alpha) << 24) | (primaryColor & 0x00FFFFFF);
    }

    /** The colour the theme attribute attr holds, or 0 when the theme does not set it. */
    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An inline colour such as #FF0000 is in data directly; anything else is treated as a
        // reference to a colour resource.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // 0 here is the same result as an unset attribute, and callers cannot tell the two apart.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
