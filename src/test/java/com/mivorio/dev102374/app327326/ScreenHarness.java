package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.BindException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Does the framework's part for screens under Robolectric, as a rule of the test
 * ({@code @Rule public final ScreenHarness harness = new ScreenHarness();}, its services are destroyed after
 * each test): the launcher's icon and options menu start the screens, binding hands out the binder of the one
 * AudioService, AudioCacheService and SoundboardService, every started service gets its intent (through a
 * parcel, as between processes) in its one instance, whose IntentService worker runs it; broadcasts reach the
 * receivers when the main looper runs. Every live stream (a URL ending in /) plays endlessly, every other data
 * source as a one-minute sound.
 */
final class ScreenHarness extends ExternalResource {
    static final String P = "com.mivorio.dev102374.app327326.";
    /** The services the app binds with an intent that names only the class. */
    private static final List<Class<? extends Service>> BOUND_BY_NAME = Arrays.asList(AudioCacheService.class,
            SoundboardService.class);

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /** The threads from before the test, which its services' workers are not among. */
    private final Set<Thread> earlierThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    private int startId;

    ScreenHarness() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                ReflectionHelpers.<String>getField(source, "dataSource").endsWith("/") ? Integer.MAX_VALUE : 60000, 0));
        // A bind gets the binder given for its intent, any other bind AudioCacheService's.
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SoundboardService.class),
                new ComponentName(app, SoundboardService.class), service(SoundboardService.class).onBind(null));
        for (String action : new String[] {"START", "PLAY"}) {
            shadow.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(P + "audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
        }
    }

    /**
     * The stand-in server for a test class ({@code @ClassRule public static final TestRule SERVER =
     * ScreenHarness.server();}), started before its first test, waiting while another test run on this machine
     * holds its ports, and stopped after its last.
     */
    static TestRule server() {
        return new ExternalResource() {
            private StubServer server;

            @Override
            protected void before() throws Throwable {
                for (int attempt = 0; ; attempt++) {
                    try {
                        server = StubServer.start();
                        return;
                    } catch (BindException e) {
                        if (attempt == 600) {
                            throw e;
                        }
                        Thread.sleep(1000);
                    }
                }
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    /** @return the one instance of the service, created on first use */
    <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = running.get(type);
        if (controller == null) {
            running.put(type, controller = Robolectric.buildService(type).create());
        }
        return type.cast(controller.get());
    }

    /** Runs the main looper and the started services until done is true (30 s at most). */
    void runUntil(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!runStartedServices() && done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out");
    }

    /** Runs the main looper and the started services until nothing more is started. */
    void idle() {
        runUntil(() -> true);
    }

    /** Lets the clock run on, a tick at a time, running what each tick starts. */
    void idleFor(Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            idle();
        }
    }

    /** @return whether the view hides within the next 1.2 s, as the paused time's blink does */
    boolean blinks(View view) {
        for (int i = 0; i < 12; i++) {
            idleFor(Duration.ofMillis(100));
            if (view.getVisibility() == View.INVISIBLE) return true;
        }
        return false;
    }

    /** @return the activity the manifest's MAIN/LAUNCHER resolves to, not yet created */
    private ActivityController<? extends Activity> launcher() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            return Robolectric.buildActivity(
                    Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches what the manifest's MAIN/LAUNCHER resolves to, as the app's icon does; returns it shown and idled. */
    Activity launch() {
        Activity launcher = launcher().setup().get();
        idle();
        return launcher;
    }

    /** Opens the top-level screen that the launcher's options menu entry of the title starts, shown and idled. */
    <T extends Activity> ActivityController<T> openFromLauncher(Class<T> screen, String title) {
        Activity launcher = launcher().create().get();
        Menu menu = optionsMenu(launcher);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                launcher.onOptionsItemSelected(menu.getItem(i));
            }
        }
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, next).setup();
        idle();
        return controller;
    }

    /** @return whether any service was started */
    private boolean runStartedServices() {
        boolean any = false;
        for (Intent next, previous = null; (next = shadowOf(app).getNextStartedService()) != null; previous = next) {
            // Robolectric lists bound intents with the started ones. This app binds only with START
            // actions, action-less intents naming a service of BOUND_BY_NAME, and the PLAY intent object it has
            // just started.
            String action = next.getAction();
            Class<? extends Service> type;
            try {
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (action == null ? BOUND_BY_NAME.contains(type) : action.endsWith(".action.START") || next == previous) {
                continue;
            }
            any = true;
            Intent intent = parcelled(next);
            service(type);
            running.get(type).withIntent(intent).startCommand(0, ++startId);
        }
        return any;
    }

    /** @return a copy of the intent made through a parcel, as it reaches a service in another process */
    static Intent parcelled(Intent sent) {
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        intent.setExtrasClassLoader(ScreenHarness.class.getClassLoader());
        return intent;
    }

    /** Destroys the services and waits for the IntentService workers they started, so no late broadcast reaches the next test. */
    @Override
    protected void after() {
        for (ServiceController<?> controller : running.values()) {
            controller.destroy();
        }
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (worker.getName().startsWith("IntentService[") && !earlierThreads.contains(worker)) {
                try {
                    worker.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Builds the context menu a long press on the view shows. */
    static ContextMenuBuilder contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    /** Builds the options menu the screen's toolbar shows, prepared as before it opens. */
    static Menu optionsMenu(Activity screen) {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }
}
