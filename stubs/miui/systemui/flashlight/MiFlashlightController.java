/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.flashlight;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import miui.systemui.flashlight.effect.MiFlashlightUi;
import miui.systemui.flashlight.view.MiFlashlightLayout;

public class MiFlashlightController {
    private Context context;
    private MiFlashlightLayout miFlashlightLayout;
    private MiFlashlightManager miFlashlightManager;
    private MiFlashlightUi miFlashlightUi;
    private float logicProgress;
    private Boolean switchStatus;
    private final FrameLayout seekbarContainer;
    private final View seekbarTouchView;
    private final View seekBarBg;
    private final ProgressBar seekbar;
    private final View switchLottieView;
    private final View bottomDrawUpView;
    public final seekBarOnTouchListener$2$1 seekBarOnTouchListener = new seekBarOnTouchListener$2$1();
    /** The last values the originals received. */
    public float flashlightStatus = -1f;
    public float uiProgress = -1f;
    public Boolean seekbarSupported;
    public Boolean switchLottieArg;

    public MiFlashlightController(Context context, MiFlashlightLayout layout, MiFlashlightManager manager, MiFlashlightUi ui, float logicProgress) {
        this.context = context;
        this.miFlashlightLayout = layout;
        this.miFlashlightManager = manager;
        this.miFlashlightUi = ui;
        this.logicProgress = logicProgress;
        seekbarContainer = new FrameLayout(context);
        seekbarTouchView = new View(context);
        seekbarContainer.addView(seekbarTouchView, new FrameLayout.LayoutParams(40, 40));
        seekBarBg = new View(context);
        seekbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        seekbar.setMax(100);
        switchLottieView = new View(context);
        bottomDrawUpView = new View(context);
        layout.addView(seekbarContainer, new FrameLayout.LayoutParams(20, 20));
        layout.addView(switchLottieView, new FrameLayout.LayoutParams(-2, -1));
    }

    public Context getContext() {
        return context;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void setSeekbar(boolean supported) {
        seekbarSupported = supported;
    }

    public void setSwitchLottieView(boolean show) {
        switchLottieArg = show;
    }

    private void setSwitchStatus(Boolean status) {
        switchStatus = status;
    }

    private Boolean getSwitchStatus() {
        return switchStatus;
    }

    private void setFlashlightStatus(float progress) {
        flashlightStatus = progress;
    }

    private void updateFlashlightUi(float progress) {
        uiProgress = progress;
    }

    private void updateSeekBarProcess(float progress) {
        seekbar.setProgress((int) (seekbar.getMax() * progress));
    }

    private FrameLayout getSeekbarContainer() {
        return seekbarContainer;
    }

    private View getSeekbarTouchView() {
        return seekbarTouchView;
    }

    private View getSeekBarBg() {
        return seekBarBg;
    }

    public ProgressBar getSeekbar() {
        return seekbar;
    }

    public View getSwitchLottieView() {
        return switchLottieView;
    }

    public View getBottomDrawUpView() {
        return bottomDrawUpView;
    }

    private float getSeekBarTouchLength() {
        return 0f;
    }

    public final class seekBarOnTouchListener$2$1 {
        public int touches;

        private boolean doTouch(MotionEvent event) {
            touches++;
            return MiFlashlightController.this.miFlashlightLayout != null;
        }
    }
}
