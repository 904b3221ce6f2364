package oblanix.app;

import android.app.IntentService;
import android.content.Intent;

/**
 * Not yet written: see issue 7.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("issue 7");
    }
}
