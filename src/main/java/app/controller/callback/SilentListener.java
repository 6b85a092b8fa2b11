package app.controller.callback;

/**
 * Marker interface with no members
 */
public interface SilentListener {

}
