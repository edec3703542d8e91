package io.github.valvolin.hypertorchisland.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

public final class TorchIslandFakeView extends FrameLayout {
    private final int targetWidthPx;
    private final int targetHeightPx;
    private final float cornerRadiusPx;
    private final View trackPlaceholder;
    private final View switchPlaceholder;

    public TorchIslandFakeView(Context context) {
        super(context);
        this.targetWidthPx = TorchIslandSpecs.dp(context, TorchIslandSpecs.ISLAND_WIDTH_DP);
        this.targetHeightPx = TorchIslandSpecs.dp(context, TorchIslandSpecs.ISLAND_HEIGHT_DP);
        this.cornerRadiusPx = TorchIslandSpecs.cornerRadiusPx(context);
        setLayoutParams(new FrameLayout.LayoutParams(this.targetWidthPx, this.targetHeightPx, Gravity.CENTER_HORIZONTAL));
        setBackgroundColor(Color.TRANSPARENT);
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is rebuilt from the view's current width and height, using the
                // radius read once in the constructor.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), TorchIslandFakeView.this.cornerRadiusPx);
            }
        });
        int trackWidth = TorchIslandSpecs.dp(context, TorchIslandSpecs.SEEKBAR_WIDTH_DP);
        int trackHeight = TorchIslandSpecs.dp(context, TorchIslandSpecs.SEEKBAR_HEIGHT_DP);
        int trackBottomMargin = TorchIslandSpecs.dp(context, TorchIslandSpecs.SEEKBAR_MARGIN_BOTTOM_DP);
        int switchSize = TorchIslandSpecs.fallbackSwitchSizePx(context);
        View trackView = new View(context);
        Resources resources = context.getResources();
        // Uses the plugin package's own track drawable when the resources reachable from context
        // define it; an id of 0 means it was not found.
        int resId = resources.getIdentifier("mi_seekbar_bg", "drawable", "miui.systemui.plugin");
        if (resId != 0) {
            trackView.setBackgroundResource(resId);
        } else {
            GradientDrawable trackDrawable = new GradientDrawable();
            trackDrawable.setColor(788529151);
            // Half the width gives a pill shape: at density 3 the track is 21 px wide, so the
            // radius is 10.5 px.
            trackDrawable.setCornerRadius(((float) trackWidth) / 2.0f);
            trackView.setBackground(trackDrawable);
        }
        this.trackPlaceholder = trackView;
        // The bottom margin lifts the track 22 dp off the edge.
        FrameLayout.LayoutParams trackLp = new FrameLayout.LayoutParams(trackWidth, trackHeight, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        trackLp.bottomMargin = trackBottomMargin;
        addView(this.trackPlaceholder, trackLp);
        View switchView = new View(context);
        GradientDrawable switchDrawable = new GradientDrawable();
        switchDrawable.setShape(GradientDrawable.OVAL);
        switchDrawable.setColor(654311423);
        // dp truncates, so below density 1 one dp comes out as 0 px, which the clamp below raises
        // to 1.
        int strokeWidth = TorchIslandSpecs.dp(context, 1.0f);
        // Stroke is at least one pixel wide
        int stroke = 1;
        if (strokeWidth >= 1) {
            stroke = strokeWidth;
        }
        switchDrawable.setStroke(stroke, 872415231);
        switchView.setBackground(switchDrawable);
        // The switch stays hidden until setFallback(true) is called.
        switchView.setVisibility(View.GONE);
        this.switchPlaceholder = switchView;
        FrameLayout.LayoutParams switchLp = new FrameLayout.LayoutParams(switchSize, switchSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The margin depends on the switch size so that the switch's centre lands at a fixed
        // height whatever size the resource gives.
        switchLp.bottomMargin = TorchIslandSpecs.fallbackSwitchMarginBottomPx(context, switchSize);
        addView(this.switchPlaceholder, switchLp);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and always measures to exactly the target size.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(this.targetWidthPx, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(this.targetHeightPx, View.MeasureSpec.EXACTLY));
    }

    /**
     * true shows only the switch and false only the track.
     */
    public final void setFallback(boolean isFallback) {
        this.trackPlaceholder.setVisibility(isFallback ? View.GONE : View.VISIBLE);
        this.switchPlaceholder.setVisibility(isFallback ? View.VISIBLE : View.GONE);
    }
}
