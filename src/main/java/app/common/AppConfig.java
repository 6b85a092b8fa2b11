package app.common;

public final class AppConfig {
    /**
     * When TRUE the verification screen shows the grey customer-id icon.
     */
    public static final boolean BACKGROUND_GRAY = false;
}
