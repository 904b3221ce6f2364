package oblanix.app;

import android.os.Environment;

/**
 * Whether the shared storage that holds the download cache can be used.
 */
public final class StorageChecker {

    private StorageChecker() {
    }

    /**
     * True when the storage is mounted for writing.
     */
    public static boolean isAvailable() {
        // Storage mounted read-only reports a different state, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when downloads can go ahead: the storage is writable and the cache folder exists or
     * can be made.
     */
    public static boolean isEnabled() {
        if (!isAvailable()) return false;
        // Only the folder path is taken from the map.
        java.io.File directory = new java.io.File(AudioCacheMap.EMPTY.getDirectory());
        // Checking has a side effect: it creates the cache folder if it is missing.
        return directory.isDirectory() || directory.mkdirs();
    }
}
