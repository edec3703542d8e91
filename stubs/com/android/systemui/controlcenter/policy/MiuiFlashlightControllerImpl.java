/*
 * Stand-in for the system UI (com.android.systemui), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package com.android.systemui.controlcenter.policy;

import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;

public class MiuiFlashlightControllerImpl {
    /** Each operation code the original received, in order. */
    public final List<Integer> operations = new ArrayList<>();

    private void handleFocusNotificationOrStatus(boolean open, int operation, UserHandle user) {
        operations.add(operation);
    }
}
