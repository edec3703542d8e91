/*
 * Adapts TorchIslandHooks and PluginSafeContext calls to Kotlin function interfaces, so one class
 * can stand in for several lambdas. kind chooses the target method, and primary and secondary hold
 * the captured receivers, which are cast to the types that kind expects. The one-argument invoke
 * serves kinds 0, 1, 2, 4 and 5 and sends all others to attachHostViewToData. The no-argument
 * invoke serves kind 3 and sends all others to createSafeInflater. Kind 0 passes secondary first,
 * unlike the other one-argument cases.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import io.github.valvolin.hypertorchisland.hook.PluginTargets;
import io.github.valvolin.hypertorchisland.hook.TorchIslandHooks;
import io.github.valvolin.hypertorchisland.ui.PluginSafeContext;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class HookDispatcher implements Function1, Function0 {
    public final int kind;
    /**
     * Cast per kind: TorchIslandHooks for the hook cases, PluginSafeContext for the inflater case.
     */
    public Object primary;
    /**
     * Cast per kind: PluginTargets for the hook cases, Context for the inflater case.
     */
    public Object secondary;

    public HookDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object obj) {
        switch (kind) {
            case 0:
                return TorchIslandHooks.createFlashlightLayout((PluginTargets) secondary, (TorchIslandHooks) primary, (Context) obj);
            case 1:
                return TorchIslandHooks.dismissFlashlightLayout((TorchIslandHooks) primary, (PluginTargets) secondary, (Integer) obj);
            case 2:
                return TorchIslandHooks.isViewAncestorExpanded((TorchIslandHooks) primary, (PluginTargets) secondary, (View) obj);
            case 4:
                return TorchIslandHooks.onLayoutTapUpdate((TorchIslandHooks) primary, (PluginTargets) secondary, (View) obj);
            case 5:
                return TorchIslandHooks.onLayoutExpandedTap((TorchIslandHooks) primary, (PluginTargets) secondary, (View) obj);
            default:
                return TorchIslandHooks.attachHostViewToData((TorchIslandHooks) primary, (PluginTargets) secondary, obj);
        }
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 3:
                return TorchIslandHooks.resetLatestPressFromHook((TorchIslandHooks) primary, (PluginTargets) secondary);
            default:
                return PluginSafeContext.createSafeInflater((Context) secondary, (PluginSafeContext) primary);
        }
    }
}
