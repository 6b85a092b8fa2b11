package app.ui;

public final class FeatureFlags {
    /**
     * When TRUE the forced-logout flow opens AppexMainActivity, otherwise MainActivity.
     */
    public static final Boolean enabled = true;
    /** The international (Appex) build logs MM-dd-yyyy dates. */
    public static final boolean useUsDateFormat = enabled;
}
