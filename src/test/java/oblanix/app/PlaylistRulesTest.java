/*
 * Checks Playlist's order rules alone, with no Android: advance for the end of a track or a manual
 * next, previous, and matching by id, on lists of plain stream items.
 */
package oblanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The order rules that previous, next and the end of a track rest on.
 */
public class PlaylistRulesTest {

    /**
     * Every list built here has the same id, so any two of them match.
     */
    private static Playlist playlist(int tracks) {
        Playlist playlist = new Playlist();
        playlist.playlistId = "screen/list";

        for (int index = 0; index < tracks; index++) {
            playlist.originalList.add(new AudioItem("http://host/" + index, "t" + index, "", StreamType.STREAM));
        }

        return playlist;
    }

    @Test
    public void theEndOfTheListStopsUnlessAllTracksRepeat() {
        Playlist playlist = playlist(2);
        playlist.setCurrentIndex(1);
        // At the last track the end of the track returns false and leaves the index where it is.
        assertFalse(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS the end wraps to 0, and previous from 0 wraps back to the last index.
        assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatKeepsTheTrackAtItsEndButNotForNext() {
        Playlist playlist = playlist(3);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK keeps index 1 when the track ends, but a manual advance still moves on to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsTheShuffledOrder() {
        Playlist playlist = playlist(4);
        playlist.playbackMode = Playlist.PlaybackMode.SHUFFLE;
        // The shuffled order is 2, 0, 3, 1; from track 0 next gives 3, then previous steps back to
        // 0 and to 2.
        playlist.randomizedList = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        playlist.setCurrentIndex(0);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, playlist.getCurrentIndex());
        playlist.previous();
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void playlistsMatchByTheirId() {
        // A list with no tracks matches one with two when their ids are equal; null never matches.
        Playlist other = playlist(0);
        assertTrue(playlist(2).matches(other));
        other.playlistId = "screen/other";
        assertFalse(playlist(2).matches(other));
        assertFalse(playlist(2).matches(null));
    }
}
