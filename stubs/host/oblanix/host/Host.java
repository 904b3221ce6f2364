/*
 * Stand-in for the device's system side, which Robolectric leaves out: it mounts the shared
 * storage, sets up the media store, creates and binds the app's services from their classes,
 * hands each service the intents that the app starts it with, ends an IntentService that stopped
 * itself once its work is done, gives the MediaPlayer stand-in the media info of what it opens,
 * and lets the clock run. Runs and tests use it.
 */
package oblanix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class Host {

    /** The length that the MediaPlayer stand-in gives every track but the live stream. */
    public static final int TRACK_MILLIS = 3000;
    public static final String LIVE_URL = "http://localhost:" + StubServer.PORT + "/live";

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;
    /** The device's media store. */
    public static MediaStoreStandIn mediaStore;

    private Host() {
    }

    /**
     * Prepares a run inside Robolectric: shared storage mounted as on a device, its media store,
     * media info for the player, and the services that the app binds with these intents. The first one's service also
     * answers any other bind.
     */
    public static void setUp(Intent... bindIntents) {
        services.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
                dataSource.equals(DataSource.toDataSource(LIVE_URL)) ? Integer.MAX_VALUE / 2 : TRACK_MILLIS, 50));
        Application app = RuntimeEnvironment.getApplication();

        for (int index = bindIntents.length - 1; index >= 0; index--) {
            Intent intent = bindIntents[index];
            Service service = service(serviceClass(intent));
            IBinder binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            if (index == 0) shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The running instance of a service, created first if there is none.
     */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);

        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }

        return cls.cast(controller.get());
    }

    /**
     * Destroys every running service, as the system does when the app's process ends.
     */
    public static void tearDown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /**
     * Hands each intent that a service was started with to that service; returns how many.
     */
    public static int deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;

        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
            // Start ids here count across all services and are never reset, whereas Android
            // numbers them per service, from 1.
            service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
        }

        return count;
    }

    /**
     * Destroys each IntentService that stopped itself and has no work left, as the system does.
     */
    private static void endStoppedServices() {
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            Service service = entry.getValue().get();

            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf() && shadowOf(workerLooper(service)).isIdle()) {
                entry.getValue().destroy();
                services.remove(entry.getKey());
            }
        }
    }

    /**
     * True when no started intent waits and every IntentService has finished its work.
     */
    public static boolean isIdle() {
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) return false;

        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService) return false;
        }

        return true;
    }

    private static Looper workerLooper(Service service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app run for about millis milliseconds of real and device time.
     */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /**
     * Lets the app run until the condition holds, or timeoutMillis pass; returns whether it held.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;

        do {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            endStoppedServices();

            if (condition.getAsBoolean()) return true;

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);

        return condition.getAsBoolean();
    }
}
