package oblanix.app;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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

import java.util.ArrayList;
import java.util.List;

import oblanix.host.Host;
import oblanix.host.StubServer;

/**
 * Runs the app as the start command does: the stand-in server up, the services bound through
 * the host, the screen launched from the manifest's launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * A new server for each test, so every request count starts at zero.
     */
    protected StubServer server;
    protected ActivityController<Audio56026> controller;

    @Before
    public void startHost() throws Exception {
        server = new StubServer(StubServer.PORT);
        server.start();
        startProcess();
    }

    /**
     * Starts the app's side as a new process finds it: no maps in memory, new services.
     */
    protected void startProcess() {
        // The test runner keeps one process for all tests: clear what a new process would not hold.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio56026_cache.dat", null);
        // With no current playlist held, the first launch loads the playlist file or expands the
        // feed again.
        Audio56026_PlaylistManager.setCurrentPlaylist(null);
        Application app = RuntimeEnvironment.getApplication();
        Host.setUp(new Intent("oblanix.app.audio.action.START", null, app, AudioService.class),
                new Intent("oblanix.app.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    @After
    public void stopHost() {
        // Workers still running would outlive the test's Android environment, and receivers left
        // registered would answer the next test's broadcasts: LocalBroadcastManager outlives it.
        Host.runUntil(Host::isIdle, 10000);
        // Null when the test never launched; the screen is wound down in the reverse order of its
        // start.
        if (controller != null) controller.pause().stop().destroy();
        Host.tearDown();
        server.stop();
    }

    protected static Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), Audio56026.class);
    }

    protected Audio56026 launch() {
        controller = Robolectric.buildActivity(Audio56026.class, launchIntent()).setup();
        final Audio56026 activity = controller.get();
        // More than 3 rows means the feed's episodes are in. With a broken feed only 3 rows come,
        // so this waits the full 10 seconds, and its result is ignored.
        Host.runUntil(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getAdapter().getItemCount() > 3, 10000);
        Host.run(200);
        return activity;
    }

    protected static View row(Audio56026 activity, int position) {
        RecyclerView recycler = activity.recyclerView;
        // A row the layout has not placed has no view, so it is scrolled to and laid out before
        // the lookup.
        recycler.scrollToPosition(position);
        Host.run(30);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    protected static String rowTitle(Audio56026 activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * The titles of a row's context menu, built as a long press builds it.
     */
    protected static List<String> contextTitles(Audio56026 activity, int position) {
        List<String> titles = new ArrayList<>();
        ContextMenuBuilder menu = contextMenu(activity, position);

        for (int index = 0; index < menu.size(); index++) {
            titles.add(menu.getItem(index).getTitle().toString());
        }

        return titles;
    }

    /**
     * Chooses the item with that title from a row's context menu, as a user does.
     */
    protected static void chooseContextItem(Audio56026 activity, int position, String title) {
        ContextMenuBuilder menu = contextMenu(activity, position);

        for (int index = 0; index < menu.size(); index++) {
            if (menu.getItem(index).getTitle().toString().equals(title)) {
                // The context-menu feature routes the choice to the screen's context item handler,
                // as a long press's menu does.
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(index));
                // Only the first item with that title is chosen.
                return;
            }
        }

        throw new AssertionError("No context menu item " + title);
    }

    private static ContextMenuBuilder contextMenu(Audio56026 activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row builds the menu through its own context menu handler, so the items match those a
        // long press shows.
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    protected static String text(Audio56026 activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }
}
