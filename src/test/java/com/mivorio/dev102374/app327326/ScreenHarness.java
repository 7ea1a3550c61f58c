package com.mivorio.dev102374.app327326;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Does the framework's part for screens under Robolectric: binding hands out the binder of the one
 * AudioService and AudioCacheService, every started service gets its intent (through a parcel, as
 * between processes) in its one instance, whose IntentService worker runs it; broadcasts reach the
 * receivers when the main looper runs. Every data source plays as a one-minute sound.
 */
final class ScreenHarness {
    static final String P = "com.mivorio.dev102374.app327326.";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private int startId;

    ScreenHarness() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
        for (String action : new String[] {"START", "PLAY"}) {
            shadow.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(P + "audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
        }
    }

    /** Starts the stand-in server, waiting while another test run on this machine holds its ports. */
    static StubServer startServer() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return StubServer.start();
            } catch (BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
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

    /** @return whether any service was started */
    private boolean runStartedServices() {
        boolean any = false;
        for (Intent next, previous = null; (next = shadowOf(app).getNextStartedService()) != null; previous = next) {
            // Robolectric lists bound intents with the started ones. This app binds only with START
            // actions, AudioService's action-less cache intent, and the PLAY intent object it has just started.
            String action = next.getAction();
            if (action == null ? next.getComponent().getClassName().equals(AudioCacheService.class.getName())
                    : action.endsWith(".action.START") || next == previous) {
                continue;
            }
            any = true;
            Parcel parcel = Parcel.obtain();
            next.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            intent.setExtrasClassLoader(getClass().getClassLoader());
            Class<? extends Service> type;
            try {
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            service(type);
            running.get(type).withIntent(intent).startCommand(0, ++startId);
        }
        return any;
    }

    void destroy() {
        for (ServiceController<?> controller : running.values()) {
            controller.destroy();
        }
    }

    /** Builds the context menu a long press on the view shows. */
    static ContextMenuBuilder contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }
}
