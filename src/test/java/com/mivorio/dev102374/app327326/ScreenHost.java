package com.mivorio.dev102374.app327326;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for screens under Robolectric: launches what the manifest's MAIN/LAUNCHER
 * resolves to, hands binds to one running AudioService, and passes each started intent to
 * onStartCommand of the one live instance of its service class.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private int startId;

    ScreenHost() {
        // Every stream is endless and every file a minute long; both prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.toString().endsWith("/") ? Integer.MAX_VALUE : 60000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        running.put(AudioService.class.getName(), audio);
        audioService = audio.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, main).setup();
        idle();
        return controller.get();
    }

    /** Runs what is due on the main looper and every service started meanwhile. */
    void idle() throws ClassNotFoundException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (runStartedServices());
    }

    /** Lets the clock run on, a tick at a time. */
    void idleFor(Duration duration) throws ClassNotFoundException {
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            idle();
        }
    }

    private boolean runStartedServices() throws ClassNotFoundException {
        boolean ran = false;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ran = true) {
            String name = next.getComponent().getClassName();
            ServiceController<?> service = running.get(name);
            if (service == null) {
                running.put(name, service = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), next).create());
            }
            service.withIntent(next).startCommand(0, ++startId);
        }
        return ran;
    }
}
