package oblanix.app;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A list of tracks with its current track, its shuffled order and its shuffle and repeat modes.
 */
public class Playlist {

    public enum PlaybackMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * NONE: the list is used as it was built; AUTOMATIC: its feed entries are expanded into their
     * episodes.
     */
    public enum ExpandMode { NONE, AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track; END_OF_TRACK: the current track finished.
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public String playlistId;
    public String title;
    public String description;
    /** The assets folder that holds the bundled tracks. */
    public String rootFolder;
    public String createdBy;
    public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.NONE;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistFile does not save this, so a playlist read from a file starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public ArrayList<AudioItem> originalList = new ArrayList<>();
    /** The shuffled order: indexes into originalList. */
    public ArrayList<Integer> randomizedList;

    /**
     * -1 means there is no current track.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    /**
     * The playlist that a PlaylistFile read.
     */
    public Playlist(PlaylistFile file, Context context) {
        // If the file holds no playlist, this one keeps its defaults and an empty list.
        Playlist saved = file.playlist;

        if (saved != null) {
            playlistId = saved.playlistId;
            title = saved.title;
            description = saved.description;
            rootFolder = saved.rootFolder;
            createdBy = saved.createdBy;
            playbackMode = saved.playbackMode;
            expandMode = saved.expandMode;
            repeatMode = saved.repeatMode;
            // The track list is shared with the file's playlist, not copied, so changes to one
            // show in the other.
            originalList = saved.originalList;
            currentIndex = saved.currentIndex;
        }
    }

    /**
     * Whether this screen's playlist is kept in a file: it is when its track types hold a feed,
     * which is expanded over the network and saved rather than built anew at every start.
     */
    public static boolean hasSaved(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio56026_track_types)) {
            if (StreamType.fromName(type) == StreamType.FEED) return true;
        }

