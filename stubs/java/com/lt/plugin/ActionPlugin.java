package com.lt.plugin;

/**
 * Stand-in for the host app's plug-in API (no registry serves it): marks a plug-in whose public
 * methods {@code (JSONObject params, PluginContext context, CallbackContext callback)} the host
 * calls as actions, by method name.
 */
public interface ActionPlugin {
}
