package com.lt.plugin;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Stand-in for the host app's plug-in API (no registry serves it): the Android context the host
 * hands each action.
 */
public class PluginContext extends ContextWrapper {
    public PluginContext(Context base) {
        super(base);
    }
}
