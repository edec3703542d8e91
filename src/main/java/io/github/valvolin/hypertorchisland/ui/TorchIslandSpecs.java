/*
 * Holds the island's size constants in dp and converts them to pixels for a given context. The
 * corner radius and the fallback switch size come from the plugin package's dimen resources when
 * present, and fall back to 30 dp and 68 dp otherwise. Both are cached in static volatile fields
 * where 0 means not yet computed; once a value is cached, later calls return it whatever context
 * they pass. fallbackSwitchMarginBottomPx places the switch relative to the bottom edge.
 */
package io.github.valvolin.hypertorchisland.ui;

import android.content.Context;
import android.util.TypedValue;

import unnamed.CollectionArraysKt;
import unnamed.Failure;

public final class TorchIslandSpecs {
    public static final TorchIslandSpecs INSTANCE = new TorchIslandSpecs();

    /**
     * Stays 0 until cornerRadiusPx stores its first result.
     */
    private static volatile float cachedCornerRadiusPx;

    private static volatile int cachedFallbackSwitchSizePx;
    private static final float FALLBACK_SWITCH_SIZE_FALLBACK_DP = 68.0f;
    private static final String FALLBACK_SWITCH_SIZE_RES = "mi_no_seekbar_switch_btn_size";
    public static final float ISLAND_WIDTH_DP = 216.0f;
    public static final float ISLAND_HEIGHT_DP = 292.0f;
    public static final float TOUCH_VIEW_MARGIN_HORIZONTAL_DP = 18.0f;
    public static final float TOUCH_VIEW_MARGIN_BOTTOM_DP = 8.0f;
    public static final float TOUCH_VIEW_HEIGHT_DP = 184.0f;
    public static final float SEEKBAR_WIDTH_DP = 7.0f;
    public static final float SEEKBAR_HEIGHT_DP = 108.0f;
    public static final float SEEKBAR_MARGIN_BOTTOM_DP = 22.0f;

    private TorchIslandSpecs() {
    }

    private static final float readCornerRadiusPx(Context context) {
        Object radiusResult;
        try {
            int resId = context.getResources().getIdentifier("island_radius", "dimen", "miui.systemui.plugin");
            // An id of 0 means the resource is missing and yields 0, which leads to the 30 dp
            // fallback below.
            radiusResult = resId == 0 ? 0.0f : context.getResources().getDimension(resId);
        } catch (Throwable th) {
            radiusResult = CollectionArraysKt.wrapFailure(th);
        }
        // A Failure result is treated as a radius of 0.
        float radius = ((Number) (radiusResult instanceof Failure ? Float.valueOf(0.0f) : radiusResult)).floatValue();
        // At density 3 the fallback is 90 px.
        return radius > 0.0f ? radius : dpF(context, 30.0f);
    }

    public static float cornerRadiusPx(Context context) {
        float radius = cachedCornerRadiusPx;
        // A cached value that is not positive counts as absent, so the lookup runs again.
        if (radius > 0.0f) {
            return radius;
        }
        float freshRadius = readCornerRadiusPx(context);
        cachedCornerRadiusPx = freshRadius;
        return freshRadius;
    }

    private static final int readFallbackSwitchSizePx(Context context) {
        Object sizeResult;
        try {
            int resId = context.getResources().getIdentifier(FALLBACK_SWITCH_SIZE_RES, "dimen", "miui.systemui.plugin");
            sizeResult = Integer.valueOf(resId == 0 ? 0 : context.getResources().getDimensionPixelSize(resId));
        } catch (Throwable th) {
            sizeResult = CollectionArraysKt.wrapFailure(th);
        }
        int size = ((Number) (sizeResult instanceof Failure ? Integer.valueOf(0) : sizeResult)).intValue();
        // At density 2 the fallback is 136 px.
        return size > 0 ? size : dp(context, FALLBACK_SWITCH_SIZE_FALLBACK_DP);
    }

    public static int dp(Context context, float value) {
        // The cast drops the fraction: 7 dp at density 2.75 is 19.25 px and
        // becomes 19.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public static float dpF(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public static int fallbackSwitchSizePx(Context context) {
        int fallbackSize = cachedFallbackSwitchSizePx;
        if (fallbackSize > 0) {
            return fallbackSize;
        }
        int freshSize = readFallbackSwitchSizePx(context);
        cachedFallbackSwitchSizePx = freshSize;
        return freshSize;
    }

    public static int fallbackSwitchMarginBottomPx(Context context, int switchSizePx) {
        // Centers the switch on a point 76dp above the bottom edge
        int computedMargin = (int) (dpF(context, 76.0f) - (switchSizePx / 2.0f));
        // At density 3, 76 dp is 228 px, and 228 minus half of a 204 px switch gives 126 px; a
        // switch taller than 152 dp would give a negative margin, which is clamped to 0.
        return computedMargin < 0 ? 0 : computedMargin;
    }
}
