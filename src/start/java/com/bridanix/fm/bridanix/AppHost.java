package com.bridanix.fm.bridanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Canvas;
import android.os.Looper;

import com.bridanix.fm.bridanix.data.StationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does for the app, under Robolectric, what Android would do and Robolectric only records: it
 * creates each service the app starts and delivers its start commands, registers the service's
 * binder for bindService, launches each of the app's activities that the app starts, runs the
 * main looper while background work goes on and draws the window in front, as a screen would.
 * Intents for other apps (share, store, browser) are kept in {@link #othersStarted}, as no other
 * app is here to take them.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> othersStarted = new ArrayList<>();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One controller per service class, built once, so start commands and binds reach the same
     * instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Services whose onCreate has run; service() returns null for the others.
     */
    private final Set<Class<?>> created = new HashSet<>();
    /**
     * Shared by all services and starting at 1, like Android's start ids.
     */
    private int startId;
    /**
     * Real time of the previous step; the looper is advanced by the time since then.
     */
    private long lastStep = System.nanoTime();

    /**
     * Robolectric hands bindService the binder registered at the time of the call, so each
     * service of the manifest is made ready to bind from the start; it is created when started.
     */
    public AppHost() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES);
            for (ServiceInfo service : info.services) {
                Class<? extends Service> serviceClass = Class.forName(service.name).asSubclass(Service.class);
                ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass);
                services.put(serviceClass, controller);
                Intent bind = new Intent(app, serviceClass);
                // onBind runs here before onCreate, so the binder it returns must not depend on
                // state set up in onCreate.
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                        new ComponentName(app, serviceClass), controller.get().onBind(bind));
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // A manifest service that cannot be loaded stops the host at once.
            throw new IllegalStateException(e);
        }
    }

    public <T extends Activity> T launch(Class<T> activityClass) {
        return launch(new Intent(app, activityClass), activityClass);
    }

    public <T extends Activity> T launch(Intent intent, Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        setUp(controller);
        // Runs the work the launch posted and takes up any activities or services it started.
        step();
        return controller.get();
    }

    /** The activity in front: the last launched that is not finishing. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            // Finished activities stay in the list; they are skipped, not removed.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        // Null until the service has been started through the host, though its controller exists
        // from the outset.
        return created.contains(serviceClass) ? (T) services.get(serviceClass).get() : null;
    }

    /** Runs the app until the condition holds; false when it did not within the time. */
    public boolean settle(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The condition is checked after each step, so at least one step runs, even with a
            // timeout of 0.
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The pause lets background threads make progress in real time between steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if the time had run out.
                return false;
            }
        }
    }

    /** Runs the app for the given time. */
    public void run(long millis) {
        // Never true, so it runs until the time is up.
        settle(millis, () -> false);
    }

    /**
     * One round: services started, then activities started, then the main looper's work that fell
     * due; its clock follows the real time that passed, as the app's background threads do.
     */
    public void step() {
        startServices();
        // Activities started while this loop runs are taken up within the same loop.
        for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
            startActivity(intent);
        }
        long now = System.nanoTime();
        // E.g. 35 ms since the last step advance the looper's clock by 35 ms and run the tasks
        // posted for up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastStep));
        lastStep = now;
        // Draws the window in front as the screen would: views that scroll as they are drawn,
        // such as the drawer sliding open or shut, move only then.
        Activity front = current();
        if (front != null) {
            // The canvas has no bitmap; drawing runs only for what the views do while drawn.
            front.getWindow().getDecorView().draw(new Canvas());
        }
    }

    private void startServices() {
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            startService(intent);
        }
    }

    /**
     * Creates the activity, then starts the services it started while the bindings it asked for
     * still wait on the main looper, as on Android, then brings it to the front.
     */
    private void setUp(ActivityController<? extends Activity> controller) {
        activities.add(controller);
        controller.create();
        startServices();
        // postCreate gets null as on a fresh start with no saved state.
        controller.start().postCreate(null).resume().visible();
    }

    private void startService(Intent intent) {
        Class<? extends Service> serviceClass = appClass(intent, Service.class);
        // Called directly, as Android does: the controller's own calls also run the main looper,
        // which would connect waiting bindings before the start command.
        Service service = services.get(serviceClass).get();
        // onCreate runs only for the first start of each class.
        if (created.add(serviceClass)) {
            service.onCreate();
        }
        // Robolectric records bindService among the started services. A service that hands out a
        // binder is bound with its plain intent: that bind gets no start command.
        boolean bind = intent.filterEquals(new Intent(app, serviceClass)) && service.onBind(intent) != null;
        // The plain intent matches only without an action, data or categories; an intent that has
        // one always gets a start command.
        if (!bind) {
            // Flags 0 and a rising start id, as for a first delivery.
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    private void startActivity(Intent intent) {
        Class<? extends Activity> activityClass = appClass(intent, Activity.class);
        if (activityClass == null) {
            // Intents with no component, the app's own implicit ones included, or with another
            // package's component end up here and are never run.
            othersStarted.add(intent);
            return;
        }
        // Set up at once, inside the current step.
        setUp(Robolectric.buildActivity(activityClass, intent));
    }

    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> appClass(Intent intent, Class<T> type) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends T>) Class.forName(component.getClassName()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            // A component of this package that cannot be loaded ends the run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the app's process: Robolectric keeps one class loader for a run, so the singletons that
     * a new process would start without are cleared here.
     */
    public static void endProcess() throws ReflectiveOperationException {
        // The names must match the static fields; a renamed field fails here with
        // NoSuchFieldException.
        clear(AnalyticsTrackers.class, "instance");
        clear(com.bridanix.fm.bridanix.models.player.PlayerServiceClient.class, "instance");
        clear(com.bridanix.fm.bridanix.data.RateAppManager.class, "instance");
        StationRegistry registry = StationRegistry.getInstance();
        // The registry is a final field created once, so it is emptied in place.
        registry.getChannels().clear();
        registry.getEqPresets().clear();
        registry.setAboutUrl(null);
        registry.setDonateUrl(null);
    }

    private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        // Needed for private fields such as RateAppManager's.
        field.setAccessible(true);
        field.set(null, null);
    }
}
