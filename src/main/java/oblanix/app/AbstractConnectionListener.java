package oblanix.app;

/**
 * Told when a lookup ends: with what it downloaded, or with an error message.
 */
public abstract class AbstractConnectionListener {

    /**
     * Either argument may be null, so implementations check both before using them.
     */
    public abstract void connectionFinished(String downloadedString, String errorMessage);
}
