package oblanix.app;

import android.os.AsyncTask;

/**
 * A running track-info lookup: works off the main thread, and tells its listener what it found or
 * why it failed, unless it was cancelled first.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, String> {

    private final AbstractConnectionListener listener;
    /** Set by the lookup when it fails. */
    protected volatile String errorMessage;

    protected TrackInfoTask(AbstractConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String result) {
        // The error stays null after a lookup that did not fail. AsyncTask does not call
        // onPostExecute for a cancelled task, so the listener hears nothing then.
        if (listener != null) listener.connectionFinished(result, errorMessage);
    }
}
