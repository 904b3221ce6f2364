package oblanix.app;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Podcast settings kept in the app's default preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * How podcast episodes are played; STREAM unless the preference names another StreamType.
     */
    public static StreamType getStreamType(Context context) {
        // The stored value must spell a constant exactly, upper case included; any other text
        // falls back to STREAM below.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("podcast_stream_type", StreamType.STREAM.name());

        try {
            return StreamType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return StreamType.STREAM;
        }
    }
}
