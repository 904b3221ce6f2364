/*
 * Works on the playlist the screen builds at launch: three fixed tracks and two episodes expanded
 * from the server's feed, saved to Audio56026_playlist.json in the app's files. Tests restart the
 * activity, age the saved file, break the feed and use refresh, shuffle and repeat, counting the
 * server's feed requests to tell a new expansion from a load of the file.
 */
package oblanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oblanix.host.Host;

/**
 * Jobs 4, 5, 6 and 8: the playlist kept in its file, refresh, shuffle and repeat, sharing a track.
 */
public class PlaylistTest extends AppTestCase {

    private static File playlistFile() {
        return RuntimeEnvironment.getApplication().getFileStreamPath("Audio56026_playlist.json");
    }

    /**
     * Restarts only the activity; unlike startProcess it keeps the static playlist and the
     * services.
     */
    private void restart() {
        controller.pause().stop().destroy();
        Host.run(300);
        launch();
    }

    @Test
    public void firstStartExpandsTheFeedAndSavesItThenARestartLoadsTheFile() {
        Audio56026 activity = launch();
        assertEquals("Episode 1: Low Tone", rowTitle(activity, 3));
        assertEquals("Episode 2: High Tone", rowTitle(activity, 4));
        // The file must exist before the restart so the new launch can load it.
        Host.runUntil(() -> playlistFile().exists(), 5000);

        restart();
        assertEquals(5, controller.get().recyclerView.getAdapter().getItemCount());
        assertEquals("Episode 2: High Tone", rowTitle(controller.get(), 4));
        // A single feed request shows the second launch read the file instead of fetching the
        // feed.
        assertEquals(1, server.requestCount("/feed.xml"));
    }

    @Test
    public void aFileOlderThanADayIsExpandedAgain() throws Exception {
        launch();
        Host.runUntil(() -> playlistFile().exists(), 5000);
        controller.pause().stop().destroy();
        Host.run(300);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp back 25 hours, past a day, so the next launch must fetch the
        // feed again.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(playlistFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        launch();
        assertEquals(2, server.requestCount("/feed.xml"));
        assertEquals(5, controller.get().recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void refreshSpinsUntilTheFeedIsExpandedAgain() {
        Audio56026 activity = launch();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the feed is expanding, the refresh item shows an action view; it is removed once
        // expansion ends.
        assertNotNull(MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));

        // Waits for both the second feed request and the end of expansion.
        Host.runUntil(() -> server.requestCount("/feed.xml") == 2 && !Audio56026_PlaylistManager.isExpanding(activity), 5000);
        Host.run(200);
        assertNull(MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
        assertEquals(5, activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void anUnreachableFeedLeavesTheOtherTracks() {
        server.setFeedMode("broken");
        Audio56026 activity = launch();
        Host.runUntil(() -> playlistFile().exists(), 5000);
        // A broken feed leaves the three other tracks, with the live station still on row 2, and
        // the list is saved.
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("Live Station", rowTitle(activity, 2));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAfterARestart() {
        Audio56026 activity = launch();
        // The shuffle button turns shuffle on; the repeat button repeats the current song, and the
        // menu item then switches to all tracks.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);

        restart();
        Playlist playlist = Audio56026_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.PlaybackMode.SHUFFLE, playlist.playbackMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // Prepares the menu again so its checked items are taken from the loaded playlist.
        controller.get().onPrepareOptionsMenu(shadowOf(controller.get()).getOptionsMenu());
        assertTrue(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharingATrackSendsItsTitleAlbumAndAddress() {
        Audio56026 activity = launch();
        chooseContextItem(activity, 3, "Share");
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Sharing an episode adds its album in parentheses between title and address.
        assertEquals("Listening to Episode 1: Low Tone (Stub Podcast) http://localhost:18056/files/episode1.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
