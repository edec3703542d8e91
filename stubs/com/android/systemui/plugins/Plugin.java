/*
 * Stand-in for the system UI (com.android.systemui), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package com.android.systemui.plugins;

public interface Plugin {
}
