/*
 * Runs the radio screen under Robolectric with one AudioService and one AudioCacheService built up
 * front. The constructor registers each station stream with the shadow media player and maps each
 * bind intent to that service's binder. launch and close drive the activity's lifecycle, and pump
 * alternates idling the main looper with handing each started service intent to its service,
 * recording the intent's action in delivered. waitFor repeats pump until a condition holds,
 * measured in real time.
 */
package com.garleno.skssf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the Android host's part for the radio screen under Robolectric: serves the screen's binds
 * with the real services' binders, delivers the intents the app starts to the app's own services,
 * tells the shadow media player about the station streams, and idles the main looper.
 */
final class RadioHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One long-lived instance of each service is both bound and started, so state set through a
     * bind is seen by later start commands.
     */
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    /** The actions of the intents delivered, in order. */
    final List<String> delivered = new ArrayList<>();

    RadioHost() {
        // Every stream address in the resource array gets a one-hour duration and no preparation
        // delay in the shadow media player.
        for (String uri : app.getResources().getStringArray(R.array.Radio117341_track_files)) {
            addStream(uri);
        }
        // Each bind gets its own service's binder (setComponentNameAndServiceForBindService would
        // give every bind the same one)
        serve(new Intent("com.garleno.skssf.audio.action.START", null, app, AudioService.class), audio);
        // The play-action bind is served too but is left out of bindOnly, so a started play intent
        // still reaches onStartCommand.
        serve(new Intent(audio.getPlayAction(), null, app, AudioService.class), audio);
        serve(new Intent(app, AudioCacheService.class), cache);
    }

    /**
     * FilterComparison matches intents by action, data and component while ignoring extras; this
     * initializer uses app, which is initialized earlier because field initializers run in textual
     * order.
     */
    private final Set<Intent.FilterComparison> bindOnly = Set.of(
            new Intent.FilterComparison(new Intent("com.garleno.skssf.audio.action.START", null, app, AudioService.class)),
            new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));

    private void serve(Intent bind, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, service.getClass()), service.onBind(bind));
    }

    static void addStream(String uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    private ActivityController<Radio117341> screen;

    /** Starts the screen as the launcher does and lets it settle. */
    Radio117341 launch() {
        screen = Robolectric.buildActivity(Radio117341.class).setup();
        pump();
        return screen.get();
    }

    /** Leaves the screen as the back key does. */
    void close() {
        screen.pause().stop().destroy();
        pump();
    }

    /** Idles the main looper and delivers the started services until nothing more is started. */
    void pump() {
        // At most 100 rounds, so services that keep starting one another cannot hang a test; each
        // round first lets 20 ms pass on the looper clock.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            deliver(started);
        }
    }

    private void deliver(Intent intent) {
        if (bindOnly.contains(new Intent.FilterComparison(intent))) {
            return;  // Robolectric lists a bind among the started services
        }
        delivered.add(intent.getAction());
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // The shared instances get startId 1 every time, with no flags.
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                if (service instanceof IntentService) {
                    // onHandleIntent is protected, so it is called by reflection, which runs the
                    // work on the test thread instead of a worker thread.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or method fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    /** Pumps until cond holds (background work such as a status page read may take a while). */
    void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Real time is used, up to 10 s with 10 ms sleeps, because the work runs on other threads;
        // each pass pumps so that results posted to the main looper are handled.
        for (long end = System.currentTimeMillis() + 10_000; !cond.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pump();
        }
    }

    /** The texts of the station rows as shown: "title | description | state". */
    static List<String> rows(Radio117341 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only the children the RecyclerView has laid out are read, in screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView state = row.findViewById(R.id.row_state);
            rows.add(text(row, R.id.row_title) + " | " + text(row, R.id.row_description)
                    + (state.getVisibility() == View.VISIBLE ? " | " + state.getText() : ""));
        }
        return rows;
    }

    static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
