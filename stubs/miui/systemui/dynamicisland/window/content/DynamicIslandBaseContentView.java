/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.dynamicisland.window.content;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.systemui.plugins.miui.dynamicisland.DynamicIslandData;

import miui.systemui.dynamicisland.event.DynamicIslandEventCoordinator;
import miui.systemui.dynamicisland.event.DynamicIslandState;
import miui.systemui.dynamicisland.window.DynamicIslandWindowView;

public class DynamicIslandBaseContentView extends FrameLayout {
    private final DynamicIslandEventCoordinator eventCoordinator;
    private DynamicIslandData currentIslandData;
    private DynamicIslandState state = new DynamicIslandState.Small();
    private DynamicIslandState lastState;
    public int expandedViewWidth;
    public int expandedViewHeight;
    public int expandedViewMarginHorizontal;

    public DynamicIslandBaseContentView(Context context, DynamicIslandWindowView windowView) {
        super(context);
        eventCoordinator = new DynamicIslandEventCoordinator(windowView);
    }

    /** Shows the data's view and fake view in this content view. */
    public void show(DynamicIslandData data) {
        currentIslandData = data;
        removeAllViews();
        if (data.getView() != null) {
            addView(data.getView());
        }
        if (data.getFakeView() != null) {
            addView(data.getFakeView());
        }
    }

    private void updateExpandedSize(int width, int height, DynamicIslandData data) {
        setExpandedViewWidth(width);
        setExpandedViewHeight(height);
    }

    public DynamicIslandData getCurrentIslandData() {
        return currentIslandData;
    }

    public DynamicIslandState getState() {
        return state;
    }

    private void setState(DynamicIslandState state) {
        lastState = this.state;
        this.state = state;
    }

    public DynamicIslandState getLastState() {
        return lastState;
    }

    public View getExpandedView() {
        return currentIslandData == null ? null : currentIslandData.getView();
    }

    public void setExpandedViewWidth(int width) {
        expandedViewWidth = width;
    }

    public void setExpandedViewHeight(int height) {
        expandedViewHeight = height;
    }

    public void setExpandedViewMarginHorizontal(int margin) {
        expandedViewMarginHorizontal = margin;
    }

    private void updateViewLayoutParams(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(width, height);
        }
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public DynamicIslandEventCoordinator getDynamicIslandEventCoordinator() {
        return eventCoordinator;
    }
}
