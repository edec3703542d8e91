/*
 * Runnable that refreshes the outside-tap monitor for a view, using the captured hooks and plugin
 * targets.
 */
package unnamed;

import android.view.View;

import io.github.valvolin.hypertorchisland.hook.PluginTargets;
import io.github.valvolin.hypertorchisland.hook.TorchIslandHooks;

public final class HookRunnable implements Runnable {
    public TorchIslandHooks hooks;
    public PluginTargets targets;
    public View view;

    @Override
    public final void run() {
        TorchIslandHooks.refreshOutsideTapMonitor(hooks, targets, view);
    }
}
