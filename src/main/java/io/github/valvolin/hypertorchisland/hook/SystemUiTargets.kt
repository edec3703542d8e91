/*
 * Bundles the SystemUI class, required plugin-loaded method and optional content, plugin and
 * notification reflection targets.
 */
package io.github.valvolin.hypertorchisland.hook

import java.lang.reflect.Field
import java.lang.reflect.Method

internal data class SystemUiTargets(
    val pluginControllerClass: Class<*>,
    val onPluginLoadedMethod: Method,
    val getContentMethod: Method?,
    val currentPluginField: Field?,
    val handleFocusNotificationMethod: Method?
)
