/*
 * Hosts a flashlight layout built by a supplied factory and keeps it attached only while the host
 * is attached, shown, and reported expanded by isExpandedState. Attach, detach, visibility and
 * window-visibility changes all call syncState, which either attaches a layout at once or
 * schedules its removal 350 ms later through a main-looper handler. The layout is registered in
 * TorchIslandRegistry while attached. The collapsed callback fires at most once per attached
 * layout, and the expanded callback once after each attach. On removal the layout is dismissed by
 * its hash code.
 */
package io.github.valvolin.hypertorchisland.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

import unnamed.CollectionArraysKt;
import unnamed.DispatchRunnable;
import unnamed.HostViewRunnable;
import unnamed.ResultKt;

public final class TorchIslandHostView extends FrameLayout {
    private final Function1<View, Boolean> isExpandedState;
    /**
     * Called with the removed layout's hashCode after removal; any failure it throws is logged
     * rather than rethrown.
     */
    private final Function1<Integer, Unit> dismissFlashlightLayout;
    private final Function1<Context, View> createFlashlightLayout;
    private final Function0<Unit> onReleaseTouch;
    private final Function1<View, Unit> onCollapsedWithLayout;
    private final Function1<View, Unit> onExpandedLayout;
    private final Function2<String, Throwable, Unit> logError;
    private final PluginSafeContext safePluginContext;
    private final Handler mainHandler;
    private final float cornerRadiusPx;

    private final int targetWidthPx;
    private final int targetHeightPx;
    /**
     * The layout this host currently owns, or null; set only by ensureFlashlightLayoutAttached and
     * cleared by detachFlashlightLayout.
     */
    private View activeFlashlightLayout;
    /**
     * Set once onCollapsedWithLayout has fired for the current layout, so syncState and detach do
     * not fire it twice; reset to false on each new attach.
     */
    private boolean collapseNotifiedForCurrentAttach;
    /**
     * A single shared runnable, so removeCallbacks can cancel any pending detach before a new one
     * is posted or the layout is kept.
     */
    private final Runnable pendingDetachRunnable;
    private static final Companion Companion = new Companion(null);
    /**
     * How long syncState waits before it detaches the layout of a host that stopped being active.
     */
    public static final long DETACH_DELAY_MS = 350L;

