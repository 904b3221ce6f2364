package oblanix.app;

import android.app.IntentService;
import android.content.Intent;

/**
 * Not yet written: see issue 5.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("issue 5");
    }
}
