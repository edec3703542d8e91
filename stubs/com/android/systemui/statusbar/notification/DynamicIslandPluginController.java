/*
 * Stand-in for the system UI (com.android.systemui), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package com.android.systemui.statusbar.notification;

import android.content.Context;

import com.android.systemui.plugins.Plugin;
import com.android.systemui.plugins.PluginLifecycleManager;

public class DynamicIslandPluginController {
    /** Holds the loaded plugin the way a live-data value holds an object with a plugin field. */
    private final CurrentPlugin _currentPlugin = new CurrentPlugin();

    public void onPluginLoaded(Plugin plugin, Context context, PluginLifecycleManager manager) {
        _currentPlugin.value = new PluginHolder(plugin);
    }

    /** Puts a plugin in place without the onPluginLoaded call, as a later load path does. */
    public void setCurrentPlugin(Plugin plugin) {
        _currentPlugin.value = new PluginHolder(plugin);
    }

    public Object getContent() {
        return _currentPlugin.getValue();
    }

    public static final class CurrentPlugin {
        private Object value;

        public Object getValue() {
            return value;
        }
    }

    public static final class PluginHolder {
        private final Plugin plugin;

        PluginHolder(Plugin plugin) {
            this.plugin = plugin;
        }
    }
}
