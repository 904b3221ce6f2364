package oblanix.app;

import android.app.PendingIntent;

/**
 * What a screen asks of the download cache: downloads, deletes, and the state of each cached
 * track, by the track's uri.
 */
public interface AudioCacheApi {

    /**
     * fromUri names the track, and the query methods below take that same uri as key.
     */
    boolean download(String fromUri, boolean force, boolean autoPlay, PendingIntent autoplayIntent);

    boolean startDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemFlag(String key, boolean value);

    void setItemProgress(String key, int value);
}
