/*
 * Keeps hooks that can be swapped in place and paused. Handles from an earlier load are taken in
 * with adopt; install then reuses an adopted handle whose executable and id both pass areEqual by
 * replacing its hooker, or else creates a new hook. finishAdoption unhooks every adopted handle
 * that install did not reuse, so it belongs after the install calls. Each installed hooker runs
 * through interceptUnlessPaused, which counts running calls in inFlight and skips the wrapped hooker while
 * paused; pause succeeds only when that count is zero.
 */
package io.github.valvolin.hypertorchisland.hook;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.CollectionArraysKt;
import unnamed.DispatchHooker;

public final class ReloadableHooks {
    private final XposedInterface module;
    /**
     * Adopted handles not yet reused by install; read and changed only under this object's
     * monitor.
     */
    private final ArrayList<XposedInterface.HookHandle> previous;
    /**
     * Volatile so getPaused can read it without taking the lock, while every write happens inside
     * a synchronized method.
     */
    private volatile boolean paused;
    /**
     * Number of wrapped hooker calls currently running; changed only while holding the lock.
     */
    private int inFlight;

    public ReloadableHooks(XposedInterface module) {
        this.module = module;
        this.previous = new ArrayList<>();
    }

    public final boolean getPaused() {
        return paused;
    }

    public final synchronized void adopt(List<? extends XposedInterface.HookHandle> handles) {
        previous.addAll(handles);
    }

    public final synchronized void finishAdoption() {
        for (Iterator<XposedInterface.HookHandle> iterator = previous.iterator(); iterator.hasNext(); ) {
            iterator.next().unhook();
        }
        previous.clear();
    }

    public final synchronized void install(Executable target, String id, XposedInterface.Hooker hooker) {
        if (paused) {
            return;
        }
        // The wrapper, not hooker itself, is what gets registered, so the pause flag and the
        // in-flight count apply to every hook installed here.
        DispatchHooker handler = new DispatchHooker(0);
        handler.hooks = this;
        handler.targets = hooker;
        Iterator<XposedInterface.HookHandle> iterator = previous.iterator();
        XposedInterface.HookHandle carried = null;
        // Look for an adopted hook on the same executable with the same id
        while (true) {
            if (iterator.hasNext()) {
                XposedInterface.HookHandle it = iterator.next();
                if (CollectionArraysKt.areEqual(it.getExecutable(), target) && CollectionArraysKt.areEqual(it.getId(), id)) {
                    carried = it;
                    break;
                }
            } else {
                break;
            }
        }
        // A reused handle is taken out of previous so that finishAdoption will not unhook it.
        if (carried != null) {
            carried.replaceHook(handler);
            previous.remove(carried);
        } else {
            // With no adopted match, a fresh hook is created and tagged with id, the value install
            // matches on when handles are adopted later.
            module.hook(target).setId(id).intercept(handler);
        }
    }

    public static Object interceptUnlessPaused(ReloadableHooks hooks, XposedInterface.Hooker hooker, XposedInterface.Chain chain) throws Throwable {
        ReloadableHooks enter;
        // Checking paused and incrementing in one synchronized block means pause cannot succeed
        // between the check and the increment.
        synchronized(hooks) {
            if (hooks.paused) {
                enter = null;
            } else {
                hooks.inFlight++;
                enter = hooks;
            }
        }
        // While paused, calls go straight to the original method
        if (enter == null) {
            return chain.proceed();
        }
        try {
            return hooker.intercept(chain);
        } finally {
            synchronized(hooks) {
                hooks.inFlight--;
            }
        }
    }

    // Pauses only when no intercepted call is currently running
    public final boolean pause() {
        synchronized(this) {
            if (inFlight != 0) {
                return false;
            }
            paused = true;
            return true;
        }
    }

    public final synchronized void resume() {
        paused = false;
    }
}