        return false;
    }

    /**
     * Called before playlists are compared field by field. Their fields compare as they are, so
     * there is nothing to prepare.
     */
    public static void prepareComparison() {
    }

    public int count() {
        return originalList == null ? 0 : originalList.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < count();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? originalList.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isItemPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.isPlayable();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Sets the current track; an index outside the list clears it to -1.
     */
    public void setCurrentIndex(int index) {
        // For example, index 5 in a three-track list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True when other is the same playlist: both have the same id.
     */
    public boolean matches(Playlist other) {
        // A playlist with a null id matches nothing, not even itself.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * Makes a new shuffled order of the tracks.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();

        for (int index = 0; index < count(); index++) {
            order.add(index);
        }

        Collections.shuffle(order);
        randomizedList = order;
    }

    /**
     * The order that previous and advance follow: the shuffled one in shuffle mode (made anew when
     * it no longer fits the list), else the list's own.
     */
    private ArrayList<Integer> playOrder() {
        if (playbackMode == PlaybackMode.SHUFFLE) {
            // Only a change in size is detected. A list changed at the same size keeps its old
            // shuffled order.
            if (randomizedList == null || randomizedList.size() != count()) {
                shuffle();
            }

            return randomizedList;
        }

        // A fresh identity order is built on every call in sequential mode.
        ArrayList<Integer> order = new ArrayList<>();

        for (int index = 0; index < count(); index++) {
            order.add(index);
        }

        return order;
    }

    /**
     * Moves to the next track in play order. At the end of a track with ONE_TRACK repeat the
     * current track stays; past the last track the list wraps with ALL_TRACKS repeat, and otherwise
     * the current track stays and false is returned.
     */
    public boolean advance(AdvanceReason reason) {
        if (count() == 0) return false;

        // ONE_TRACK repeat holds the track only at end of track; a manual advance still moves on.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }

        ArrayList<Integer> order = playOrder();
        // With no current track, indexOf gives -1, so position 0 picks the first track in play
        // order.
        int position = order.indexOf(currentIndex) + 1;

        if (position >= order.size()) {
            // The current track is left unchanged when returning false.
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }

        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first track the list wraps with
     * ALL_TRACKS repeat, and otherwise stays on the first.
     */
    public boolean previous() {
        if (count() == 0) return false;

        ArrayList<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;

        if (position < 0) {
            // With no current track, or without ALL_TRACKS, this lands on the first track in play
            // order. It still returns true even when the track does not change.
            position = repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1 ? order.size() - 1 : 0;
        }

        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds a playlist from the track arrays: at once, taking each entry as it is, or through
     * expand, which fetches each podcast feed entry and puts its episodes in its place.
     */
    public static class PlaylistExpander {

        public enum ExpandState { FROM_RESOURCES, PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public String playlistId;
        public String title;
        /**
         * Volatile because cancel is called from another thread than the one running expand.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public ExpandMode expandMode = ExpandMode.NONE;
        public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String createdBy;

        private final ArrayList<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that cancel, on another thread, sees the connection that expand is using.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Takes the entries as they are; a feed entry stays one unplayable item.
         */
        public void setEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();

            // The titles, descriptions and types arrays may be shorter than files or null; missing
            // values become "".
            for (int index = 0; index < files.length; index++) {
                items.add(entry(files, titles, descriptions, types, index));
            }
        }

        public Playlist build() {
            return toPlaylist();
        }

        /**
         * Takes the entries, fetching each feed entry and putting its episodes in its place. A feed
         * that cannot be fetched or read adds no episodes. Runs on a worker thread; cancel stops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Every expand starts from an empty item list.
            state = ExpandState.RUNNING;
            items.clear();

            // A cancelled expand keeps the items gathered so far, and its state stays CANCELLED.
            for (int index = 0; index < files.length && !isCancelled(); index++) {
                AudioItem item = entry(files, titles, descriptions, types, index);

                if (item.streamType != StreamType.FEED) {
                    items.add(item);
                    continue;
                }

                try {
                    items.addAll(fetchFeed(item.uri));
                } catch (IOException | XmlPullParserException e) {
                    // cancel disconnects the connection, which surfaces here as an IOException;
                    // that case is not logged.
                    if (isCancelled()) break;
                    e.printStackTrace();
                }
            }

            // A feed that failed does not stop the state from becoming DONE.
            if (!isCancelled()) state = ExpandState.DONE;
            return this;
        }

        public Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.title = title;
            // The playlist id starts with the screen's name, which names its assets folder.
            playlist.rootFolder = playlistId != null && playlistId.contains("/") ? playlistId.substring(0, playlistId.indexOf('/')) : null;
            playlist.expandMode = expandMode;
            playlist.playbackMode = playbackMode;
            playlist.repeatMode = repeatMode;
            playlist.createdBy = createdBy;
            // This is a copy, so a later setEntries or expand does not change a playlist already
            // built.
            playlist.originalList = new ArrayList<>(items);
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
            // The field is read once because the worker can set it to null between the check and
            // the disconnect.
            HttpURLConnection running = connection;
            if (running != null) running.disconnect();
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        private static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int index) {
            return new AudioItem(files[index], at(titles, index), at(descriptions, index), StreamType.fromName(at(types, index)));
        }

        private static String at(String[] values, int index) {
            // A null or short array gives "" rather than throwing.
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * The episodes of an RSS feed: each item with an enclosure, its album the channel's title.
         */
        private ArrayList<AudioItem> fetchFeed(String feedUri) throws IOException, XmlPullParserException {
            ArrayList<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(feedUri).openConnection();
            // Published so that cancel can disconnect a fetch that is still running.
            connection = feedConnection;

            try {
                feedConnection.setConnectTimeout(15000);
                feedConnection.setReadTimeout(15000);

                if (feedConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed answered " + feedConnection.getResponseCode());
                }

                InputStream in = feedConnection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(in, null);

                String channelTitle = "";
                AudioItem episode = null;
                String text = "";

                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // Null for text events.
                    String name = parser.getName();

                    if (event == XmlPullParser.START_TAG) {
                        // Text is reset at each start tag, so it holds only what follows the last
                        // start tag inside an element.
                        text = "";

                        if ("item".equals(name)) {
                            episode = new AudioItem("", "", "", StreamType.STREAM);
                            // The album is the channel title seen so far, so an item placed before
                            // the channel's title gets an empty album.
                            episode.album = channelTitle;
                        } else if ("enclosure".equals(name) && episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        // A text node can arrive in several TEXT events, so they are joined.
                        text += parser.getText();
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(name)) {
                            // An item without an enclosure url is not an episode and is dropped.
                            if (episode != null && episode.uri != null && episode.uri.length() > 0) {
                                episodes.add(episode);
                            }

                            episode = null;
                        } else if ("title".equals(name)) {
                            if (episode != null) {
                                episode.title = text.trim();
                            } else if (channelTitle.length() == 0) {
                                channelTitle = text.trim();
                            }
                        } else if ("description".equals(name) && episode != null) {
                            episode.description = text.trim();
                        }
                    }
                }
            } finally {
                // Cleared before the disconnect, so a cancel after this point finds no connection
                // to close.
                connection = null;
                feedConnection.disconnect();
            }

            return episodes;
        }
    }

    /**
     * A playlist kept as JSON in the app's private storage, with the time it was written.
     */
    public static class PlaylistFile {

        public enum FileState { NONE, READING, WRITING, DONE, CANCELLED, FAILED }

        public volatile FileState state = FileState.NONE;
        public long timestamp;
        /**
         * Set by read or the constructor; the Playlist constructor takes it from here.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, and a file that is not a
         * playlist leaves the state FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            state = FileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];

                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // A cancel takes precedence over FAILED. The exception is rethrown either way, and
                // for a missing file it is FileNotFoundException.
                if (!isCancelled()) state = FileState.FAILED;
                throw e;
            }

            // A cancelled read leaves the previous playlist and the CANCELLED state.
            if (isCancelled()) return;

            try {
                // Decoded as UTF-8 to match the bytes that write produces.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist result = new Playlist();
                // A missing timestamp fails the whole read. It is set before the other fields are
                // checked, so a file that fails later still changes it.
                timestamp = json.getLong("timestamp");
                // write's put leaves out keys whose value is null, and the null fallback here
                // turns them back into null.
                result.playlistId = json.optString("playlistId", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.rootFolder = json.optString("rootFolder", null);
                result.createdBy = json.optString("createdBy", null);
                // An unknown mode or stream type name throws IllegalArgumentException, which also
                // marks the read FAILED.
                result.playbackMode = PlaybackMode.valueOf(json.getString("playbackMode"));
                result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");

                for (int index = 0; index < tracks.length(); index++) {
                    JSONObject track = tracks.getJSONObject(index);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), StreamType.valueOf(track.getString("streamType")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    result.originalList.add(item);
                }

                // A saved index outside the track list becomes -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                // Assigned only after everything has parsed, so a failed read leaves the previous
                // playlist in place.
                playlist = result;
                state = FileState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
            }
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                // Wall-clock milliseconds; read restores this value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlistId", playlist.playlistId);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("rootFolder", playlist.rootFolder);
                json.put("createdBy", playlist.createdBy);
                json.put("playbackMode", playlist.playbackMode.name());
                json.put("expandMode", playlist.expandMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // Only the current index is saved; the shuffled order and playback state are not.
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();

                for (AudioItem item : playlist.originalList) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("streamType", item.streamType.name());
                    tracks.put(track);
                }

                json.put("tracks", tracks);
                // Raw UTF-8 bytes with no length prefix. read takes the whole file as the JSON
                // text, so nothing else may be written after them.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so that callers handle only IOException.
                throw new IOException(e);
            }
        }
    }
}
