/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.dynamicisland.window;

import android.content.Context;
import android.widget.FrameLayout;

public class DynamicIslandWindowView extends FrameLayout {
    private Object currentExpandedState;
    private Object currentBigIslandState;

    public DynamicIslandWindowView(Context context) {
        super(context);
    }

    public Object getCurrentExpandedState() {
        return currentExpandedState;
    }

    public void setCurrentExpandedState(Object state) {
        currentExpandedState = state;
    }

    public Object getCurrentBigIslandState() {
        return currentBigIslandState;
    }

    public void setCurrentBigIslandState(Object state) {
        currentBigIslandState = state;
    }
}
