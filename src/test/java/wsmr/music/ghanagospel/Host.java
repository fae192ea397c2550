package wsmr.music.ghanagospel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric: one instance a service class,
 * bound clients get its binder, and started intents reach onStartCommand, or onHandleIntent for
 * an IntentService.
 */
final class Host {
    /**
     * One instance per service class, shared by binding and delivery.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static Application servicesApp;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        // Robolectric gives each test a new Application. Clearing on a change keeps services from
        // an earlier test from being reused.
        if (servicesApp != app()) {
            services.clear();
            servicesApp = app();
        }
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate before any intent or bind reaches the service.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Makes bindService with an intent like this one hand over its service's binder. */
    static void bindable(String action, Class<? extends Service> serviceClass) {
        // The binder comes from onBind(null), so bound clients talk to the same instance deliver
        // uses.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app(), serviceClass), new ComponentName(app(), serviceClass),
                service(serviceClass).onBind(null));
    }

    /** The services Radio87168 binds. */
    static void bindRadio() {
        bindable("wsmr.music.ghanagospel.audio.action.START", AudioService.class);
        bindable("wsmr.music.ghanagospel.audio.action.PLAY", AudioService.class);
        bindable("wsmr.music.ghanagospel.AudioCache.action.START", AudioCacheService.class);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers every intent started so far, and those they start, with broadcasts in between. */
    static void run() {
        idle();
        // Keeps taking from the queue until it is empty, so services started during a delivery are
        // handled too.
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null;
                intent = shadowOf(app()).getNextStartedService()) {
            deliver(intent);
            idle();
        }
    }

    static void deliver(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            // The intent must name its component explicitly. An unknown class fails the test
            // instead of being skipped.
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
        Service service = service(serviceClass);
        if (service instanceof IntentService) {
            Handling.handle((IntentService) service, intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Runs an IntentService's work on the calling thread, as its worker thread would. */
    static final class Handling {
        static void handle(IntentService service, Intent intent) {
            try {
                // onHandleIntent is looked up on IntentService, where it is declared; invoke still
                // runs the subclass's override.
                java.lang.reflect.Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                method.setAccessible(true);
                method.invoke(service, intent);
            } catch (ReflectiveOperationException ex) {
                // Unwraps the invocation wrapper, so a failure reports the service's own
                // exception.
                throw new AssertionError(ex.getCause() != null ? ex.getCause() : ex);
            }
        }
    }
}
