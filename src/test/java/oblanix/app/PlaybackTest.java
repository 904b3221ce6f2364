/*
 * Plays tracks from the launched list through the screen's rows, buttons, options menu and context
 * menu, then checks the AudioService the host bound against the texts and views the screen shows.
 * Row 0 is the bundled tone, row 1 the remote tone and row 2 the live station. Most tests begin
 * with playing(row), which taps the row and waits for playback, and then move time on with
 * Host.run so that pauses, blinking and track ends happen inside the test.
 */
package oblanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import oblanix.host.Host;

/**
 * Jobs 2, 3, 8 and 11: playing from the list, the controls and the context menu, seeking, and
 * sharing what plays.
 */
public class PlaybackTest extends AppTestCase {

    private AudioService player() {
        return Host.service(AudioService.class);
    }

    /**
     * Waits up to five seconds for playback but asserts nothing itself; a track that never starts
     * shows in the caller's checks. The extra 100 ms lets the screen catch up.
     */
    private Audio56026 playing(int row) {
        Audio56026 activity = launch();
        row(activity, row).performClick();
        Host.runUntil(() -> player().isPlaying(), 5000);
        Host.run(100);
        return activity;
    }

    @Test
    public void tappingATrackPlaysItAndPauseBlinksTheTimeThenPlayResumes() {
        Audio56026 activity = playing(0);
        assertEquals("Bundled Tone", text(activity, R.id.track_title));
        // The total time is shown as minutes and seconds, here three seconds for the bundled tone.
        assertEquals("0:03", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // A second of playing before the pause gives a position worth comparing after resuming.
        Host.run(1000);
        activity.findViewById(R.id.pause).performClick();
        Host.run(100);
        int position = player().getPosition();
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused the current time blinks: it must go invisible and then visible again, each
        // within two seconds.
        boolean hidden = Host.runUntil(() -> activity.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE, 2000);
        assertTrue(hidden && Host.runUntil(() -> activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE, 2000));

        activity.findViewById(R.id.play).performClick();
        Host.run(100);
        assertTrue(player().isPlaying());
        // Play resumes from the paused position instead of starting over.
        assertTrue(player().getPosition() >= position);
    }

    @Test
    public void nextPreviousAndStopFromTheMenu() {
        Audio56026 activity = playing(0);
        activity.findViewById(R.id.next).performClick();
        // Next moves to row 1's track, previous back to index 0; both playback and the shown title
        // are waited for.
        Host.runUntil(() -> player().isPlaying() && "Remote Tone".equals(text(activity, R.id.track_title)), 5000);
        activity.findViewById(R.id.prev).performClick();
        Host.runUntil(() -> player().isPlaying() && "Bundled Tone".equals(text(activity, R.id.track_title)), 5000);
        assertEquals(0, player().getPlaylist().getCurrentIndex());

        // Stop from the options menu drops the track, shows the play button and resets the time to
        // 0:00.
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.run(100);
        assertFalse(player().hasTrack());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void seekingMovesThePosition() {
        Audio56026 activity = playing(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag to 2000 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        Host.run(50);
        assertTrue(player().getPosition() >= 2000);
        assertEquals("0:02", text(activity, R.id.time_current));
    }

    @Test
    public void theEndOfATrackPlaysTheNextAsRepeatSays() {
        Audio56026 activity = playing(0);
        // Six seconds lets the three-second first track run out and the list move on to index 1.
        Host.runUntil(() -> player().getPlaylist().getCurrentIndex() == 1 && player().isPlaying(), 6000);
        assertEquals("Remote Tone", text(activity, R.id.track_title));

        // One tap on the repeat indicator repeats the current song, so running past the end of the
        // track keeps index 1 playing.
        activity.findViewById(R.id.indicator_repeat).performClick();
        Host.run(Host.TRACK_MILLIS + 500);
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertTrue(player().isPlaying());
    }

    @Test
    public void theLiveStreamPlaysStreamed() {
        playing(2);
        // The live station is streamed, and its name is what the player reports as now playing.
        assertTrue(player().isStreaming());
        assertEquals("Live Station", player().getNowPlayingText());
    }

    @Test
    public void contextMenuPausesRewindsAndStopsTheCurrentTrack() {
        Audio56026 activity = playing(0);
        // Play controls appear only in the menu of the row that is playing.
        assertTrue(contextTitles(activity, 0).containsAll(java.util.Arrays.asList("Pause", "Stop", "Rewind")));
        assertFalse(contextTitles(activity, 1).contains("Pause"));

        Host.run(1000);
        chooseContextItem(activity, 0, "Pause");
        Host.run(100);
        assertTrue(player().isPaused());
        // Rewind while paused puts the position back to 0.
        chooseContextItem(activity, 0, "Rewind");
        Host.run(50);
        assertEquals(0, player().getPosition());
        chooseContextItem(activity, 0, "Play");
        Host.run(100);
        assertTrue(player().isPlaying());
        chooseContextItem(activity, 0, "Stop");
        Host.run(100);
        assertFalse(player().hasTrack());
    }

    @Test
    public void sharingWhatPlaysSendsItsTitle() {
        Audio56026 activity = playing(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The shared text is "Listening to", then the title, then the track's address.
        assertEquals("Listening to Remote Tone http://localhost:18056/files/remote_tone.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPlayForAPlaylistNotHeldLoadsItAndThenPlays() {
        Audio56026 activity = launch();
        // The saved playlist file must exist because the load intent below reads it.
        Host.runUntil(() -> RuntimeEnvironment.getApplication().getFileStreamPath("Audio56026_playlist.json").exists(), 5000);
        // Dropping the player's playlist makes the PLAY intent name one the service does not hold.
        player().setPlaylist(null);
        Intent play = new Intent("oblanix.app.audio.action.PLAY", null, activity, AudioService.class);
        play.putExtra("oblanix.app.extra.TRACK_INDEX", 4);
        // The intent carries the playlist's id and a PendingIntent that loads it from its file;
        // the player must run that load before it can play index 4.
        play.putExtra("oblanix.app.extra.PLAYLIST_ID", "Audio56026/playlist_440991_477809_56026");
        play.putExtra("oblanix.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1,
                Audio56026_PlaylistManager.createLoadIntent(activity, "Audio56026_playlist.json"), 0));
        activity.startService(play);

        assertTrue(Host.runUntil(() -> player().isPlaying(), 5000));
        // Index 4 is the feed's second episode.
        assertEquals("Episode 2: High Tone", player().getNowPlayingText());
    }
}
