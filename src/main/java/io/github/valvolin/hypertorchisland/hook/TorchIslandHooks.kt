/*
 * Installs method hooks into the system UI process and its dynamically loaded plugin so that
 * flashlight notifications show as a custom island built from TorchIslandHostView and
 * TorchIslandFakeView. installSystemUi hooks plugin loading. Once a plugin object appears,
 * onPluginAvailable resolves PluginTargets, and installPluginHooks wires the data, sizing, touch
 * and flashlight-controller hooks. Host and fake views are cached per island key, and flashlight
 * controllers are mapped to their layouts. A DragState per controller records seek-bar gestures,
 * so that dragging the brightness to zero rewrites notification show and cancel operations and,
 * when the island collapses with the torch off, closes it. releaseForReload drops this state
 * before hooks are installed again.
 */
package io.github.valvolin.hypertorchisland.hook

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.Region
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import io.github.valvolin.hypertorchisland.ui.TorchIslandFakeView
import io.github.valvolin.hypertorchisland.ui.TorchIslandHostView
import io.github.valvolin.hypertorchisland.ui.TorchIslandRegistry
import io.github.valvolin.hypertorchisland.ui.TorchIslandSpecs
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.HashMap
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import unnamed.ChainHooker
import unnamed.DelegatingHooker
import unnamed.DispatchHooker
import unnamed.DispatchRunnable
import unnamed.HookDispatcher
import unnamed.HookRunnable
import unnamed.ModuleSupplier
import unnamed.PluginHooker
import unnamed.RoutingHooker

/**
 * Holds the hook bodies and the state they share. The hook installer and both loggers are
 * injected, so every install and log goes through them.
 */
