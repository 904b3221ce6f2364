package oblanix.app;

/**
 * Told of each change of a cache item's state.
 */
public interface StatusListener {

    /**
     * Called with the item's key and the state it has just entered.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
