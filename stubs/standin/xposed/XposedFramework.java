/*
 * Stand-in for the Xposed framework, a host program that can't be had here. It plays the
 * framework's part for one module: it creates the class named in META-INF/xposed/java_init.list,
 * calls onModuleLoaded and onPackageReady with the process and package it is given, keeps each
 * hook, and runs a hooked method's hookers in order when the host side calls it through call or
 * invoke, where the last proceed runs the original by reflection. A hot reload asks the old module
 * with onHotReloading and, when that returns true, hands its saved state and hook handles to a new
 * instance through onHotReloaded. log keeps every line, readable through logLines, and prints it.
 */
package standin.xposed;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class XposedFramework implements XposedInterface {
    public static final int API_VERSION = 101;
    private static final String JAVA_INIT_LIST = "META-INF/xposed/java_init.list";
    private static final String PRIORITIES = "??VDIWEA";

    private final ClassLoader moduleLoader;
    private final List<Hook> hooks = Collections.synchronizedList(new ArrayList<>());
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    /** Passed to the module, so the hooks it makes are the ones a hot reload hands over. */
    private final XposedInterface moduleBase = new XposedInterface() {
        @Override
        public int getApiVersion() {
            return API_VERSION;
        }

        @Override
        public HookBuilder hook(Executable origin) {
            return new Builder(origin, true);
        }

        @Override
        public void log(int priority, String tag, String msg) {
            XposedFramework.this.log(priority, tag, msg);
        }

        @Override
        public void log(int priority, String tag, String msg, Throwable tr) {
            XposedFramework.this.log(priority, tag, msg, tr);
        }
    };
    private XposedModule module;
    private String processName;

    public XposedFramework(ClassLoader moduleLoader) {
        this.moduleLoader = moduleLoader;
    }

    public XposedModule loadModule(String processName, boolean systemServer) {
        this.processName = processName;
        module = createModule();
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
            @Override
            public String getProcessName() {
                return processName;
            }

            @Override
            public boolean isSystemServer() {
                return systemServer;
            }
        });
        return module;
    }

    public void packageReady(String packageName, ClassLoader classLoader) {
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public ClassLoader getClassLoader() {
                return classLoader;
            }
        });
    }

    /** Returns false when the old module refuses the reload; it then keeps running. */
    public boolean hotReload() {
        Object[] saved = new Object[1];
        boolean accepted = module.onHotReloading(new XposedModuleInterface.HotReloadingParam() {
            @Override
            public Object getSavedInstanceState() {
                return saved[0];
            }

            @Override
            public void setSavedInstanceState(Object state) {
                saved[0] = state;
            }
        });
        if (!accepted) {
            return false;
        }
        List<HookHandle> oldHandles = new ArrayList<>();
        for (Hook hook : handles()) {
            if (hook.moduleOwned) {
                oldHandles.add(hook);
            }
        }
        module = createModule();
        module.onHotReloaded(new XposedModuleInterface.HotReloadedParam() {
            @Override
            public Object getSavedInstanceState() {
                return saved[0];
            }

            @Override
            public List<HookHandle> getOldHookHandles() {
                return oldHandles;
            }

            @Override
            public String getProcessName() {
                return processName;
            }
        });
        return true;
    }

    public XposedModule module() {
        return module;
    }

    public List<String> logLines() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }

    /** The live hooks in the order they were made. */
    public List<Hook> handles() {
        synchronized (hooks) {
            return new ArrayList<>(hooks);
        }
    }

    /**
     * Calls the method of that name and argument count, declared on the object's class or a
     * superclass, the way the host calls it once the framework has hooked it.
     */
    public Object call(Object thisObject, String name, Object... args) {
        for (Class<?> type = thisObject.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    return invoke(method, thisObject, args);
                }
            }
        }
        throw new IllegalArgumentException("No method " + name + " on " + thisObject.getClass());
    }

    public Object invoke(Executable target, Object thisObject, Object... args) {
        try {
            return new Invocation(target, thisObject, args, hooksOn(target), 0).proceed();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    @Override
    public int getApiVersion() {
        return API_VERSION;
    }

    /** A hook made here directly belongs to the host, not to the module. */
    @Override
    public HookBuilder hook(Executable origin) {
        return new Builder(origin, false);
    }

    @Override
    public void log(int priority, String tag, String msg) {
        String line = PRIORITIES.charAt(Math.min(priority, 7)) + "/" + tag + ": " + msg;
        logLines.add(line);
        System.out.println(line);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        log(priority, tag, msg + ": " + tr);
    }

    private XposedModule createModule() {
        try {
            URL list = moduleLoader.getResource(JAVA_INIT_LIST);
            if (list == null) {
                throw new IllegalStateException(JAVA_INIT_LIST + " not found");
            }
            String entry = null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(list.openStream(), StandardCharsets.UTF_8))) {
                for (String line; entry == null && (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        entry = line;
                    }
                }
            }
            if (entry == null) {
                throw new IllegalStateException(JAVA_INIT_LIST + " names no class");
            }
            XposedModule created = (XposedModule) Class.forName(entry, true, moduleLoader).getDeclaredConstructor().newInstance();
            created.attachFramework(moduleBase);
            return created;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load the module", e);
        }
    }

    private List<Hook> hooksOn(Executable target) {
        List<Hook> found = new ArrayList<>();
        for (Hook hook : handles()) {
            if (hook.executable.equals(target)) {
                found.add(hook);
            }
        }
        return found;
    }

    private final class Builder implements HookBuilder {
        private final Executable origin;
        private final boolean moduleOwned;
        private String id;

        Builder(Executable origin, boolean moduleOwned) {
            this.origin = origin;
            this.moduleOwned = moduleOwned;
        }

        @Override
        public HookBuilder setId(String id) {
            this.id = id;
            return this;
        }

        @Override
        public HookHandle intercept(Hooker hooker) {
            Hook hook = new Hook(origin, id, hooker, moduleOwned);
            hooks.add(hook);
            return hook;
        }
    }

    public final class Hook implements HookHandle {
        private final Executable executable;
        private final String id;
        private final boolean moduleOwned;
        private volatile Hooker hooker;

        Hook(Executable executable, String id, Hooker hooker, boolean moduleOwned) {
            this.executable = executable;
            this.id = id;
            this.hooker = hooker;
            this.moduleOwned = moduleOwned;
        }

        @Override
        public Executable getExecutable() {
            return executable;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void replaceHook(Hooker hooker) {
            this.hooker = hooker;
        }

        @Override
        public void unhook() {
            hooks.remove(this);
        }
    }

    /** One step of a hooked call: proceed runs the next hooker, or the original after the last. */
    private static final class Invocation implements Chain {
        private final Executable target;
        private final Object thisObject;
        private final Object[] args;
        private final List<Hook> chain;
        private final int index;

        Invocation(Executable target, Object thisObject, Object[] args, List<Hook> chain, int index) {
            this.target = target;
            this.thisObject = thisObject;
            this.args = args;
            this.chain = chain;
            this.index = index;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] args) throws Throwable {
            if (index < chain.size()) {
                return chain.get(index).hooker.intercept(new Invocation(target, thisObject, args, chain, index + 1));
            }
            Method method = (Method) target;
            method.setAccessible(true);
            try {
                return method.invoke(thisObject, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
