/*
 * Runnable that runs one of two UI actions on its captured objects. Kind 0 resends the flashlight
 * toggle, with target as the TorchIslandHooks instance and view as a Context. Any other kind tells
 * a TorchIslandHostView in target that the View in view was expanded.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import io.github.valvolin.hypertorchisland.hook.TorchIslandHooks;
import io.github.valvolin.hypertorchisland.ui.TorchIslandHostView;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public Object target;
    public Object view;

    public DispatchRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TorchIslandHooks.resendFlashlightToggle((TorchIslandHooks) target, (Context) view);
                return;
            default:
                TorchIslandHostView.notifyExpanded((TorchIslandHostView) target, (View) view);
                return;
        }
    }
}
