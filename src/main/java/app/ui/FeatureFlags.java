package app.ui;

public final class FeatureFlags {
    /**
     * When TRUE the forced-logout flow opens AppexMainActivity, otherwise MainActivity.
     */
    public static final Boolean enabled = true;
}
