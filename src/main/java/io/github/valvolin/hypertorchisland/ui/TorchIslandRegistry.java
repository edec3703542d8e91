/*
 * Records which views are live island layouts so that isIslandLayout can answer for any view,
 * returning false for null. The set holds views weakly, so an entry also disappears once its view
 * is garbage-collected, and every access goes through a synchronized wrapper.
 */
package io.github.valvolin.hypertorchisland.ui;

import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class TorchIslandRegistry {
    public static final TorchIslandRegistry INSTANCE = new TorchIslandRegistry();
    private static final Set<View> islandLayouts = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private TorchIslandRegistry() {
    }

    public static boolean isIslandLayout(View view) {
        return view != null && islandLayouts.contains(view);
    }

    public final void registerLayout(View layout) {
        islandLayouts.add(layout);
    }

    public final void unregisterLayout(View layout) {
        islandLayouts.remove(layout);
    }
}
