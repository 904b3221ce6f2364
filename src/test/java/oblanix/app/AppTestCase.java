package oblanix.app;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import oblanix.host.Host;
import oblanix.host.StubServer;

/**
 * Runs the app as the start command does: the stand-in server up, the services bound through
 * the host, the screen launched from the manifest's launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StubServer server;
    protected ActivityController<Audio56026> controller;

    @Before
    public void startHost() throws Exception {
        server = new StubServer(StubServer.PORT);
        server.start();
        // The test runner keeps one process for all tests: clear what a new process would not hold.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio56026_cache.dat", null);
        Audio56026_PlaylistManager.setCurrentPlaylist(null);
        Application app = RuntimeEnvironment.getApplication();
        Host.setUp(new Intent("oblanix.app.audio.action.START", null, app, AudioService.class),
                new Intent("oblanix.app.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    @After
    public void stopHost() {
        server.stop();
    }

    protected Audio56026 launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), Audio56026.class);
        controller = Robolectric.buildActivity(Audio56026.class, launch).setup();
        final Audio56026 activity = controller.get();
        Host.runUntil(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getAdapter().getItemCount() > 3, 10000);
        Host.run(200);
        return activity;
    }

    /**
     * Opens a row's context menu as a long press does and chooses the item with this title.
     */
    protected static void chooseContextItem(Audio56026 activity, int row, String title) {
        activity.recyclerView.scrollToPosition(row);
        Host.run(30);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.recyclerView.getLayoutManager().findViewByPosition(row).createContextMenu(menu);

        for (int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);

            if (item.getTitle().toString().equals(title)) {
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                return;
            }
        }

        throw new AssertionError("No context menu item " + title + " in row " + row);
    }

    protected static String rowTitle(Audio56026 activity, int position) {
        RecyclerView recycler = activity.recyclerView;
        recycler.scrollToPosition(position);
        Host.run(30);
        View row = recycler.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
    }
}
