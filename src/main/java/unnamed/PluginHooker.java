package unnamed;

import io.github.valvolin.hypertorchisland.hook.PluginTargets;
import io.github.valvolin.hypertorchisland.hook.TorchIslandHooks;
import io.github.libxposed.api.XposedInterface;

/**
 * Xposed hooker that routes a plugin-side method interception to one of fifteen TorchIslandHooks
 * handlers. The handlers cover seek-bar drag tracking, torch setting sync, island layout size and
 * corner radius, touch and click suppression, lottie and seek-bar setup, and controller start.
 * Every handler receives the captured PluginTargets, the TorchIslandHooks instance and the chain,
 * in that order. kind is fixed when the hooker is built, and kinds 0 to 13 map one-to-one.
 */
public final class PluginHooker implements XposedInterface.Hooker {
    public final int kind;
    /**
     * Must be assigned before the hook fires; each handler receives it unchanged.
     */
    public PluginTargets targets;
    public TorchIslandHooks hooks;

    public PluginHooker(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        // Any kind outside 0 to 13 falls to onLayoutShowView, including negative values.
        switch (kind) {
            case 0:
                return TorchIslandHooks.trackSeekBarTouchDrag(targets, hooks, chain);
            case 1:
                return TorchIslandHooks.syncTorchOnSetting(targets, hooks, chain);
            case 2:
                return TorchIslandHooks.applySeekBarProgressOnDrag(targets, hooks, chain);
            case 3:
                return TorchIslandHooks.updateSeekBarProgressDrag(targets, hooks, chain);
            case 4:
                return TorchIslandHooks.suppressWhileIslandShowing(targets, hooks, chain);
            case 5:
                return TorchIslandHooks.applyIslandLayoutSize(targets, hooks, chain);
            case 6:
                return TorchIslandHooks.clampCornerRadius(targets, hooks, chain);
            case 7:
                return TorchIslandHooks.syncHostViewState(targets, hooks, chain);
            case 8:
                return TorchIslandHooks.suppressExpandedClick(targets, hooks, chain);
            case 9:
                return TorchIslandHooks.interceptIslandTouch(targets, hooks, chain);
            case 10:
                return TorchIslandHooks.onSetSwitchLottie(targets, hooks, chain);
            case 11:
                return TorchIslandHooks.onSetSeekbar(targets, hooks, chain);
            case 12:
                return TorchIslandHooks.islandHeightOverride(targets, hooks, chain);
            case 13:
                return TorchIslandHooks.onControllerStart(targets, hooks, chain);
            default:
                return TorchIslandHooks.onLayoutShowView(targets, hooks, chain);
        }
    }
}
