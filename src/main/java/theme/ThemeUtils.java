package theme;

import android.content.Context;
import android.util.TypedValue;

/** Reads values of the context's theme. */
public final class ThemeUtils {
    /** The theme's boolean for attr, or defaultValue when the theme has none. */
    public static boolean resolveBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed; any non-boolean type falls back to
        // defaultValue.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defaultValue;
    }

    private ThemeUtils() {}
}