    public TorchIslandHostView(Context context, Function1<? super Context, ? extends View> createFlashlightLayout, Function1<? super Integer, Unit> dismissFlashlightLayout, Function1<? super View, Boolean> isExpandedState, Function0<Unit> onReleaseTouch, Function1<? super View, Unit> onCollapsedWithLayout, Function1<? super View, Unit> onExpandedLayout, Function2<? super String, ? super Throwable, Unit> logError) {
        super(context);
        this.createFlashlightLayout = (Function1<Context, View>) createFlashlightLayout;
        this.dismissFlashlightLayout = (Function1<Integer, Unit>) dismissFlashlightLayout;
        this.isExpandedState = (Function1<View, Boolean>) isExpandedState;
        this.onReleaseTouch = onReleaseTouch;
        this.onCollapsedWithLayout = (Function1<View, Unit>) onCollapsedWithLayout;
        this.onExpandedLayout = (Function1<View, Unit>) onExpandedLayout;
        this.logError = (Function2<String, Throwable, Unit>) logError;
        // Layouts are created with this wrapper instead of the raw context, so their inflater and
        // application context resolve to it.
        this.safePluginContext = new PluginSafeContext(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.targetWidthPx = TorchIslandSpecs.dp(context, TorchIslandSpecs.ISLAND_WIDTH_DP);
        this.targetHeightPx = TorchIslandSpecs.dp(context, TorchIslandSpecs.ISLAND_HEIGHT_DP);
        this.cornerRadiusPx = TorchIslandSpecs.cornerRadiusPx(context);
        HostViewRunnable detachRunnable = new HostViewRunnable();
        detachRunnable.hostView = this;
        this.pendingDetachRunnable = detachRunnable;
        setLayoutParams(new FrameLayout.LayoutParams(this.targetWidthPx, this.targetHeightPx, Gravity.CENTER_HORIZONTAL));
        setBackgroundColor(Color.TRANSPARENT);
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), TorchIslandHostView.this.cornerRadiusPx);
            }
        });
    }

    /**
     * Cancelling first keeps an already queued detach runnable from firing after this call.
     */
    public final void releaseNow() {
        this.mainHandler.removeCallbacks(this.pendingDetachRunnable);
        detachFlashlightLayout();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        syncState();
    }

    @Override
    public void onDetachedFromWindow() {
        // Once off the window the host cannot stay active, so the layout is removed at once rather
        // than after the delay.
        this.mainHandler.removeCallbacks(this.pendingDetachRunnable);
        detachFlashlightLayout();
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(this.targetWidthPx, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(this.targetHeightPx, View.MeasureSpec.EXACTLY));
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        syncState();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        syncState();
    }

    public final void syncState() {
        // A detached host does nothing here, because onDetachedFromWindow performs its own
        // removal.
        if (!isAttachedToWindow()) {
            return;
        }
        if (shouldStayActive()) {
            this.mainHandler.removeCallbacks(this.pendingDetachRunnable);
            ensureFlashlightLayoutAttached();
        } else {
            View currentLayout = this.activeFlashlightLayout;
            // Collapse is announced at once even though removal waits 350 ms; if the host
            // re-expands within that time the same layout stays, and no further collapse notice
            // fires until a new layout is attached.
            if (currentLayout != null && !this.collapseNotifiedForCurrentAttach) {
                this.collapseNotifiedForCurrentAttach = true;
                this.onCollapsedWithLayout.invoke(currentLayout);
            }
            // Detach later so a quick re-expand keeps the same layout
            this.mainHandler.removeCallbacks(this.pendingDetachRunnable);
            this.mainHandler.postDelayed(this.pendingDetachRunnable, DETACH_DELAY_MS);
        }
    }

    private final void ensureFlashlightLayoutAttached() {
        View currentLayout = this.activeFlashlightLayout;
        // A layout still parented to this host is reused; one that has been moved elsewhere is
        // replaced.
        if (currentLayout != null && currentLayout.getParent() == this) {
            return;
        }
        // Clears any old layout first, so it is unregistered and dismissed before a new one is
        // made.
        detachFlashlightLayout();
        try {
            // If creation, registration or addView throws, the error is logged and
            // activeFlashlightLayout stays null, so a later syncState tries again.
            View newLayout = this.createFlashlightLayout.invoke(this.safePluginContext);
            TorchIslandRegistry.INSTANCE.registerLayout(newLayout);
            newLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            addView(newLayout);
            this.activeFlashlightLayout = newLayout;
            this.collapseNotifiedForCurrentAttach = false;
            // Posted to the layout, so onExpandedLayout runs on a later pass of the message queue,
            // after addView has returned.
            DispatchRunnable notifyExpanded = new DispatchRunnable(1);
            notifyExpanded.target = this;
            notifyExpanded.view = newLayout;
            newLayout.post(notifyExpanded);
        } catch (Throwable error) {
            this.logError.invoke("Failed to attach native MiFlashlightLayout", error);
        }
    }

    private final void detachFlashlightLayout() {
        Object result;
        final View layout = this.activeFlashlightLayout;
        if (layout == null) {
            return;
        }
        if (!this.collapseNotifiedForCurrentAttach) {
            this.collapseNotifiedForCurrentAttach = true;
            this.onCollapsedWithLayout.invoke(layout);
        }
        // Cleared first, so the host stops tracking the layout even if removal or dismissal below
        // fails.
        this.activeFlashlightLayout = null;
        // The hash code is taken before removal and serves as the id passed to
        // dismissFlashlightLayout and written in the log message.
        int layoutId = layout.hashCode();
        TorchIslandRegistry.INSTANCE.unregisterLayout(layout);
        try {
            removeView(layout);
        } catch (Throwable error) {
            // A removeView failure is handed to wrapFailure and dismissal still runs.
            CollectionArraysKt.wrapFailure(error);
        }
        try {
            this.dismissFlashlightLayout.invoke(Integer.valueOf(layoutId));
            result = Unit.INSTANCE;
        } catch (Throwable error) {
            result = CollectionArraysKt.wrapFailure(error);
        }
        // A non-null value from exceptionOrNull is logged together with the layout id.
        Throwable failure = ResultKt.exceptionOrNull(result);
        if (failure != null) {
            this.logError.invoke("Failed to dismiss MiFlashlightLayout(" + layoutId + ")", failure);
        }
    }

    private final boolean shouldStayActive() {
        // isShown also requires every ancestor to be visible; isExpandedState is consulted only
        // when both checks pass.
        if (isAttachedToWindow() && isShown()) {
            return this.isExpandedState.invoke(this);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Children see the event first, and release is reported afterwards for ACTION_UP and
        // ACTION_CANCEL, whatever the children returned.
        boolean result = super.dispatchTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.onReleaseTouch.invoke();
                break;
        }
        return result;
    }

    public static final void notifyExpanded(TorchIslandHostView hostView, View layout) {
        hostView.onExpandedLayout.invoke(layout);
    }

    public static final void detachIfInactive(TorchIslandHostView hostView) {
        // The state is checked again when the runnable fires, since it may have changed during the
        // 350 ms without syncState being called.
        if (!hostView.shouldStayActive()) {
            hostView.detachFlashlightLayout();
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }
}
