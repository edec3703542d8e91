/*
 * Installs hooks into SystemUI when that package loads in its own process, and carries them across
 * hot reloads. Before a reload, it pauses the shared ReloadableHooks and saves the host loader,
 * plugin loader, plugin context and process name into a map on the main thread. After the reload,
 * it adopts the old hook handles, reads that map back and reinstalls the SystemUI hooks on the
 * main thread. Failures are logged rather than thrown.
 */
package io.github.valvolin.hypertorchisland

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.github.valvolin.hypertorchisland.hook.ReloadableHooks
import io.github.valvolin.hypertorchisland.hook.TorchIslandHooks
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.util.concurrent.FutureTask
import unnamed.ModuleCallable
import unnamed.ModuleCallbacks
import unnamed.ModuleInitializer
import unnamed.ModuleSupplier

class TorchIslandModule : XposedModule() {

    companion object {
        const val TAG = "HyperTorchIsland"
        const val SYSTEMUI_PKG = "com.android.systemui"
        const val KEY_HOST_LOADER = "hostLoader"
        const val KEY_PLUGIN_LOADER = "pluginLoader"
        const val KEY_PLUGIN_CONTEXT = "pluginContext"
        const val KEY_PROCESS_NAME = "processName"

        @JvmStatic
        fun collectReloadState(module: TorchIslandModule): HashMap<String, Any> = with(module) {
            // Starts from unrestored pending values, so they survive. The current values below
            // override matching keys.
            val state = HashMap<String, Any>(pendingReloadState ?: emptyMap<String, Any>())
            hostLoader?.let { state[KEY_HOST_LOADER] = it }
            torchHooks.pluginClassLoader?.let { state[KEY_PLUGIN_LOADER] = it }
            torchHooks.pluginContext?.let { state[KEY_PLUGIN_CONTEXT] = it }
            state[KEY_PROCESS_NAME] = processName
            torchHooks.releaseForReload()
            // Drops every message still queued on this handler before the state is handed over.
            mainHandler.removeCallbacksAndMessages(null)
            state
        }

        @JvmStatic
        fun logTorchHookMessage(module: TorchIslandModule, message: String): Any =
            module.log(Log.INFO, TAG, message)

        @JvmStatic
        fun logTorchHookError(module: TorchIslandModule, message: String, error: Throwable): Any =
            module.log(Log.ERROR, TAG, "$message: ${Log.getStackTraceString(error)}")

        @JvmStatic
        fun installSystemUiFromReload(module: TorchIslandModule, savedHostLoader: ClassLoader, savedPluginLoader: ClassLoader?, savedPluginContext: Context?): Any =
            module.torchHooks.installSystemUi(
                savedHostLoader,
                savedPluginLoader,
                savedPluginContext
            )

        @JvmStatic
        fun <T> invokeFunction(action: () -> T): T = action()

        @JvmStatic
        fun createMainHandler() = Handler(Looper.getMainLooper())
    }

    /**
     * Lazy so the main-looper Handler is only built once onMain or a reload needs it.
     */
    private val mainHandler: Handler by lazy(ModuleSupplier(1) as () -> Handler)

    private val hooks = ReloadableHooks(this)
    private val torchHooks = TorchIslandHooks(
        hooks,
        TorchIslandHooks.asFunction<(String) -> Unit>(ModuleCallbacks().also { it.module = this }),
        TorchIslandHooks.asFunction<(String, Throwable) -> Unit>(ModuleCallbacks().also { it.module = this })
    )

    private var hostLoader: ClassLoader? = null

    /**
     * State handed over by the previous generation. It is kept until restoration succeeds, so a
     * failed restore still passes it on at the next reload.
     */
    private var pendingReloadState: Map<String, Any>? = null

    private var processName: String = ""

    // Runs the action on the main thread and blocks until it has finished.
    private fun <T> onMain(action: () -> T): T {
        // Runs the action inline on the main thread, because posting and then blocking there would
        // wait on its own queue forever.
        if (Looper.myLooper() == Looper.getMainLooper()) return action()
        val task = FutureTask(ModuleCallable().also { it.action = action })
        // post returns false when the looper cannot take messages. get() rethrows any exception
        // from the action wrapped in ExecutionException.
        check(mainHandler.post(task)) { "Main looper unavailable" }
        return task.get() as T
    }

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        processName = param.processName
        if (!param.isSystemServer) {
            log(Log.INFO, TAG, "loaded API $apiVersion in $processName")
        }
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        // Both checks must match, so the hooks are installed only in the SystemUI package inside
        // the SystemUI process.
        if (param.packageName == SYSTEMUI_PKG && processName == SYSTEMUI_PKG) {
            val loader = param.classLoader
            hostLoader = loader
            try {
                torchHooks.installSystemUi(loader)
            } catch (t: Throwable) {
                log(Log.ERROR, TAG, "Failed to install SystemUI hooks in $processName", t)
            }
        }
    }

    override fun onHotReloading(param: XposedModuleInterface.HotReloadingParam): Boolean {
        // A false result refuses this reload, and the current generation keeps running untouched.
        if (!hooks.pause()) {
            log(Log.WARN, TAG, "Hot reload deferred; hook invocation in flight")
            return false
        }
        try {
            param.savedInstanceState = onMain(ModuleCallbacks().also { it.module = this } as () -> Any?)
            log(Log.INFO, TAG, "old generation prepared for hot reload in $processName")
            return true
        } catch (t: Throwable) {
            log(Log.ERROR, TAG, "Hot reload aborted; resuming current generation", t)
            // collectReloadState may already have released hooks, so the paused generation is
            // resumed to stay usable.
            hooks.resume()
            return false
        }
    }

    override fun onHotReloaded(param: XposedModuleInterface.HotReloadedParam) {
        // Only String keys with non-null values are kept. A missing or non-map state gives an
        // empty map.
        val state = HashMap<String, Any>()
        (param.savedInstanceState as? Map<*, *>)?.forEach { (key, value) ->
            if (key is String && value != null) state[key] = value
        }
        pendingReloadState = state
        hooks.adopt(param.oldHookHandles)

        try {
            processName = state[KEY_PROCESS_NAME] as? String ?: param.processName

            // Returning here still runs finishAdoption and leaves pendingReloadState set for the
            // next reload.
            val savedHostLoader = state[KEY_HOST_LOADER] as? ClassLoader ?: return
            val savedPluginLoader = state[KEY_PLUGIN_LOADER] as? ClassLoader
            val savedPluginContext = state[KEY_PLUGIN_CONTEXT] as? Context
            hostLoader = savedHostLoader

            onMain(ModuleInitializer().also {
                it.module = this
                it.hostLoader = savedHostLoader
                it.pluginLoader = savedPluginLoader
                it.context = savedPluginContext
            } as () -> Any?)
            // Cleared only after a successful reinstall.
            pendingReloadState = null
            log(Log.INFO, TAG, "hot reload complete in $processName")
        } catch (t: Throwable) {
            log(Log.ERROR, TAG, "Hot reload restoration failed in $processName", t)
        } finally {
            // Always ends adoption, whether restoration succeeded, failed or returned early.
            hooks.finishAdoption()
        }
    }
}