internal class TorchIslandHooks(
    private val hooks: ReloadableHooks,
    private val logInfo: (String) -> Unit,
    private val logError: (String, Throwable) -> Unit,
) {
    /**
     * Written from the plugin object's class loader in onPluginAvailable, or from the caller in
     * installSystemUi. It is readable from outside but written only inside this class.
     */
    @Volatile
    var pluginClassLoader: ClassLoader? = null
        private set
    /**
     * Filled from an explicit onPluginLoaded argument, from PluginBase.getPluginContext by
     * reflection, or lazily from an island view in resolvePluginContextFallback. The sizing hooks
     * fall back to a view context while it is still null.
     */
    @Volatile
    var pluginContext: Context? = null
        private set
    /**
     * Stops the getContent hook from trying to install again. It is set only after every install
     * group in installPluginHooks has returned.
     */
    @Volatile
    private var pluginHooksInstalled = false
    /**
     * True after setSeekbar decided that strength is unsupported. It turns off the vertical-drag
     * claim in onIntercept and is pushed into each cached fake view.
     */
    @Volatile
    private var fallbackSwitchMode = false
    /**
     * Targets from the last successful resolve. onPluginAvailable compares its class loader to
     * skip a repeat install, and findContentView reads its content-view class.
     */
    private var pluginTargets: PluginTargets? = null
    /**
     * One host view per island key, reused across add and update calls so the same instance is
     * handed back. It is released and cleared in releaseForReload.
     */
    private val hostViewsByKey = HashMap<String, TorchIslandHostView>()
    /**
     * Fake views under the same keys as the host views; setSeekbar updates their fallback mode in
     * bulk.
     */
    private val fakeViewsByKey = HashMap<String, TorchIslandFakeView>()
    /**
     * Created on first use; only the reload re-post uses it, to run the broadcast on the main
     * thread.
     */
    private val mainHandler: Handler by lazy(ModuleSupplier(0) as () -> Handler)
    /**
     * Weak keys let a detached flashlight layout be collected together with its entry.
     * synchronizedMap locks single calls only; iterating needs a lock on the map itself.
     */
    private val controllerByLayout = Collections.synchronizedMap(WeakHashMap<View, Any>())
    /**
     * Gesture state per flashlight controller. It is created on the first doTouch or
     * setFlashlightStatus call for a controller whose layout is registered.
     */
    private val dragStates = Collections.synchronizedMap(WeakHashMap<Any, DragState>())
    /**
     * The last touch interactor seen in onIntercept, held weakly so the host view's press-reset
     * callback can reach it without keeping it alive.
     */
    @Volatile
    private var latestTouchInteractorRef: WeakReference<Any>? = null

    /**
     * Hooks the system UI side first. When a plugin loader is passed in, the plugin hooks are
     * installed at once and the torch notification is posted again if the torch setting is on.
     */
    fun installSystemUi(loader: ClassLoader, pluginClassLoader: ClassLoader? = null, pluginContext: Context? = null) {
        val targets = PluginTargetResolver.resolveSystemUi(loader)
        // This path carries the context argument, so pluginContext is taken directly from it.
        hooks.install(targets.onPluginLoadedMethod, "sysui.onPluginLoaded", ChainHooker(2).also { it.hooks = this })
        // An optional second route to the plugin object. It reads the plugin out of the controller
        // after getContent runs, for as long as the plugin hooks are not yet in.
        targets.getContentMethod?.let { method ->
            hooks.install(method, "sysui.getContent", DispatchHooker(1).also { it.hooks = this; it.targets = targets })
        }
        targets.handleFocusNotificationMethod?.let { method ->
            hooks.install(method, "sysui.flashlightCtrl.handleFocusNotification", ChainHooker(3).also { it.hooks = this })
        }
        logInfo("SystemUI plugin bridge hooks installed")
        // Without a loader the plugin hooks wait for onPluginLoaded or getContent to supply one.
        if (pluginClassLoader != null) {
            this.pluginClassLoader = pluginClassLoader
            this.pluginContext = pluginContext
            installPluginHooks(pluginClassLoader)
            resendFlashlightIslandAfterReload()
        }
    }

    /**
     * Each host view's releaseNow runs before the maps are emptied, so views and controllers from
     * the old plugin are not reused. pluginHooksInstalled and pluginTargets are left as they are.
     */
    fun releaseForReload() {
        hostViewsByKey.values.forEach { it.releaseNow() }
        hostViewsByKey.clear()
        fakeViewsByKey.clear()
        controllerByLayout.clear()
        dragStates.clear()
        latestTouchInteractorRef = null
    }

    /**
     * Synchronized so that concurrent callers install one after another. A resolve failure is
     * logged and leaves pluginHooksInstalled false, so the getContent hook tries again on its next
     * call.
     */
    @Synchronized
    private fun installPluginHooks(loader: ClassLoader) {
        val targets = runCatching { PluginTargetResolver.resolvePlugin(loader) }
                .onFailure { logError("Failed to resolve MIUISystemUIPlugin targets", it) }
                .getOrNull()
                ?: return
        // Stored before any install so that findContentView and onPluginAvailable already see the
        // new targets.
        pluginTargets = targets
        installDynamicIslandDataHooks(targets)
        installLayoutAndSizingHooks(targets)
        installTouchAndClickHooks(targets)
        installFlashlightSideEffectHooks(targets)
        // Reached only when all four install groups returned without throwing.
        pluginHooksInstalled = true
        logInfo("MIUISystemUIPlugin hooks installed (loader=${loader.javaClass.simpleName})")
    }

    private fun installDynamicIslandDataHooks(targets: PluginTargets) {
        // Acts on flashlight data only. It looks up or creates the host and fake views for the
        // island key and writes them into the data before the original add or update runs, so the
        // original works with these views. With no plugin context and no view on the data, the
        // data is left untouched.
        val onDataChanged = HookDispatcher(6).also { it.primary = this; it.secondary = targets }
        // onDataChanged runs before proceed in both hooks, so the original already sees the
        // replaced views.
        hooks.install(targets.addDynamicIslandViewMethod, "plugin.windowCtrl.add", DelegatingHooker(1).also { it.delegate = onDataChanged })
        hooks.install(targets.updateDynamicIslandViewMethod, "plugin.windowCtrl.update", DelegatingHooker(0).also { it.delegate = onDataChanged })
    }

    private fun installLayoutAndSizingHooks(targets: PluginTargets) {
        // For flashlight data, this replaces the expanded size with a fixed 216 x 292 dp box
        // centred horizontally and returns null without running the original. Example: at density
        // 3 on a 1080 px screen, the box is 648 x 876 px and the margin is (1080 - 648) / 2 = 216
        // px.
        hooks.install(targets.updateExpandedSizeMethod, "plugin.baseContent.updateExpandedSize", PluginHooker(5).also { it.targets = targets; it.hooks = this })
        // The original computes the radius first. For flashlight islands in, or just leaving, an
        // expanded-like state, the result becomes half the span between the first two arguments,
        // capped at the spec corner radius. Example: with arguments 0 and 100 the half is 50, so a
        // 40 px spec gives 40. A negative span gives 0.
        hooks.install(targets.containerClipRadiusMethod, "plugin.propertyUpdater.clipRadius", PluginHooker(6).also { it.targets = targets; it.hooks = this })
        // After the state change, the host view inside this content view, found by depth-first
        // search, is told to sync. Views of other islands are untouched.
        hooks.install(targets.setStateMethod, "plugin.baseContent.setState", PluginHooker(7).also { it.targets = targets; it.hooks = this })
    }

    private fun installTouchAndClickHooks(targets: PluginTargets) {
        // Returns null instead of running the original when the island is the flashlight, its
        // state is expanded-like, and the window's current expanded state is this very content
        // view.
        hooks.install(targets.onIslandClickMethod, "plugin.contentView.onIslandClick", PluginHooker(8).also { it.targets = targets; it.hooks = this })
        // Records the interactor for later press resets. Gesture handling is adjusted only while
        // the expanded island holds flashlight data.
        hooks.install(targets.onInterceptTouchEventMethod, "plugin.touchInteractor.onIntercept", PluginHooker(9).also { it.targets = targets; it.hooks = this })
    }

    private fun installFlashlightSideEffectHooks(targets: PluginTargets) {
        // For registered island layouts, disable and enable status bar calls return null and skip
        // the original; other layouts run normally.
        hooks.install(targets.disableStatusBarMethod, "plugin.flashlightLayout.disableStatusBar", RoutingHooker(0))
        // For island layouts, the controller's context is switched to the layout's context and the
        // controller is remembered before onStart runs. After onStart, the show-flag setting is
        // cleared.
        hooks.install(targets.controllerStartMethod, "plugin.flashlightCtrl.onStart", PluginHooker(13).also { it.targets = targets; it.hooks = this })
        // After showView on an island layout, backgrounds are removed, resume is called directly
        // when no animation is needed, and the UI progress is set from the current strength.
        hooks.install(targets.layoutShowViewMethod, "plugin.flashlightLayout.showView", PluginHooker(14).also { it.targets = targets; it.hooks = this })
        // Tracks each seek-bar gesture per controller. DOWN starts a fresh gesture and clears all
        // zero markers. UP or CANCEL ends it and, if zero was touched but the bar was then raised
        // again, opens a TORCH_GESTURE_SETTLE_MS window.
        hooks.install(targets.seekBarTouchDoTouchMethod, "plugin.flashlightSeekBar.doTouch", PluginHooker(0).also { it.targets = targets; it.hooks = this })
        // Marks draggedToZero when a drag reaches progress 0 or below, and clears it when progress
        // rises above 0. touchedZeroInGesture stays set until the next DOWN or reset. The torch-on
        // setting is written from the sign of progress before the original runs.
        hooks.install(targets.controllerSetFlashlightStatusMethod, "plugin.flashlightCtrl.setFlashlightStatus", PluginHooker(1).also { it.targets = targets; it.hooks = this })
        // While a drag is active or the torch was left at zero, only the UI progress is set, with
        // negatives clamped to 0, and the original UI update is skipped.
        hooks.install(targets.controllerUpdateFlashlightUiMethod, "plugin.flashlightCtrl.updateFlashlightUi", PluginHooker(2).also { it.targets = targets; it.hooks = this })
        // Uses the same gate as updateFlashlightUi but drives the ProgressBar directly. Example:
        // max 100 and progress 0.42 give 42. A GONE bar is left as it is.
        hooks.install(targets.controllerUpdateSeekBarProcessMethod, "plugin.flashlightCtrl.updateSeekBarProcess", PluginHooker(3).also { it.targets = targets; it.hooks = this })
        hooks.install(targets.enableStatusBarMethod, "plugin.flashlightLayout.enableStatusBar", RoutingHooker(1))
        // While any cached host view is attached and shown, the second argument is forced to
        // false; otherwise the call passes through unchanged.
        hooks.install(targets.saveFlashlightShowStatusMethod, "plugin.toggleReceiver.saveShowStatus", ChainHooker(0).also { it.hooks = this })
        // This target and the safeguards target are optional; when one is missing, this is only
        // logged.
        val focusCtrlAddIslandViewMethod = targets.focusCtrlAddIslandViewMethod
        if (focusCtrlAddIslandViewMethod != null) {
            hooks.install(focusCtrlAddIslandViewMethod, "plugin.focusCtrl.addDynamicIslandView", ChainHooker(1).also { it.hooks = this })
        } else {
            logInfo("FocusNotificationController.addDynamicIslandView not found")
        }
        val safeguardsDelayCollapsedMethod = targets.safeguardsDelayCollapsedMethod
        if (safeguardsDelayCollapsedMethod != null) {
            // Skips the delayed collapse while the expanded or big-island state holds flashlight
            // data.
            hooks.install(safeguardsDelayCollapsedMethod, "plugin.safeguards.delayCollapsed", PluginHooker(4).also { it.targets = targets; it.hooks = this })
        } else {
            logInfo("DynamicIslandSafeguardsController.delayCollapsed not found")
        }
        // Both notification-manager methods are replaced outright: every call returns null without
        // running the original.
        hooks.install(targets.showNotificationMethod, "plugin.notifMgr.showNotification", RoutingHooker(3))
        hooks.install(targets.closeNotificationMethod, "plugin.notifMgr.closeNotification", RoutingHooker(2))
        // For island layouts with strength support, the switch Lottie view and the bottom draw-up
        // view are hidden and the original is skipped. Otherwise the original runs with false, the
        // switch is re-laid out as a fallback square, the switch status is forced to true, and the
        // draw-up view is hidden.
        hooks.install(targets.controllerSetSwitchLottieMethod, "plugin.flashlightCtrl.setSwitchLottie", PluginHooker(10).also { it.targets = targets; it.hooks = this })
        // For island layouts on an emulator, strength is treated as supported, and the manager's
        // max strength is raised to 100 if it was lower. The original then runs with the decided
        // flag, and fallback mode is derived from it and pushed to every cached fake view.
        hooks.install(targets.controllerSetSeekbarMethod, "plugin.flashlightCtrl.setSeekbar", PluginHooker(11).also { it.targets = targets; it.hooks = this })
        // Optional target. For island layouts, the touch length becomes 108 dp, which matches the
        // container height set in adaptSeekbarForIsland. Without any context, the original value
        // is used.
        targets.controllerGetSeekBarTouchLengthMethod?.let { method ->
            hooks.install(method, "plugin.flashlightCtrl.seekBarTouchLength", PluginHooker(12).also { it.targets = targets; it.hooks = this })
        }
        // Optional target. The island check is taken before init runs. Afterwards, every
        // TextureView among the parent's direct children is made non-opaque, so transparent GL
        // pixels blend with what lies behind them.
        val uiOpenGlInitMethod = targets.uiOpenGlInitMethod
        if (uiOpenGlInitMethod != null) {
            hooks.install(uiOpenGlInitMethod, "plugin.flashlightUiOpenGl.init", ChainHooker(4).also { it.hooks = this })
        } else {
            logInfo("MiFlashlightUiOpenGl.init not found")
        }
    }

    /**
     * Used only while pluginContext is null. It caches the context of the island's current view,
     * so later calls find it directly.
     */
    private fun resolvePluginContextFallback(targets: PluginTargets, data: Any): Context? {
        val view = targets.dataGetViewMethod.invoke(data) as? View
        val context = view?.context
        if (context != null) {
            pluginContext = context
            return context
        }
        return null
    }

    /**
     * Records the plugin's loader and context, then installs the plugin hooks unless they are
     * already in for this same loader. A different loader triggers a fresh install.
     */
    private fun onPluginAvailable(plugin: Any, explicitContext: Context?) {
        val loader = plugin.javaClass.classLoader ?: return
        pluginClassLoader = loader
        if (explicitContext != null) {
            pluginContext = explicitContext
        } else if (pluginContext == null) {
            pluginContext = runCatching {
                Class.forName("miui.systemui.plugins.PluginBase", false, loader).getDeclaredMethod("getPluginContext").invoke(plugin) as? Context
            }.getOrNull()
        }
        if (pluginHooksInstalled && pluginTargets?.pluginClassLoader === loader) {
            return
        }
        installPluginHooks(loader)
    }

    /**
     * Sets the coordinator's user-expanded flag once, only when the content view is expanded-like
     * and not yet marked. The outside-tap update is then posted to the view's queue rather than
     * run inline.
     */
    private fun markAsUserExpanded(targets: PluginTargets, contentView: View) {
        val state = runCatching { targets.getStateMethod.invoke(contentView) }.getOrNull() ?: return
        if (!isExpandedLike(targets, state)) return
        val coordinator = runCatching { targets.getEventCoordinatorMethod.invoke(contentView) }.getOrNull() ?: return
        val userExpanded = runCatching { targets.getUserExpandedMethod.invoke(coordinator) as? Boolean }.getOrNull()
        if (userExpanded == true) return
        runCatching { targets.setUserExpandedMethod.invoke(coordinator, true) }
                .onFailure { logError("Failed to mark flashlight island as user expanded", it) }
        contentView.post(HookRunnable().also { it.hooks = this; it.targets = targets; it.view = contentView })
    }

    /**
     * Makes the switch a square anchored bottom-centre. Its side is the larger of the current
     * width and height, or the spec fallback size when that is not positive. Example: params of
     * 120 x 96 give 120; WRAP_CONTENT x MATCH_PARENT (-2, -1) gives -1, so the fallback size is
     * used.
     */
    private fun applyFallbackSwitchLayout(layout: View, switch: View) {
        val ctx = layout.context
        val lp = switch.layoutParams
        var size = max(lp?.width ?: 0, lp?.height ?: 0)
        if (size <= 0) size = TorchIslandSpecs.fallbackSwitchSizePx(ctx)
        switch.visibility = View.VISIBLE
        switch.layoutParams = FrameLayout.LayoutParams(size, size, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
            bottomMargin = TorchIslandSpecs.fallbackSwitchMarginBottomPx(ctx, size)
        }
        switch.requestLayout()
    }

    private fun clearFlashlightShowFlag(context: Context?) {
        if (context == null) return
        runCatching { Settings.Global.putInt(context.contentResolver, "mi_flashlight_is_flashlight_show", 0) }
                .onFailure { logError("Failed to clear mi_flashlight_is_flashlight_show", it) }
    }

    /**
     * Clears the background of the layout and of each direct child only; deeper descendants keep
     * theirs. A view that is not a ViewGroup is ignored.
     */
    private fun clearFlashlightLayoutBackground(view: View?) {
        (view as? ViewGroup)?.let { layout ->
            layout.background = null
            val count = layout.childCount
            repeat(count) { index -> layout.getChildAt(index).background = null }
        }
    }

    /**
     * Passes a region to the coordinator's expand-gesture handler: the view's on-screen rect when
     * enabled, or an empty region when disabled. If enabling finds the view not visible or
     * zero-sized, nothing is sent.
     */
    private fun updateOutsideTapMonitor(targets: PluginTargets, view: View, enabled: Boolean) {
        runCatching {
            val coordinator = targets.getEventCoordinatorMethod.invoke(view) ?: return
            val region = Region()
            if (enabled) {
                val rect = Rect()
                if (!view.getGlobalVisibleRect(rect) || rect.isEmpty) return
                region.set(rect)
            }
            targets.handleExpandGestureListenerMethod.invoke(coordinator, region)
        }.onFailure { logError("Failed to update outside tap monitor", it) }
    }

    /**
     * The coordinator field holds a wrapper with a no-argument get(), whose result is the tracker
     * to reset. A missing link stops quietly, and any exception is discarded.
     */
    private fun resetExpandedPress(targets: PluginTargets, interactor: Any) {
        runCatching {
            val coordinator = targets.touchEventCoordinatorField.get(interactor) ?: return@runCatching
            val getter = coordinator.javaClass.methods.firstOrNull { it.name == "get" && it.parameterCount == 0 }
                    ?: return@runCatching
            val tracker = getter.invoke(coordinator) ?: return@runCatching
            targets.eventCoordinatorResetPressMethod.invoke(tracker, false, false, true)
        }
    }

    private fun resetLatestExpandedPress(targets: PluginTargets) {
        latestTouchInteractorRef?.get()?.let { resetExpandedPress(targets, it) }
    }

    /**
     * A layout counts as off when its controller's gesture ended at zero, or when the switch
     * status getter returns exactly false. An unknown controller, or a null or failed status read,
     * means not off.
     */
    private fun isTorchTurnedOffForLayout(targets: PluginTargets, layout: View): Boolean {
        val controller = controllerByLayout[layout] ?: return false
        val state = dragStates[controller]
        if (state?.draggedToZero == true) return true
        return runCatching { targets.controllerGetSwitchStatusMethod.invoke(controller) as? Boolean }.getOrNull() == false
    }

    /**
     * True only when the window view's current expanded state is this very view, compared by
     * identity.
     */
    private fun isIslandCurrentlyExpanded(targets: PluginTargets, view: View?): Boolean {
        val coordinator = view?.let { runCatching { targets.getEventCoordinatorMethod.invoke(it) }.getOrNull() } ?: return false
        val windowView = runCatching { targets.coordinatorGetWindowViewMethod.invoke(coordinator) }.getOrNull() ?: return false
        val currentState = runCatching { targets.getCurrentExpandedStateMethod.invoke(windowView) }.getOrNull()
        return currentState != null && currentState === view
    }

    /**
     * Follows interactor, then window view, then current expanded state, then its island data,
     * returning false at any missing link.
     */
    private fun isTorchCurrentlyExpanded(targets: PluginTargets, interactor: Any): Boolean {
        val windowView = targets.touchWindowViewField.get(interactor) ?: return false
        val expandedState = targets.getCurrentExpandedStateMethod.invoke(windowView) ?: return false
        val data = targets.getCurrentIslandDataMethod.invoke(expandedState) ?: return false
        return isFlashlightIsland(targets, data)
    }

    /**
     * Walks up to the nearest base-content-view ancestor and reports that ancestor's state;
     * ancestors beyond it are not checked. With no such ancestor, the result is false.
     */
    private fun isAncestorExpanded(targets: PluginTargets, view: View): Boolean {
        var parent = view.parent
        while (parent != null) {
            if (targets.baseContentViewClass.isInstance(parent)) {
                return isExpandedLike(targets, targets.getStateMethod.invoke(parent))
            }
            parent = parent.parent
        }
        return false
    }

    /**
     * Unlike isAncestorExpanded, this starts at the view itself, and it returns null while no
     * plugin targets exist.
     */
    private fun findContentView(view: View?): View? {
        var current = view
        while (current != null) {
            if (pluginTargets?.baseContentViewClass?.isInstance(current) == true) return current
            current = current.parent as? View
        }
        return null
    }

    /**
     * A depth-first search that checks the view itself before its children and returns the first
     * host view found.
     */
    private fun findHostView(view: View): TorchIslandHostView? {
        if (view is TorchIslandHostView) return view
        if (view !is ViewGroup) return null
        repeat(view.childCount) { index -> findHostView(view.getChildAt(index))?.let { return it } }
        return null
    }

    /**
     * A new fake view takes the current fallback mode only when it is created; later changes reach
     * it through the setSeekbar hook.
     */
    private fun getOrCreateFakeView(context: Context, islandKey: String): TorchIslandFakeView = fakeViewsByKey.getOrPut(islandKey) {
        TorchIslandFakeView(context).apply { setFallback(fallbackSwitchMode) }
    }

    /**
     * Builds the host view with callbacks that create and dismiss the flashlight layout through
     * the manager, report whether the enclosing content view is expanded, and reset the last
     * press. The fifth callback clears the tap region and closes the island when the torch is off
     * for that layout. The sixth marks the island as user-expanded and sets the tap region.
     */
    private fun getOrCreateHostView(targets: PluginTargets, context: Context, islandKey: String): TorchIslandHostView {
        hostViewsByKey[islandKey]?.let { return it }
        val hostView = TorchIslandHostView(
                context,
                asFunction<(Context) -> View>(HookDispatcher(0).also { it.primary = this; it.secondary = targets }),
                asFunction<(Int) -> Unit>(HookDispatcher(1).also { it.primary = this; it.secondary = targets }),
                asFunction<(View) -> Boolean>(HookDispatcher(2).also { it.primary = this; it.secondary = targets }),
                asFunction<() -> Unit>(HookDispatcher(3).also { it.primary = this; it.secondary = targets }),
                asFunction<(View) -> Unit>(HookDispatcher(4).also { it.primary = this; it.secondary = targets }),
                asFunction<(View) -> Unit>(HookDispatcher(5).also { it.primary = this; it.secondary = targets }),
                logError,
        )
        hostViewsByKey[islandKey] = hostView
        return hostView
    }

    /**
     * Checks both the expanded state and the big-island state of the safeguards' window view;
     * either one holding flashlight data is enough. Reflection failures count as an absent state.
     */
    private fun isTorchIslandShowing(targets: PluginTargets, safeguards: Any?): Boolean {
        val windowView = targets.safeguardsWindowViewField.get(safeguards) ?: return false
        val expandedState = runCatching { targets.getCurrentExpandedStateMethod.invoke(windowView) }.getOrNull()
        val bigIslandState = runCatching { targets.getCurrentBigIslandStateMethod.invoke(windowView) }.getOrNull()
        return listOfNotNull(expandedState, bigIslandState).any { state ->
            val data = runCatching { targets.getCurrentIslandDataMethod.invoke(state) }.getOrNull()
            isFlashlightIsland(targets, data)
        }
    }

    /**
     * Reads the controller's current-plugin holder object, calls its getValue(), and takes the
     * private plugin field from the result. Any missing step returns null.
     */
    private fun extractPluginFromController(controller: Any?, targets: SystemUiTargets): Any? {
        if (controller == null) return null
        val pluginField = targets.currentPluginField ?: return null
        val liveData = runCatching { pluginField.get(controller) }.getOrNull() ?: return null
        val getValue = liveData.javaClass.methods.firstOrNull { it.name == "getValue" && it.parameterCount == 0 } ?: return null
        val holder = runCatching { getValue.invoke(liveData) }.getOrNull() ?: return null
        val field = runCatching { holder.javaClass.getDeclaredField("plugin").also { it.isAccessible = true } }.getOrNull() ?: return null
        return runCatching { field.get(holder) }.getOrNull()
    }

    /**
     * Reads the slop through the interactor's constants object and a getValue() wrapper. Any
     * missing link or non-Int value gives 24 px.
     */
    private fun readTouchSlop(targets: PluginTargets, interactor: Any): Float {
        val constants = targets.touchConstantsField.get(interactor) ?: return DEFAULT_TOUCH_SLOP_PX
        val touchSlopValue = targets.touchConstantsGetTouchSlopMethod.invoke(constants) ?: return DEFAULT_TOUCH_SLOP_PX
        val getter = touchSlopValue.javaClass.methods.firstOrNull { it.name == "getValue" && it.parameterCount == 0 } ?: return DEFAULT_TOUCH_SLOP_PX
        val value = getter.invoke(touchSlopValue) as? Int ?: return DEFAULT_TOUCH_SLOP_PX
        return value.toFloat()
    }

    /**
     * Returns true if any controller is at zero, is mid-drag after touching zero, or is inside its
     * settle window. As a side effect, inactive states that are not dragging are reset, so an
     * expired settle window is cleared here. The loop holds the map's own lock, as synchronizedMap
     * requires for iteration.
     */
    private fun isTorchOffByDragToZero(): Boolean {
        val now = System.currentTimeMillis()
        var active = false
        synchronized(dragStates) {
            for (state in dragStates.values) {
                if (state.draggedToZero || (state.isDragging && state.touchedZeroInGesture) || state.preserveNotificationUntilMs > now) {
                    active = true
                    continue
                }
                if (!state.isDragging) {
                    state.touchedZeroInGesture = false
                    state.preserveNotificationUntilMs = 0L
                }
            }
        }
        return active
    }

    /**
     * Reads the torch-on setting that setFlashlightStatus writes. When the setting is 1, a resend
     * toggle broadcast is posted to the main thread; a read failure counts as off.
     */
    private fun resendFlashlightIslandAfterReload() {
        val context = pluginContext ?: return
        val enabled = runCatching { Settings.Global.getInt(context.contentResolver, SETTING_TORCH_ON, 0) == 1 }.getOrNull() ?: false
        if (enabled) {
            mainHandler.post(DispatchRunnable(0).also { it.target = this; it.view = context })
        }
    }

    /**
     * Addressed to the plugin package explicitly, with the open flag and the operation carried as
     * extras. A send failure is only logged.
     */
    private fun sendFlashlightToggleBroadcast(context: Context, open: Boolean, operation: Int) {
        runCatching {
            val intent = Intent(ACTION_TOGGLE_FLASHLIGHT).apply {
                `package` = PLUGIN_PKG
                putExtra("flashlight_is_open_or_close", open)
                putExtra("notification_operation", operation)
            }
            context.sendBroadcast(intent)
        }.onFailure { logError("Failed to send flashlight toggle broadcast", it) }
    }

    /**
     * Clears all drag markers first, so handleFocusNotification no longer rewrites the cancel
     * operation. The application context from ActivityThread is preferred, with the layout context
     * as a fallback. A failed show-flag write is ignored, and the broadcast is still sent.
     */
    private fun sendCloseFlashlightIslandBroadcast(context: Context) {
        clearDragToZero()
        runCatching {
            val application = runCatching {
                Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context
            }.getOrNull()
            val target = application ?: context
            runCatching { Settings.Global.putInt(target.contentResolver, "mi_flashlight_is_flashlight_show", 0) }
            sendFlashlightToggleBroadcast(target, false, OP_CANCEL)
        }.onFailure { logError("Failed to close flashlight island notification on collapse while torch off", it) }
    }

    /**
     * Resets every controller's zero markers and settle window, but not isDragging.
     */
    private fun clearDragToZero() { synchronized(dragStates) { dragStates.values.forEach { state -> state.draggedToZero = false; state.touchedZeroInGesture = false; state.preserveNotificationUntilMs = 0L } } }

    /**
     * Resizes the seek-bar container to 7 x 108 dp with a 22 dp bottom margin, then makes the
     * touch view fill it with no margins. Each step runs only when the view has FrameLayout
     * params.
     */
    private fun adaptSeekbarForIsland(targets: PluginTargets, controller: Any) {
        val container = targets.controllerGetSeekbarContainerMethod.invoke(controller) as? View ?: return
        val seekbar = targets.controllerGetSeekbarTouchViewMethod.invoke(controller) as? View
        val ctx = container.context
        (container.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            lp.width = TorchIslandSpecs.dp(ctx, TorchIslandSpecs.SEEKBAR_WIDTH_DP)
            lp.height = TorchIslandSpecs.dp(ctx, TorchIslandSpecs.SEEKBAR_HEIGHT_DP)
            lp.bottomMargin = TorchIslandSpecs.dp(ctx, TorchIslandSpecs.SEEKBAR_MARGIN_BOTTOM_DP)
            container.layoutParams = lp
        }
        seekbar?.let { touchView ->
            (touchView.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                lp.apply { width = ViewGroup.LayoutParams.MATCH_PARENT; height = ViewGroup.LayoutParams.MATCH_PARENT; bottomMargin = 0; marginStart = 0; marginEnd = 0 }.also { touchView.layoutParams = it }
            }
        }
    }

    /**
     * Strength is supported when the manager's max strength is at least 100. A missing manager or
     * a failed read means unsupported.
     */
    private fun isStrengthLevelSupported(targets: PluginTargets, controller: Any): Boolean {
        val manager = runCatching { targets.controllerManagerField.get(controller) }.getOrNull() ?: return false
        return runCatching { targets.managerMaxStrengthField.getInt(manager) >= 100 }.getOrDefault(false)
    }

    /**
     * Flashlight data is recognised only through the status bar notification stored in the data's
     * extras. Data without extras, or without that parcelable, is not flashlight.
     */
    private fun isFlashlightIsland(targets: PluginTargets, data: Any?): Boolean {
        if (data == null) return false
        val extras = targets.dataGetExtrasMethod.invoke(data) as? Bundle ?: return false
        val notification = extras.getParcelable<StatusBarNotification>("miui.sbn") ?: return false
        return notification.isFlashlightSbn()
    }

    /**
     * Any one of three markers is enough: the plugin package with its flashlight channel, a focus
     * param containing the quoted flashlight key, or ticker data naming the flashlight icon.
     */
    private fun StatusBarNotification.isFlashlightSbn(): Boolean = packageName == PLUGIN_PKG && notification.channelId == "flashlight_channel"
            || notification.extras?.getString("miui.focus.param")?.contains("\"miui_flashlight\"") == true
            || notification.extras?.getString("miui.island.tickerData")?.contains("flash_light_icon") == true

    /**
     * Expanded, big-island and show-once big-island states all count as expanded.
     */
    private fun isExpandedLike(targets: PluginTargets, state: Any?): Boolean {
        if (state == null) return false
        return targets.stateExpandedClass.isInstance(state) || targets.stateBigIslandClass.isInstance(state) || targets.stateShowOnceBigIslandClass.isInstance(state)
    }

    /**
     * Checks the view itself and every View ancestor, and stops at the first parent that is not a
     * View.
     */
    private fun isInsideIslandLayout(view: View?): Boolean = generateSequence(view) { it.parent as? View }.any(TorchIslandRegistry::isIslandLayout)

    /**
     * A check on build properties, where any single match counts as an emulator.
     */
    private fun isEmulator(): Boolean = Build.HARDWARE.contains("ranchu", true)
            || Build.HARDWARE.contains("goldfish", true)
            || Build.FINGERPRINT.contains("generic", true)
            || Build.MODEL.contains("Emulator", true)

    /**
     * Per-controller gesture flags. The hooks read and write them without a lock; only
     * isTorchOffByDragToZero and clearDragToZero hold the map lock while touching them.
     */
    class DragState { var draggedToZero: Boolean = false; var touchedZeroInGesture: Boolean = false; var isDragging: Boolean = false; var preserveNotificationUntilMs: Long = 0L }

    companion object {
        const val PLUGIN_PKG: String = "miui.systemui.plugin"
        const val SETTING_TORCH_ON: String = "mi_flashlight_is_torch_on"
        const val ACTION_TOGGLE_FLASHLIGHT: String = "miui.systemui.action.ACTION_TOGGLE_FLASHLIGHT"
        const val EXTRA_ISLAND_FIRST_FLOAT: String = "miui.island.firstFloat"
        /**
         * Length of the settle window opened on lift after a gesture that touched zero and then
         * rose again.
         */
        const val TORCH_GESTURE_SETTLE_MS: Long = 900L
        const val DEFAULT_TOUCH_SLOP_PX: Float = 24f
        /**
         * Operation codes sent in the toggle broadcast: OP_CANCEL on the close path, OP_RESEND on
         * the reload path.
         */
        const val OP_CANCEL: Int = 0
        const val OP_RESEND: Int = 2

        @JvmStatic
        fun notifyPluginAvailable(hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val plugin = chain.getArg(0)
            val context = chain.getArg(1) as? Context
            // The original runs first, and only afterwards are the plugin's classes resolved and
            // hooked.
            val result = chain.proceed()
            if (plugin != null) {
                onPluginAvailable(plugin, context)
            }
            result
        }

        @JvmStatic
        fun onControllerInitialized(hooks: TorchIslandHooks, targets: SystemUiTargets, chain: XposedInterface.Chain): Any? = with(hooks) {
            val result = chain.proceed()
            // This flag check keeps reflection out of every getContent call once the plugin
            // hooks are installed.
            if (!pluginHooksInstalled) {
                val plugin = extractPluginFromController(chain.thisObject, targets)
                if (plugin != null) {
                    onPluginAvailable(plugin, null)
                }
            }
            result
        }

        @JvmStatic
        fun suppressNotificationAfterZero(hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            // While the torch was dragged to zero, show/cancel operations are replaced by operation 3.
            if (isTorchOffByDragToZero()) {
                // The arguments are the open flag, an operation code and an extra. Only the
                // operation is rewritten; the other two pass through unchanged.
                val open = chain.getArg(0) as Boolean
                val operation = chain.getArg(1) as Int
                val extra = chain.getArg(2)
                if (operation == 0 || operation == 1) {
                    logInfo("suppress flashlight notification operation=$operation after zero crossing")
                    return chain.proceed(arrayOf<Any?>(open, 3, extra))
                }
            }
            chain.proceed()
        }

        @JvmStatic
        fun applyIslandLayoutSize(targets: PluginTargets, hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val data = chain.getArg(2)
            if (data == null || !isFlashlightIsland(targets, data)) {
                return chain.proceed()
            }
            val view = chain.thisObject as View
            val context = pluginContext ?: view.context
            val width = TorchIslandSpecs.dp(context, TorchIslandSpecs.ISLAND_WIDTH_DP)
            val height = TorchIslandSpecs.dp(context, TorchIslandSpecs.ISLAND_HEIGHT_DP)
            // Prefers the plugin's screen-width helper. A non-Int result falls back to the display
            // metrics width.
            val screenWidth = targets.getScreenWidthOldMethod.invoke(targets.dynamicIslandUtilsInstance, context) as? Int
                    ?: context.resources.displayMetrics.widthPixels
            targets.setExpandedViewWidthMethod.invoke(view, width)
            targets.setExpandedViewHeightMethod.invoke(view, height)
            targets.setExpandedViewMarginHorizontalMethod.invoke(view, (screenWidth - width) / 2)
            // The host view and the fake view get the same size, each only if the data holds one.
            val islandView = targets.dataGetViewMethod.invoke(data)
            if (islandView != null) {
                targets.updateViewLayoutParamsMethod.invoke(view, islandView, width, height)
            }
            val fakeView = targets.dataGetFakeViewMethod.invoke(data)
            if (fakeView != null) {
                targets.updateViewLayoutParamsMethod.invoke(view, fakeView, width, height)
            }
            null
        }

        @JvmStatic
        fun clampCornerRadius(targets: PluginTargets, hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val radius = chain.proceed() as Float
            val view = targets.propertyUpdaterViewField.get(chain.thisObject) as? View
                    ?: return radius
            val data = targets.getCurrentIslandDataMethod.invoke(view)
            if (data == null || !isFlashlightIsland(targets, data)) {
                return radius
            }
            val state = targets.getStateMethod.invoke(view)
            val lastState = targets.getLastStateMethod.invoke(view)
            // lastState is checked too, so the override still applies on the state change that
            // leaves an expanded-like state.
            if (!isExpandedLike(targets, state) && !isExpandedLike(targets, lastState)) {
                return radius
            }
            val lower = chain.getArg(0) as Float
            val half = ((chain.getArg(1) as Float) - lower) / 2f
            val clamped = if (half < 0f) 0f else half
            min(clamped, TorchIslandSpecs.cornerRadiusPx(view.context))
        }

        @JvmStatic
        fun syncHostViewState(targets: PluginTargets, hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val result = chain.proceed()
            val view = chain.thisObject as? View
            if (view != null && isFlashlightIsland(targets, targets.getCurrentIslandDataMethod.invoke(view))) {
                findHostView(view)?.syncState()
            }
            result
        }

        @JvmStatic
        fun suppressExpandedClick(targets: PluginTargets, hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val contentView = chain.thisObject
            val state = targets.getStateMethod.invoke(contentView)
            val data = targets.getCurrentIslandDataMethod.invoke(contentView)
            if (isExpandedLike(targets, state) && isFlashlightIsland(targets, data) &&
                    isIslandCurrentlyExpanded(targets, contentView as? View)) {
                return null
            }
            chain.proceed()
        }

        @JvmStatic
        fun interceptIslandTouch(targets: PluginTargets, hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val event = chain.getArg(0) as? MotionEvent ?: return chain.proceed()
            val interactor = chain.thisObject
            latestTouchInteractorRef = WeakReference(interactor)
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    // Only gestures that began in the expanded view, and that have no intercept
                    // decision yet (null), are considered.
                    val downInExpanded = targets.touchDownInExpandedField.getBoolean(interactor)
                    val intercepted = targets.touchInterceptedField.get(interactor)
                    if (downInExpanded && intercepted == null && isTorchCurrentlyExpanded(targets, interactor)) {
                        val initX = targets.touchInitXField.getFloat(interactor)
                        val initY = targets.touchInitYField.getFloat(interactor)
                        val dx = event.x - initX
                        val dy = event.y - initY
                        val absDx = abs(dx)
                        val absDy = abs(dy)
                        val touchSlop = readTouchSlop(targets, interactor)
                        // Vertical drags on the expanded torch island are claimed as a non-intercepted gesture.
                        if (!fallbackSwitchMode && absDy > touchSlop && absDy >= absDx) {
                            // Direction follows the sign of dy, intercepted is set to false, and
                            // null is returned, so the original does not handle this move. Later
                            // moves skip this branch because intercepted is no longer null.
                            // Example: slop 24, dx 10 and dy -40 give absDy 40 > 24 and 40 >= 10,
                            // so the direction is up.
                            targets.touchDirectionField.set(
                                    interactor,
                                    if (dy > 0f) targets.directionDown else targets.directionUp,
                            )
                            targets.touchInterceptedField.set(interactor, false)
                            return null
                        }
                    }
                }
                // On release or cancel of a gesture that began in the expanded flashlight island,
                // the press tracker is reset before the original handles the event.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (targets.touchDownInExpandedField.getBoolean(interactor) &&
                            isTorchCurrentlyExpanded(targets, interactor)) {
                        resetExpandedPress(targets, interactor)
                    }
                }
            }
            chain.proceed()
        }

        @JvmStatic
        fun skipStatusBarCallForIslandLayout(chain: XposedInterface.Chain): Any? = if (TorchIslandRegistry.isIslandLayout(chain.thisObject as? View)) null else chain.proceed()

        @JvmStatic
        fun onControllerStart(targets: PluginTargets, hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val controller = chain.thisObject
            val layout = targets.controllerLayoutField.get(controller) as? View
            logInfo(
                    "ctrl.onStart layout=${layout?.let { System.identityHashCode(it) }} " +
                            "registered=${TorchIslandRegistry.isIslandLayout(layout)}",
            )
            if (TorchIslandRegistry.isIslandLayout(layout) && layout != null) {
                targets.controllerContextField.set(controller, layout.context)
                controllerByLayout[layout] = controller
            }
            val result = chain.proceed()
            if (TorchIslandRegistry.isIslandLayout(layout)) {
                clearFlashlightShowFlag(layout?.context)
            }
            result
        }

        @JvmStatic
        fun onLayoutShowView(targets: PluginTargets, hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val result = chain.proceed()
            val layout = chain.thisObject as? View
            logInfo(
                    "layout.showView layout=${layout?.let { System.identityHashCode(it) }} " +
                            "registered=${TorchIslandRegistry.isIslandLayout(layout)}",
            )
            if (TorchIslandRegistry.isIslandLayout(layout) && layout != null) {
                clearFlashlightLayoutBackground(layout)
                val needAnim = targets.layoutIsNeedAnimMethod.invoke(layout) as? Boolean
                if (needAnim == false) {
                    targets.layoutResumeMethod.invoke(layout)
                }
                val controller = controllerByLayout[layout]
                if (controller != null) {
                    val ui = targets.controllerUiField.get(controller)
                    val manager = targets.controllerManagerField.get(controller)
                    // Prefers the manager's logic strength. A missing manager or a non-Float
                    // result falls back to the controller's logic progress field.
                    val strength = if (manager != null) {
                        targets.managerGetLogicStrengthMethod.invoke(manager) as? Float
                                ?: targets.controllerLogicProgressField.getFloat(controller)
                    } else {
                        targets.controllerLogicProgressField.getFloat(controller)
                    }
                    // A strength of 0 or less leaves the UI alone, and small strengths are lifted
                    // to 0.15. Example: 0.05 is shown as 0.15 and 0.6 as 0.6.
                    if (ui != null && strength > 0f) {
                        targets.uiSetProgressMethod.invoke(ui, strength.coerceAtLeast(0.15f))
                    }
                }
            }
            result
        }

        @JvmStatic
        fun trackSeekBarTouchDrag(targets: PluginTargets, hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val controller = targets.seekBarTouchControllerField.get(chain.thisObject)
            val layout = if (controller != null) targets.controllerLayoutField.get(controller) as? View else null
            if (controller != null && TorchIslandRegistry.isIslandLayout(layout)) {
                val event = chain.getArg(0) as? MotionEvent
                val state = dragStates.getOrPut(controller) { DragState() }
                val action = event?.actionMasked
                if (action == MotionEvent.ACTION_DOWN) {
                    state.isDragging = true
                    state.draggedToZero = false
                    state.touchedZeroInGesture = false
                    state.preserveNotificationUntilMs = 0L
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    state.isDragging = false
                    // Example: dragging to 0, then back to 0.3, then lifting leaves
                    // touchedZeroInGesture true and draggedToZero false, so operations stay
                    // rewritten for 900 ms after the lift.
                    if (state.touchedZeroInGesture && !state.draggedToZero) {
                        state.preserveNotificationUntilMs = System.currentTimeMillis() + TORCH_GESTURE_SETTLE_MS
                    }
                }
            }
            chain.proceed()
        }

        @JvmStatic
        fun syncTorchOnSetting(targets: PluginTargets, hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val controller = chain.thisObject
            val layout = targets.controllerLayoutField.get(controller) as? View
            if (!TorchIslandRegistry.isIslandLayout(layout)) {
                return chain.proceed()
            }
            val progress = chain.getArg(0) as Float
            val state = dragStates.getOrPut(controller) { DragState() }
            // Outside a drag, a zero value changes nothing here, so a programmatic zero does not
            // count as dragged to zero.
            if (state.isDragging && progress <= 0f) {
                state.draggedToZero = true
                state.touchedZeroInGesture = true
            } else if (progress > 0f) {
                state.draggedToZero = false
            }
            // A failed settings write is only logged; the original call still proceeds.
            runCatching {
                val context = targets.controllerContextField.get(controller) as? Context
                if (context != null) {
                    Settings.Global.putInt(context.contentResolver, SETTING_TORCH_ON, if (progress > 0f) 1 else 0)
                }
            }.onFailure { logError("Failed to sync mi_flashlight_is_torch_on", it) }
            chain.proceed()
        }

        @JvmStatic
        fun applySeekBarProgressOnDrag(targets: PluginTargets, hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val controller = chain.thisObject
            val layout = targets.controllerLayoutField.get(controller) as? View
            if (!TorchIslandRegistry.isIslandLayout(layout)) {
                return chain.proceed()
            }
            val state = dragStates[controller]
            val progress = (chain.getArg(0) as Float).coerceAtLeast(0f)
            if (state != null && (state.isDragging || state.draggedToZero)) {
                val ui = targets.controllerUiField.get(controller)
                if (ui != null) {
                    targets.uiSetProgressMethod.invoke(ui, progress)
                }
                return null
            }
            chain.proceed()
        }

        @JvmStatic
        fun updateSeekBarProgressDrag(targets: PluginTargets, hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val controller = chain.thisObject
            val layout = targets.controllerLayoutField.get(controller) as? View
            if (!TorchIslandRegistry.isIslandLayout(layout)) {
                return chain.proceed()
            }
            val state = dragStates[controller]
            val progress = (chain.getArg(0) as Float).coerceAtLeast(0f)
            if (state != null && (state.isDragging || state.draggedToZero)) {
                val bar = targets.controllerGetSeekbarMethod.invoke(controller) as? ProgressBar
                if (bar != null && bar.visibility != View.GONE) {
                    bar.progress = (bar.max * progress).toInt()
                }
                return null
            }
            chain.proceed()
        }

        @JvmStatic
        fun overrideHostViewShown(hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            if (hostViewsByKey.values.any { it.isAttachedToWindow && it.isShown }) {
                chain.proceed(arrayOf<Any?>(chain.getArg(0), false))
            } else {
                chain.proceed()
            }
        }

        @JvmStatic
        fun forceIslandFirstFloat(hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val notification = chain.getArg(1) as? StatusBarNotification
            // On flashlight notifications, the first-float extra is set to true in place
            // before the original adds the island. A failure is logged and the add still
            // proceeds.
            if (notification != null && notification.isFlashlightSbn()) {
                runCatching {
                    notification.notification.extras?.putBoolean(EXTRA_ISLAND_FIRST_FLOAT, true)
                    logInfo("forced islandFirstFloat=true on flashlight focus notification")
                }.onFailure { logError("Failed to force islandFirstFloat for flashlight", it) }
            }
            chain.proceed()
        }

        @JvmStatic
        fun suppressWhileIslandShowing(targets: PluginTargets, hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            if (isTorchIslandShowing(targets, chain.thisObject)) null else chain.proceed()
        }

        @JvmStatic
        fun skipNotificationCall(chain: XposedInterface.Chain): Any? = null

        @JvmStatic
        fun onSetSwitchLottie(targets: PluginTargets, hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val controller = chain.thisObject
            val layout = targets.controllerLayoutField.get(controller) as? View
            val supported = isStrengthLevelSupported(targets, controller)
            logInfo(
                    "setSwitchLottie layout=${layout?.let { System.identityHashCode(it) }} " +
                            "registered=${TorchIslandRegistry.isIslandLayout(layout)} supported=$supported",
            )
            if (!TorchIslandRegistry.isIslandLayout(layout)) {
                return chain.proceed()
            }
            if (supported) {
                (targets.controllerGetSwitchLottieMethod.invoke(controller) as? View)?.visibility = View.GONE
                (targets.controllerGetBottomDrawUpMethod.invoke(controller) as? View)?.visibility = View.GONE
                return null
            }
            val result = chain.proceed(arrayOf(false))
            val switchView = targets.controllerGetSwitchLottieMethod.invoke(controller) as? View
            if (layout != null && switchView != null) {
                applyFallbackSwitchLayout(layout, switchView)
            }
            runCatching { targets.controllerSetSwitchStatusMethod.invoke(controller, true) }
                    .onFailure { logError("Failed to mark flashlight switch as on", it) }
            (targets.controllerGetBottomDrawUpMethod.invoke(controller) as? View)?.visibility = View.GONE
            result
        }

        @JvmStatic
        fun onSetSeekbar(targets: PluginTargets, hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val controller = chain.thisObject
            val layout = targets.controllerLayoutField.get(controller) as? View
            logInfo(
                    "setSeekbar layout=${layout?.let { System.identityHashCode(it) }} " +
                            "registered=${TorchIslandRegistry.isIslandLayout(layout)} supported=${chain.getArg(0)}",
            )
            if (!TorchIslandRegistry.isIslandLayout(layout)) {
                return chain.proceed()
            }
            var supported = chain.getArg(0) as Boolean
            if (!supported && isEmulator()) {
                val manager = targets.controllerManagerField.get(controller)
                // Raising the max to 100 also makes isStrengthLevelSupported report true for this
                // controller afterwards.
                if (manager != null && targets.managerMaxStrengthField.getInt(manager) < 100) {
                    targets.managerMaxStrengthField.setInt(manager, 100)
                }
                supported = true
            }
            val result = chain.proceed(arrayOf(supported))
            clearFlashlightLayoutBackground(layout)
            fallbackSwitchMode = !supported
            for (fakeView in fakeViewsByKey.values) {
                fakeView.setFallback(fallbackSwitchMode)
            }
            // The seek bar is resized for the island only in the supported case. The draw-up view
            // below is hidden in both cases.
            if (supported) {
                adaptSeekbarForIsland(targets, controller)
                if (isEmulator()) {
                    targets.controllerSetSwitchStatusMethod.invoke(controller, true)
                }
                (targets.controllerGetSwitchLottieMethod.invoke(controller) as? View)?.visibility = View.GONE
            } else {
                logInfo("flashlight strength unsupported, falling back to the Lottie switch")
            }
            (targets.controllerGetBottomDrawUpMethod.invoke(controller) as? View)?.visibility = View.GONE
            result
        }

        @JvmStatic
        fun islandHeightOverride(targets: PluginTargets, hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val layout = targets.controllerLayoutField.get(chain.thisObject) as? View
            if (TorchIslandRegistry.isIslandLayout(layout)) {
                val context = layout?.context ?: pluginContext
                if (context != null) {
                    return TorchIslandSpecs.dp(context, TorchIslandSpecs.SEEKBAR_HEIGHT_DP)
                }
            }
            chain.proceed()
        }

        @JvmStatic
        fun markTextureViewsOpaque(hooks: TorchIslandHooks, chain: XposedInterface.Chain): Any? = with(hooks) {
            val view = chain.getArg(2) as? View
            val parent = view?.parent as? ViewGroup
            val insideIslandLayout = isInsideIslandLayout(parent)
            val result = chain.proceed()
            if (insideIslandLayout && parent != null) {
                for (index in 0 until parent.childCount) {
                    val child = parent.getChildAt(index)
                    if (child is TextureView) {
                        child.isOpaque = false
                        logInfo("set GLTextureView isOpaque=false")
                    }
                }
            }
            result
        }

        @JvmStatic
        fun attachHostViewToData(hooks: TorchIslandHooks, targets: PluginTargets, data: Any?): Any = with(hooks) {
            if (data != null && isFlashlightIsland(targets, data)) {
                // A missing or non-String key falls back to a shared empty key.
                val islandKey = targets.dataGetKeyMethod.invoke(data) as? String ?: ""
                val context = pluginContext ?: resolvePluginContextFallback(targets, data)
                if (context != null) {
                    val hostView = getOrCreateHostView(targets, context, islandKey)
                    val fakeView = getOrCreateFakeView(context, islandKey)
                    targets.dataSetViewMethod.invoke(data, hostView)
                    targets.dataSetFakeViewMethod.invoke(data, fakeView)
                }
            }
            Unit
        }

        @JvmStatic
        fun onDynamicIslandAdded(onDataChanged: HookDispatcher, chain: XposedInterface.Chain): Any? {
            onDataChanged.invoke(chain.getArg(0))
            return chain.proceed()
        }

        @JvmStatic
        fun onDynamicIslandUpdated(onDataChanged: HookDispatcher, chain: XposedInterface.Chain): Any? {
            onDataChanged.invoke(chain.getArg(0))
            return chain.proceed()
        }

        @JvmStatic
        fun createFlashlightLayout(targets: PluginTargets, hooks: TorchIslandHooks, layoutContext: Context): View = with(hooks) {
                val manager = PluginTargetResolver.resolveFlashlightManager(targets)
                        ?: throw IllegalStateException("MiFlashlightManager unavailable in PluginComponent")
                // A missing manager throws inside the factory instead of returning a layout.
                val layout = targets.getMiFlashlightLayoutMethod.invoke(manager, layoutContext, false) as View
                logInfo("created MiFlashlightLayout hash=${System.identityHashCode(layout)}")
                layout
        }

        @JvmStatic
        fun dismissFlashlightLayout(hooks: TorchIslandHooks, targets: PluginTargets, layoutHash: Int): Any = with(hooks) {
                logInfo("dismiss MiFlashlightLayout hash=$layoutHash")
                val manager = PluginTargetResolver.resolveFlashlightManager(targets)
                if (manager != null) {
                    targets.dismissMethod.invoke(manager, layoutHash)
                }
            Unit
        }

        @JvmStatic
        fun isViewAncestorExpanded(hooks: TorchIslandHooks, targets: PluginTargets, layout: View): Boolean = with(hooks) {
            isAncestorExpanded(targets, layout)
        }

        @JvmStatic
        fun resetLatestPressFromHook(hooks: TorchIslandHooks, targets: PluginTargets): Any = with(hooks) {
            resetLatestExpandedPress(targets)
            Unit
        }

        @JvmStatic
        fun onLayoutTapUpdate(hooks: TorchIslandHooks, targets: PluginTargets, layout: View): Any = with(hooks) {
                val contentView = findContentView(layout)
                if (contentView != null) {
                    updateOutsideTapMonitor(targets, contentView, false)
                }
                if (isTorchTurnedOffForLayout(targets, layout)) {
                    sendCloseFlashlightIslandBroadcast(layout.context)
                }
            Unit
        }

        @JvmStatic
        fun onLayoutExpandedTap(hooks: TorchIslandHooks, targets: PluginTargets, layout: View): Any = with(hooks) {
                val contentView = findContentView(layout)
                if (contentView != null) {
                    markAsUserExpanded(targets, contentView)
                    updateOutsideTapMonitor(targets, contentView, true)
                }
            Unit
        }

        @JvmStatic
        fun refreshOutsideTapMonitor(hooks: TorchIslandHooks, targets: PluginTargets, contentView: View) = with(hooks) {
            updateOutsideTapMonitor(targets, contentView, true)
        }

        @JvmStatic
        fun resendFlashlightToggle(hooks: TorchIslandHooks, context: Context) = with(hooks) {
                logInfo("re-posting flashlight notification after hot reload")
                sendFlashlightToggleBroadcast(context, true, OP_RESEND)
        }

        @JvmStatic
        fun createMainHandler() = Handler(Looper.getMainLooper())

        /**
         * Hands a router that implements several function arities on as one of them. A Kotlin cast
         * to a function type checks the first arity the object implements, so it can't be used.
         */
        @Suppress("UNCHECKED_CAST")
        fun <F> asFunction(router: Any): F = router as F
    }
}
