/*
 * The start: does the Xposed framework's part under Robolectric as the Android host. It loads the
 * module through java_init.list in the com.android.systemui process, then has the stand-in system
 * UI load its plugin and show, expand and collapse a flashlight island through hooked calls, and
 * the framework stand-in prints the module's log as it goes. Run it with the command in the README.
 */
package io.github.valvolin.hypertorchisland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.android.systemui.statusbar.notification.DynamicIslandPluginController;
import com.android.systemui.plugins.miui.dynamicisland.DynamicIslandData;

import java.time.Duration;

import miui.systemui.dagger.PluginComponentInitializer;
import miui.systemui.dynamicisland.event.DynamicIslandState;
import miui.systemui.dynamicisland.window.DynamicIslandWindowView;
import miui.systemui.dynamicisland.window.DynamicIslandWindowViewController;
import miui.systemui.flashlight.MiFlashlightManager;
import miui.systemui.plugins.PluginBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.xposed.XposedFramework;

@RunWith(RobolectricTestRunner.class)
public class TorchIslandExample {
    @Test
    public void showExpandAndCollapseFlashlightIsland() {
        ClassLoader loader = getClass().getClassLoader();
        XposedFramework framework = new XposedFramework(loader);
        framework.loadModule("com.android.systemui", false);
        framework.packageReady("com.android.systemui", loader);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DynamicIslandWindowView windowView = new DynamicIslandWindowView(activity);
        activity.setContentView(windowView);
        PluginComponentInitializer.setPluginComponent(new PluginComponentInitializer.PluginComponent(new MiFlashlightManager(100, 0.6f)));
        framework.call(new DynamicIslandPluginController(), "onPluginLoaded", new PluginBase(activity), activity, null);

        Notification notification = new Notification.Builder(activity, "flashlight_channel").build();
        Bundle extras = new Bundle();
        extras.putParcelable("miui.sbn", new StatusBarNotification("miui.systemui.plugin", "miui.systemui.plugin", 1, null,
                Process.myUid(), Process.myPid(), notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        DynamicIslandData data = new DynamicIslandData("flashlight", null, extras);
        Object contentView = framework.call(new DynamicIslandWindowViewController(windowView), "addDynamicIslandView", data, false);

        framework.call(contentView, "setState", new DynamicIslandState.Expanded());
        shadowOf(Looper.getMainLooper()).idle();
        framework.call(contentView, "setState", new DynamicIslandState.Small());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    }
}
