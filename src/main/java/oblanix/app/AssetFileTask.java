/*
 * Reads the title tag from a bundled asset's audio file in the background. It passes the
 * descriptor's offset and length to the retriever, and on failure returns null with errorMessage
 * set.
 */
package oblanix.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title that a bundled track's file holds in its metadata.
 */
public class AssetFileTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetFileTask(AbstractConnectionListener listener) {
        super(listener);
    }

    @Override
    protected String doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        // The try closes the descriptor it is given, so the caller must not reuse it.
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            // An asset can be one slice of a larger file, so the offset and length mark where it
            // starts and ends.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (IOException | RuntimeException e) {
            errorMessage = e.getMessage();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }
}
