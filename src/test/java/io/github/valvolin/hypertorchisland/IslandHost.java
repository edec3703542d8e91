package io.github.valvolin.hypertorchisland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;

import com.android.systemui.plugins.miui.dynamicisland.DynamicIslandData;
import com.android.systemui.statusbar.notification.DynamicIslandPluginController;

import java.time.Duration;

import miui.systemui.dagger.PluginComponentInitializer;
import miui.systemui.dynamicisland.event.DynamicIslandState;
import miui.systemui.dynamicisland.window.DynamicIslandWindowView;
import miui.systemui.dynamicisland.window.DynamicIslandWindowViewController;
import miui.systemui.dynamicisland.window.content.DynamicIslandContentView;
import miui.systemui.flashlight.MiFlashlightController;
import miui.systemui.flashlight.MiFlashlightManager;
import miui.systemui.flashlight.effect.MiFlashlightUi;
import miui.systemui.flashlight.view.MiFlashlightLayout;
import miui.systemui.plugins.PluginBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.xposed.XposedFramework;

/** Starts the module as the framework does in the system UI process, and drives the stand-in host. */
final class IslandHost {
    /**
     * The process name passed to loadModule and packageReady and returned by the reload parameter
     * in HotReloadTest.
     */
    static final String SYSTEMUI = "com.android.systemui";

    /**
     * Field initializers run before the constructor body, so the framework, activity, window view
     * and controllers all exist by the time the module is loaded.
     */
    final XposedFramework framework = new XposedFramework(IslandHost.class.getClassLoader());
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final DynamicIslandWindowView windowView = new DynamicIslandWindowView(activity);
    final DynamicIslandWindowViewController windowController = new DynamicIslandWindowViewController(windowView);
    final DynamicIslandPluginController pluginController = new DynamicIslandPluginController();
    /**
     * Tests read the dismissed list on this same instance to see which layouts the module
     * released.
     */
    final MiFlashlightManager manager;

    IslandHost(MiFlashlightManager manager) {
        this.manager = manager;
        activity.setContentView(windowView);
        // The plugin component is set with this manager before the module loads, and the plugin
        // itself is only loaded later by loadPlugin.
        PluginComponentInitializer.setPluginComponent(new PluginComponentInitializer.PluginComponent(manager));
        framework.loadModule(SYSTEMUI, false);
        framework.packageReady(SYSTEMUI, IslandHost.class.getClassLoader());
    }

    /** Module loaded, plugin loaded, with a manager whose strength is supported. */
    static IslandHost withPlugin() {
        return withPlugin(new MiFlashlightManager(100, 0.6f));
    }

    static IslandHost withPlugin(MiFlashlightManager manager) {
        IslandHost host = new IslandHost(manager);
        host.loadPlugin();
        return host;
    }

    /**
     * Goes through the framework so the module's hook on onPluginLoaded runs; no class loader is
     * passed as the last argument.
     */
    void loadPlugin() {
        call(pluginController, "onPluginLoaded", new PluginBase(activity), activity, null);
    }

    /**
     * Every call made through this method passes the module's hooks for the named method, unlike a
     * direct Java call on the target.
     */
    Object call(Object target, String name, Object... args) {
        return framework.call(target, name, args);
    }

    /**
     * The given extras are copied into the notification's own extras, which is where the focus and
     * ticker markers are looked for; the post time is fixed at 0.
     */
    static StatusBarNotification sbn(String pkg, String channel, Bundle notificationExtras) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), channel).build();
        notification.extras.putAll(notificationExtras);
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), Process.myPid(), notification,
                Process.myUserHandle(), null, 0L);
    }

    /**
     * Uses the plugin package with the flashlight_channel channel, which alone marks an island as
     * a flashlight island.
     */
    static StatusBarNotification flashlightSbn() {
        return sbn("miui.systemui.plugin", "flashlight_channel", new Bundle());
    }

    /**
     * The notification is stored under miui.sbn in the island's extras; a null view lets the
     * hooked add or update supply one.
     */
    static DynamicIslandData data(String key, StatusBarNotification notification, View view) {
        Bundle extras = new Bundle();
        extras.putParcelable("miui.sbn", notification);
        return new DynamicIslandData(key, view, extras);
    }

    DynamicIslandContentView addFlashlight(String key) {
        return (DynamicIslandContentView) call(windowController, "addDynamicIslandView", data(key, flashlightSbn(), null), false);
    }

    /** A flashlight island added and expanded, its layout attached. */
    DynamicIslandContentView expandedFlashlight() {
        // The island is only set to Expanded after it is added, and the looper is run once with no
        // time advanced so posted work can attach the layout.
        DynamicIslandContentView contentView = addFlashlight("flashlight");
        setState(contentView, new DynamicIslandState.Expanded());
        idle(0);
        return contentView;
    }

    void setState(View contentView, DynamicIslandState state) {
        call(contentView, "setState", state);
    }

    /** The plugin's controller for the layout the host view attached. */
    MiFlashlightController controllerFor(MiFlashlightLayout layout) {
        return controllerFor(layout, new MiFlashlightUi());
    }

    MiFlashlightController controllerFor(MiFlashlightLayout layout, MiFlashlightUi ui) {
        // Builds a fresh plugin controller on the given layout with the fixture's manager, so two
        // controllers can share one layout as in the drag test.
        return new MiFlashlightController(activity, layout, manager, ui, 0.5f);
    }

    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    static MiFlashlightLayout layoutOf(DynamicIslandContentView contentView) {
        // Takes the host view the module set as the island's view and returns its first child,
        // which must be the flashlight layout or the cast fails.
        return (MiFlashlightLayout) ((android.view.ViewGroup) contentView.getCurrentIslandData().getView()).getChildAt(0);
    }

    /**
     * Advances Robolectric's paused main looper by the given time and runs what falls due; 0 runs
     * only what is already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
