package oblanix.app;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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

    protected static String rowTitle(Audio56026 activity, int position) {
        RecyclerView recycler = activity.recyclerView;
        recycler.scrollToPosition(position);
        Host.run(30);
        View row = recycler.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
    }
}
