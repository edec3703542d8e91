/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.flashlight;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import miui.systemui.flashlight.view.MiFlashlightLayout;

public class MiFlashlightManager {
    private int maxStrength;
    private float logicStrength;
    /** The layout hashes passed to dismiss, in order. */
    public final List<Integer> dismissed = new ArrayList<>();

    public MiFlashlightManager(int maxStrength, float logicStrength) {
        this.maxStrength = maxStrength;
        this.logicStrength = logicStrength;
    }

    public MiFlashlightLayout getMiFlashlightLayout(Context context, boolean fromControlCenter) {
        return new MiFlashlightLayout(context);
    }

    public void dismiss(int layoutHash) {
        dismissed.add(layoutHash);
    }

    public void hideFlashlight() {
    }

    public void asyncOperate(boolean open, Object callback) {
    }

    public void asyncToggleFlashLight(float strength, Object callback) {
    }

    public void saveLogicStrength(float strength) {
        logicStrength = strength;
    }

    public Float getLogicStrength() {
        return logicStrength;
    }

    public int getMaxStrength() {
        return maxStrength;
    }
}
