package com.lt.plugin;

/**
 * Stand-in for the host app's plug-in API (no registry serves it): the host's channel back to the
 * page that called an action.
 */
public interface CallbackContext {
    /**
     * @param result       one JSON result text
     * @param keepCallback true when more results may follow on this callback
     */
    void sendResult(String result, boolean keepCallback);
}
