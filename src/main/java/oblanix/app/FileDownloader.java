package oblanix.app;

import android.app.IntentService;
import android.content.Intent;

/**
 * Not yet written: see issue 5.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("issue 5");
    }
}
