/*
 * Reads theme attributes through a Context, either directly or through a ContextThemeWrapper that
 * lays a toolbar theme over the context's theme. getThemeSwatch gathers a background colour, a
 * primary text colour and a secondary text colour into a Swatch, with -1 marking a colour the
 * theme does not give. getSwatchInactiveColor turns a missing secondary colour into a
 * half-transparent copy of an active colour. Every colour read goes through getColor, which always
 * recycles its TypedArray.
 */
package com.Minevia.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resource ids from the current theme and from the toolbar theme. */
public final class ThemeUtils {

    /** A toolbar theme's colours; -1 marks one the theme does not give. */
    public static final class Swatch {
        public final int background;
        public final int text;
        public final int inactive;

        Swatch(int background, int text, int inactive) {
            this.background = background;
            this.text = text;
            this.inactive = inactive;
        }
    }

    private ThemeUtils() {
    }

    /** The colour the theme gives attr (a colour state list gives its default), 0 when unset. */
    public static int getAttributeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The resource (e.g. a style) the theme's attr points at, 0 when unset. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed; when the attribute holds a
        // literal value and not a resource, resourceId stays 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colours of a toolbar theme, laid over the context's theme as a toolbar does. */
    public static Swatch getThemeSwatch(Context context, int themeId) {
        // The wrapper applies themeId on top of the context's theme, so an attribute the toolbar
        // theme leaves out falls through to the base theme.
        Context themed = new ContextThemeWrapper(context, themeId);
        // colorPrimary comes first, and the window background colour is used only when the theme
        // leaves colorPrimary unset.
        int background = getColor(themed, R.attr.colorPrimary, -1);
        if (background == -1) {
            background = getColor(themed, android.R.attr.colorBackground, -1);
        }
        return new Swatch(background,
                getColor(themed, android.R.attr.textColorPrimary, -1),
                getColor(themed, android.R.attr.textColorSecondary, -1));
    }

    public static int getSwatchTextColor(Swatch swatch) {
        return swatch.text;
    }

    /** The theme's secondary text colour, or else the active colour at half its alpha. */
    public static int getSwatchInactiveColor(Swatch swatch, int activeColor) {
        if (swatch.inactive != -1) {
            return swatch.inactive;
        }
        // Keeps the RGB bits and halves the alpha, for example 0xFF202020 gives alpha 255 / 2 =
        // 127, so the result is 0x7F202020.
        return (activeColor & 0x00ffffff) | ((Color.alpha(activeColor) / 2) << 24);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // hasValue tells an unset attribute apart from a set one, and only a set attribute
            // reaches getColor.
            return a.hasValue(0) ? a.getColor(0, fallback) : fallback;
        } finally {
            // The recycle is in finally, so the array goes back even when getColor throws on a
            // value that is not a colour.
            a.recycle();
        }
    }
}
