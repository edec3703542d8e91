/*
 * Stand-in for the libxposed API (the Xposed framework is a host program that can't be had here):
 * the members this module calls, implemented by standin.xposed.XposedFramework.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public interface XposedInterface {
    int getApiVersion();

    HookBuilder hook(Executable origin);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Object getThisObject();

        Object getArg(int index);

        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setId(String id);

        HookHandle intercept(Hooker hooker);
    }

    interface HookHandle {
        Executable getExecutable();

        String getId();

        void replaceHook(Hooker hooker);

        void unhook();
    }
}
