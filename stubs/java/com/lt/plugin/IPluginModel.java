package com.lt.plugin;

/**
 * Stand-in for the host app's plug-in API (no registry serves it): marks a class whose public
 * fields the host fills from an action's JSON params.
 */
public interface IPluginModel {
}
