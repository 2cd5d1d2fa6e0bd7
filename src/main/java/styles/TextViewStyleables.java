package styles;

/** Styleable sets of the app's text views. */
public final class TextViewStyleables {
    /** Ascending ids: android:letterSpacing, android:lineHeight and the app's lineHeight. */
    public static final int[] textAppearance = {
        android.R.attr.letterSpacing, android.R.attr.lineHeight, 2130903695
    };

    /**
     * Holds only constants, so it is never instantiated.
     */
    private TextViewStyleables() {}
}
