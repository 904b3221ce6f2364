package oblanix.app;

/**
 * Formats a playback time in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(long millis) {
        // Negative times show as 0:00, and parts of a second are dropped, so 59999 gives 0:59.
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds / 60L) % 60L;

        // For example, 3725000 gives 1:02:05, and 125000 gives 2:05.
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60L);
        }

        return String.format("%d:%02d", minutes, seconds % 60L);
    }
}
