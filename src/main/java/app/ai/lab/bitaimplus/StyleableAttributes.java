package app.ai.lab.bitaimplus;

/**
 * Styleable arrays of the app's custom views, as aapt generates them from res/values/attrs.xml.
 */
public final class StyleableAttributes {
    public static final int[] GOLDEN_TEXT_VIEW = R.styleable.GoldenTextView;

    private StyleableAttributes() {}
}
