/*
 * Paths given to execute are deleted on the worker thread, and the combined result goes to the
 * callback on the main thread after all paths are tried.
 */
package oblanix.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether every one is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;

        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted; one failed delete makes the result
            // false, yet later paths are still tried.
            success &= !file.exists() || file.delete();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onDeleteResult(success);
    }
}
