package io.github.valvolin.hypertorchisland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.android.systemui.controlcenter.policy.MiuiFlashlightControllerImpl;

import java.util.List;

import miui.systemui.dynamicisland.event.DynamicIslandState;
import miui.systemui.dynamicisland.window.DynamicIslandSafeguardsController;
import miui.systemui.dynamicisland.window.content.DynamicIslandContentView;
import miui.systemui.flashlight.MiFlashlightController;
import miui.systemui.flashlight.MiFlashlightManager;
import miui.systemui.flashlight.NotificationManager;
import miui.systemui.flashlight.ToggleChangeReceiver;
import miui.systemui.flashlight.effect.MiFlashlightUi;
import miui.systemui.flashlight.effect.MiFlashlightUiOpenGl;
import miui.systemui.flashlight.view.MiFlashlightLayout;
import miui.systemui.notification.focus.FocusNotificationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlashlightPluginTest {
    /**
     * Returns -1 when the key was never written, so a test can tell an unset flag apart from an
     * explicit 0 or 1.
     */
    static int setting(String name) {
        return Settings.Global.getInt(RuntimeEnvironment.getApplication().getContentResolver(), name, -1);
    }

    @Test
    public void islandLayoutSideEffects() {
        // The manager is built with 0.05f rather than the 0.6f of withPlugin(); with it, showView
        // below is expected to leave the UI progress at 0.15.
        IslandHost host = IslandHost.withPlugin(new MiFlashlightManager(100, 0.05f));
        MiFlashlightLayout layout = IslandHost.layoutOf(host.expandedFlashlight());
        MiFlashlightUi ui = new MiFlashlightUi();
        MiFlashlightController controller = host.controllerFor(layout, ui);
        ContentResolver resolver = host.activity.getContentResolver();
        // The flag is set to 1 first so that the 0 checked after onStart shows the hooked start
        // cleared it.
        Settings.Global.putInt(resolver, "mi_flashlight_is_flashlight_show", 1);

        host.call(controller, "onStart");
        assertSame(layout.getContext(), controller.getContext());
        assertEquals(0, setting("mi_flashlight_is_flashlight_show"));

        // Both backgrounds are set first so that the nulls checked after showView show the hook
        // removed them and did not just find them empty.
        layout.setBackground(new ColorDrawable(0xff000000));
        layout.getChildAt(0).setBackground(new ColorDrawable(0xff000000));
        host.call(layout, "showView");
        assertNull(layout.getBackground());
        assertNull(layout.getChildAt(0).getBackground());
        assertEquals(1, layout.resumeCount);
        assertEquals(0.15f, ui.getProgress(), 0f);

        // Disabling the status bar is expected to do nothing for the layout the island attached,
        // while a plain layout made outside the island still disables it.
        host.call(layout, "disableStatusBar");
        assertFalse(layout.statusBarDisabled);
        MiFlashlightLayout controlCenterLayout = new MiFlashlightLayout(host.activity);
        host.call(controlCenterLayout, "disableStatusBar");
        assertTrue(controlCenterLayout.statusBarDisabled);
        assertEquals(324, ((Number) host.call(controller, "getSeekBarTouchLength")).intValue());

        FrameLayout parent = new FrameLayout(host.activity);
        TextureView texture = new TextureView(host.activity);
        View glView = new View(host.activity);
        parent.addView(texture);
        parent.addView(glView);
        layout.addView(parent);
        // The GL view shares a parent with a TextureView; the hooked init is expected to make that
        // sibling non-opaque so the island behind it shows through.
        host.call(new MiFlashlightUiOpenGl(), "init", host.activity, null, glView, 1, 1);
        assertFalse(texture.isOpaque());
    }

    @Test
    public void dragToZeroRewritesOperationsAndClosesOnCollapse() {
        IslandHost host = IslandHost.withPlugin();
        DynamicIslandContentView contentView = host.expandedFlashlight();
        MiFlashlightUi ui = new MiFlashlightUi();
        MiFlashlightController controller = host.controllerFor(IslandHost.layoutOf(contentView), ui);
        host.call(controller, "onStart");
        MiuiFlashlightControllerImpl systemUi = new MiuiFlashlightControllerImpl();

        // Holding the slider down marks a drag in progress; the settings written by
        // setFlashlightStatus below are what the test reads during that drag.
        host.call(controller.seekBarOnTouchListener, "doTouch", IslandHost.touch(MotionEvent.ACTION_DOWN, 0f, 0f));
        host.call(controller, "setFlashlightStatus", 0.4f);
        assertEquals(1, setting("mi_flashlight_is_torch_on"));
        host.call(controller, "setFlashlightStatus", 0f);
        assertEquals(0, setting("mi_flashlight_is_torch_on"));
        assertEquals(0f, controller.flashlightStatus, 0f);
        // A negative value is clamped to 0 for the drawn UI, while the controller's own uiProgress
        // field is expected to hold -1.
        host.call(controller, "updateFlashlightUi", -0.2f);
        assertEquals(0f, ui.getProgress(), 0f);
        assertEquals(-1f, controller.uiProgress, 0f);
        // While the seek bar is hidden its progress stays at 0; once it is visible the same 0.42
        // is set as 42, that is 0.42 of a 100-step bar.
        controller.getSeekbar().setVisibility(View.GONE);
        host.call(controller, "updateSeekBarProcess", 0.42f);
        assertEquals(0, controller.getSeekbar().getProgress());
        controller.getSeekbar().setVisibility(View.VISIBLE);
        host.call(controller, "updateSeekBarProcess", 0.42f);
        assertEquals(42, controller.getSeekbar().getProgress());

        // A second controller on the same layout drags to 0.5 while the first drag, which reached
        // zero, is still down; the three system UI calls then pass operations 0, 1 and 2 and are
        // expected to be recorded as 3, 3 and 2.
        MiFlashlightController other = host.controllerFor(IslandHost.layoutOf(contentView));
        host.call(other.seekBarOnTouchListener, "doTouch", IslandHost.touch(MotionEvent.ACTION_DOWN, 0f, 0f));
        host.call(other, "setFlashlightStatus", 0.5f);
        host.call(systemUi, "handleFocusNotificationOrStatus", false, 0, Process.myUserHandle());
        host.call(systemUi, "handleFocusNotificationOrStatus", true, 1, Process.myUserHandle());
        host.call(systemUi, "handleFocusNotificationOrStatus", true, 2, Process.myUserHandle());
        assertEquals(List.of(3, 3, 2), systemUi.operations);

        // Releasing the drag and collapsing the island must send one closing toggle broadcast to
        // the plugin package with open set to false and operation 0, read as the last intent sent.
        host.call(controller.seekBarOnTouchListener, "doTouch", IslandHost.touch(MotionEvent.ACTION_UP, 0f, 0f));
        host.setState(contentView, new DynamicIslandState.Small());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent close = sent.get(sent.size() - 1);
        assertEquals("miui.systemui.action.ACTION_TOGGLE_FLASHLIGHT", close.getAction());
        assertEquals("miui.systemui.plugin", close.getPackage());
        assertFalse(close.getBooleanExtra("flashlight_is_open_or_close", true));
        assertEquals(0, close.getIntExtra("notification_operation", -1));
        // After the close, operation 0 is recorded as passed, so the rewrite seen during the drag
        // no longer applies.
        host.call(systemUi, "handleFocusNotificationOrStatus", false, 0, Process.myUserHandle());
        assertEquals(List.of(3, 3, 2, 0), systemUi.operations);
    }

    @Test
    public void notificationRulesWhileTorchIslandShows() {
        IslandHost host = IslandHost.withPlugin();
        // With the plugin loaded and no island yet, both notification calls are expected to be
        // swallowed, so neither counter moves.
        NotificationManager notifications = new NotificationManager();
        host.call(notifications, "showNotification", host.activity);
        host.call(notifications, "closeNotification", host.activity);
        assertEquals(0, notifications.shown + notifications.closed);

        // The same call writes 1 while no island shows and 0 once the flashlight island is
        // expanded.
        host.call(ToggleChangeReceiver.Companion, "saveFlashlightShowStatus", host.activity, true);
        assertEquals(1, setting("mi_flashlight_is_flashlight_show"));
        DynamicIslandContentView contentView = host.expandedFlashlight();
        host.call(ToggleChangeReceiver.Companion, "saveFlashlightShowStatus", host.activity, true);
        assertEquals(0, setting("mi_flashlight_is_flashlight_show"));

        FocusNotificationController focus = new FocusNotificationController();
        Bundle focusParam = new Bundle();
        focusParam.putString("miui.focus.param", "{\"miui_flashlight\":{}}");
        // A focus notification whose param holds a miui_flashlight key gets the firstFloat extra
        // set to true; the music notification below gets no such key and still reaches the
        // original method, which stores it in added.
        StatusBarNotification flashlight = IslandHost.sbn("com.android.systemui", "torch", focusParam);
        host.call(focus, "addDynamicIslandView", new Object(), flashlight);
        assertTrue(flashlight.getNotification().extras.getBoolean("miui.island.firstFloat"));
        StatusBarNotification music = IslandHost.sbn("com.example.music", "media", new Bundle());
        host.call(focus, "addDynamicIslandView", new Object(), music);
        assertFalse(music.getNotification().extras.containsKey("miui.island.firstFloat"));
        assertSame(music, focus.added);

        // Without a flashlight big island the delayed collapse runs once; with the flashlight
        // content view set as the big island state a second delayed collapse adds none, so the
        // count stays at 1.
        DynamicIslandSafeguardsController safeguards = new DynamicIslandSafeguardsController(host.windowView);
        host.call(safeguards, "delayCollapsed", 3000L);
        assertEquals(1, safeguards.collapses);
        host.windowView.setCurrentBigIslandState(contentView);
        host.call(safeguards, "delayCollapsed", 3000L);
        assertEquals(1, safeguards.collapses);
    }
}
