package oblanix.app;

/**
 * A live station's status, as its 7.html page gives it: the body of that page is one line,
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,title",
 * where the title is the rest of the line and may hold commas.
 */
public class TrackInfo {

    /**
     * One shared instance, so writing to its public fields would change every empty result.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";

    /**
     * The shared instance that stands for no status.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The status in a 7.html page, or empty() when the text is not one.
     */
    public static TrackInfo fromString(String html) {
        if (html == null) return EMPTY;

        // Strips all tags; (?s) lets a tag span lines.
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // A limit of 7 keeps every comma after the sixth inside the title.
        String[] fields = body.split(",", 7);

        // Exactly six fields is still a status, with an empty title.
        if (fields.length < 6) return EMPTY;

        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamTitle = fields.length > 6 ? fields[6].trim() : "";
            return info;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
