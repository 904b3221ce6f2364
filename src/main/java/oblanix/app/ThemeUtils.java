package oblanix.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colors read from the current theme, and the contrast and tint colors derived from them.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute attr refers to, or 0 if the theme does not set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // With references resolved, an attribute that holds a literal value has no resource
            // id, so it also gives 0.
            return value.resourceId;
        }

        return 0;
    }

    /**
     * The primary color of the theme style themeResId, or 0 if that style does not set it.
     */
    public static int getThemeColor(Context context, int themeResId) {
        // Reads the attribute from the style themeResId, not from the context's current theme.
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});

        try {
            return values.getColor(0, 0);
        } finally {
            // A TypedArray must be recycled after use, even when getColor throws.
            values.recycle();
        }
    }

    /**
     * Black or white, whichever is more readable on the given background color.
     */
    public static int getContrastColor(int color) {
        // Weighted brightness from 0 to 1. For example, yellow (255,255,0) gives 0.886 and black
        // text, while blue (0,0,255) gives 0.114 and white text.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The accent color mixed half-way into the background color: the tint of an indicator that is
     * off, so that it stands apart from one that is on (drawn in the accent color).
     */
    public static int getTintColor(int backgroundColor, int accentColor) {
        // Integer halves of each channel, and the result is always opaque. For example, white with
        // (255,64,129) gives (255,159,192).
        return Color.rgb((Color.red(backgroundColor) + Color.red(accentColor)) / 2,
                (Color.green(backgroundColor) + Color.green(accentColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(accentColor)) / 2);
    }

    /**
     * The color that the theme attribute attr holds, or 0 if the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }

        if (value.resourceId != 0) {
            // This getColor overload exists from API 23.
            return context.getResources().getColor(value.resourceId, context.getTheme());
        }

        // A literal color in the theme is held directly in data.
        return value.data;
    }
}
