package oblanix.app;

import android.app.IntentService;
import android.content.Intent;

/**
 * Not yet written: see issue 5.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("issue 5");
    }
}
