/*
 * Launches the player screen in Robolectric and checks its first state: the title, the share and
 * refresh items, shuffle set to off, a five-row list headed by the bundled tone, no track loaded
 * and play showing instead of pause. A second test stops the activity straight after create and
 * start, then checks that no service connection is left bound and that two are bound again after a
 * restart.
 */
package oblanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import oblanix.host.Host;

/**
 * Job 1: the screen opens with its toolbar title and menu, the track list and the controls.
 */
public class ScreenTest extends AppTestCase {

    @Test
    public void opensWithTitleMenuListAndControls() {
        Audio56026 activity = launch();

        assertEquals("Audio Player", activity.getTitle().toString());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.share).isVisible());
        assertTrue(menu.findItem(R.id.refresh).isVisible());
        // The shuffle item opens a submenu whose checked entry is the current mode, so a fresh
        // launch must have the off entry checked.
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(5, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("Bundled Tone", rowTitle(activity, 0));
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void leavingBeforeTheServicesConnectReleasesTheBindsAndComingBackBindsAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // The controller is built here instead of through launch() so that only create and start
        // run and Host never runs the clock, which makes stop come before the main looper can
        // deliver any connection.
        controller = Robolectric.buildActivity(Audio56026.class, launchIntent()).create().start();
        controller.stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        controller.restart().resume();
        // Host.run gives the restarted activity main-looper time to bind again before the
        // connections are counted.
        Host.run(100);
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
    }
}
