/*
 * Stand-in for the libxposed API: the base class of a module. The framework creates the module
 * with the no-argument constructor and attaches itself; every call is passed on to it.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private XposedInterface base;

    public XposedModule() {
    }

    public final void attachFramework(XposedInterface base) {
        this.base = base;
    }

    @Override
    public final int getApiVersion() {
        return base.getApiVersion();
    }

    @Override
    public final HookBuilder hook(Executable origin) {
        return base.hook(origin);
    }

    @Override
    public final void log(int priority, String tag, String msg) {
        base.log(priority, tag, msg);
    }

    @Override
    public final void log(int priority, String tag, String msg, Throwable tr) {
        base.log(priority, tag, msg, tr);
    }
}
