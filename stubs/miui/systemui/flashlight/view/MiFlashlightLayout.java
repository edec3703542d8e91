/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.flashlight.view;

import android.content.Context;
import android.widget.FrameLayout;

public class MiFlashlightLayout extends FrameLayout {
    public boolean statusBarDisabled;
    public boolean needAnim;
    public int resumeCount;

    public MiFlashlightLayout(Context context) {
        super(context);
    }

    public void disableStatusBar() {
        statusBarDisabled = true;
    }

    public void enableStatusBar() {
        statusBarDisabled = false;
    }

    public boolean isNeedAnim() {
        return needAnim;
    }

    public void showView() {
    }

    public void resume() {
        resumeCount++;
    }
}
