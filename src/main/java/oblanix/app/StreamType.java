package oblanix.app;

import java.util.Locale;

/**
 * How a track is reached: a file that plays from its start (STREAM), a live broadcast (LIVE), or a
 * podcast feed that the playlist expands into its episodes (FEED).
 */
public enum StreamType {
    STREAM,
    LIVE,
    FEED;

    public boolean isLive() {
        return this == LIVE;
    }

    /**
     * The type that a track_types entry names; STREAM for an empty or unknown name.
     */
    public static StreamType fromName(String name) {
        try {
            // The name is trimmed and upper-cased in a fixed locale, so " live " gives LIVE on any
            // device language.
            return name == null ? STREAM : valueOf(name.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return STREAM;
        }
    }
}
