package oblanix.app;

/**
 * The cache's record of one track: its download and playback state, whether its file is
 * downloaded (flagged), the file's name in the cache folder, and the saved playback progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * One instance is shared by every caller of empty(), so changing its fields changes the empty
     * record for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean flagged;
    public String fileName = "";
    public int progress;

    /**
     * The shared item that stands for no record.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
