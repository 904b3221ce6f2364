/*
 * Tests the track info dialog, which is opened from a row's context menu and read back from the
 * latest dialog. For the live row (2), the dialog shows the stub station's status page, and its
 * listener count follows a raw connection made to the live stream. For other rows it shows only
 * title and description and is still showing after the activity is recreated. Cancelling the
 * progress dialog cancels the lookup task, and TrackInfo.fromString turns the status body into
 * numbers or the shared empty instance.
 */
package oblanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import oblanix.host.Host;

/**
 * Job 7: track info, from the live station's status page or from the track itself.
 */
public class TrackInfoTest extends AppTestCase {

    /**
     * Hidden views read as an empty string, so a check such as the empty shoutcast text for row 1
     * also proves that view is hidden.
     */
    private static String shown(Dialog dialog, int viewId) {
        View view = dialog.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private Dialog trackInfo(Audio56026 activity, int row) {
        chooseContextItem(activity, row, "Track info");
        // Waits up to five seconds for the activity's showingTrackInfo flag, then gives the main
        // looper 50 ms more before the latest dialog is taken.
        Host.runUntil(() -> activity.showingTrackInfo, 5000);
        Host.run(50);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theLiveStreamShowsTheStationStatusAsListenersConnect() throws Exception {
        Audio56026 activity = launch();
        server.setStreamTitle("Night, Tones");
        Dialog dialog = trackInfo(activity, 2);
        // The status body is "listeners,1,peak,32,unique,64,title", and everything after the sixth
        // comma is the title, so "Night, Tones" keeps its comma.
        assertEquals("Live Station\n\nNight, Tones", shown(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 0 (0 unique)"));
        assertEquals("The station's live broadcast.", shown(dialog, R.id.description_text));
        dialog.cancel();

        // Opening the live URL directly makes this test a listener. The stub counts a client
        // before it sends headers, so by the time 100 bytes can be read, the count has normally
        // risen; the runUntil below still waits for it.
        try (InputStream listener = new URL(Host.LIVE_URL).openStream()) {
            listener.read(new byte[100]);
            Host.runUntil(() -> server.currentListeners() == 1, 2000);
            dialog = trackInfo(activity, 2);
            // One client from localhost gives 1 current listener, 1 unique address and a peak of
            // 1.
            assertTrue(shown(dialog, R.id.shoutcast_text).contains("Listeners: 1 (1 unique)\nPeak listeners: 1"));
        }
    }

    @Test
    public void otherTracksShowTitleAndDescriptionAndSurviveARotation() {
        Audio56026 activity = launch();
        Dialog dialog = trackInfo(activity, 1);
        assertEquals("Remote Tone", shown(dialog, R.id.title_text));
        assertEquals("", shown(dialog, R.id.shoutcast_text));
        assertEquals("A tone fetched from the web.", shown(dialog, R.id.description_text));

        // recreate rebuilds the activity, and the 300 ms lets it show the dialog again before the
        // latest dialog is checked.
        controller.recreate();
        Host.run(300);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Remote Tone", shown(dialog, R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() {
        Audio56026 activity = launch();
        CountDownLatch busy = new CountDownLatch(1);
        // the lookup waits behind other background work, as it may on a device
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        chooseContextItem(activity, 0, "Track info");
        // The reference is kept because the activity's field is expected to be null once the
        // lookup is dropped.
        TrackInfoTask lookup = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        Host.run(20);
        busy.countDown();
        // After the worker is freed, 500 ms lets the queued task finish before checking that it
        // was cancelled, cleared and never showed the dialog.
        Host.run(500);
        assertNull(activity.trackInfoTask);
        assertTrue(lookup.isCancelled());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void theStatusPageIsParsedOrTakenAsNone() {
        // The fields map in order: 3 current, 1 skipped, 7 peak, 32 skipped, 5 unique, 128
        // bitrate, and the rest as title.
        TrackInfo info = TrackInfo.fromString("<html><body>3,1,7,32,5,128,Artist - Song, Live</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(7, info.peakListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getStreamTitle());
        // A body without the numeric fields, and a null page, both return the very same empty
        // instance, which assertSame checks rather than equality.
        assertSame(TrackInfo.empty(), TrackInfo.fromString("<html><body>offline</body></html>"));
        assertSame(TrackInfo.empty(), TrackInfo.fromString(null));
    }
}
