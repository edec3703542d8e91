/*
 * Wraps a context so code that asks it for the application context or a layout inflater stays on
 * the wrapper. getApplicationContext returns the wrapper itself, and layout_inflater requests get
 * an inflater cloned from the base context's one, while every other service name is passed to the
 * base.
 */
package io.github.valvolin.hypertorchisland.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;

import unnamed.CollectionArraysKt;
import unnamed.HookDispatcher;
import unnamed.LazyValue;

public final class PluginSafeContext extends ContextWrapper {
    private final LazyValue safeInflater;

    public PluginSafeContext(Context base) {
        super(base);
        HookDispatcher createInflater = new HookDispatcher(7);
        createInflater.primary = this;
        createInflater.secondary = base;
        this.safeInflater = CollectionArraysKt.lazyValue(createInflater);
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public Object getSystemService(String name) {
        if ("layout_inflater".equals(name)) {
            return getSafeInflater();
        }
        return super.getSystemService(name);
    }

    private final LayoutInflater getSafeInflater() {
        return (LayoutInflater) this.safeInflater.getValue();
    }

    public static final LayoutInflater createSafeInflater(Context base, PluginSafeContext wrapper) {
        // Views inflated through the clone receive this wrapper, not the base, as their context.
        return LayoutInflater.from(base).cloneInContext(wrapper);
    }
}
