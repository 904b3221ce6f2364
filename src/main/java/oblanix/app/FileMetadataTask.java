/*
 * Reads the first uri's title tag on a worker thread; when reading fails it returns null and
 * leaves the exception's message in errorMessage.
 */
package oblanix.app;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title that a remote track's file holds in its metadata.
 */
public class FileMetadataTask extends TrackInfoTask<String> {

    public FileMetadataTask(AbstractConnectionListener listener) {
        super(listener);
    }

    @Override
    protected String doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e) {
            // Calling with no uris also lands here, since the index error on uris[0] is a
            // RuntimeException.
            errorMessage = e.getMessage();
            return null;
        } finally {
            try {
                // Runs on both the success and the failure path, so the retriever is freed either
                // way.
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }
}
