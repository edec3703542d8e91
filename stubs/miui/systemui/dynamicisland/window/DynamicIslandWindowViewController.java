/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.dynamicisland.window;

import android.view.View;
import android.view.ViewGroup;

import com.android.systemui.plugins.miui.dynamicisland.DynamicIslandData;

import miui.systemui.dynamicisland.window.content.DynamicIslandContentView;

public class DynamicIslandWindowViewController {
    private final DynamicIslandWindowView windowView;

    public DynamicIslandWindowViewController(DynamicIslandWindowView windowView) {
        this.windowView = windowView;
    }

    /** Shows the data in a new content view inside the window view, and returns that view. */
    public DynamicIslandContentView addDynamicIslandView(DynamicIslandData data, boolean animate) {
        DynamicIslandContentView contentView = new DynamicIslandContentView(windowView.getContext(), windowView);
        windowView.addView(contentView);
        contentView.show(data);
        return contentView;
    }

    /** Puts the data's view into the content view that shows the same key. */
    public DynamicIslandContentView updateDynamicIslandView(DynamicIslandData data, boolean animate) {
        for (int i = 0; i < windowView.getChildCount(); i++) {
            DynamicIslandContentView contentView = (DynamicIslandContentView) windowView.getChildAt(i);
            if (contentView.getCurrentIslandData().getKey().equals(data.getKey())) {
                contentView.show(data);
                return contentView;
            }
        }
        return addDynamicIslandView(data, animate);
    }
}
