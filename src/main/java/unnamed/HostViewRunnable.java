/*
 * Runnable that asks the captured host view to detach itself if it is inactive.
 */
package unnamed;

import io.github.valvolin.hypertorchisland.ui.TorchIslandHostView;

public final class HostViewRunnable implements Runnable {
    public TorchIslandHostView hostView;

    @Override
    public final void run() {
        TorchIslandHostView.detachIfInactive(hostView);
    }
}
