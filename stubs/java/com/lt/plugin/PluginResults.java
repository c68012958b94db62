package com.lt.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the host app's plug-in API (no registry serves it): builds one JSON result text,
 * {@code {"code":..,"message":..}} or {@code {"code":0,"data":..}}, and hands it to the callback.
 */
public final class PluginResults {
    private PluginResults() {
    }

    public static void send(int code, String message, CallbackContext callback) {
        send(code, message, callback, false);
    }

    public static void send(int code, String message, CallbackContext callback, boolean keepCallback) {
        try {
            callback.sendResult(new JSONObject().put("code", code).put("message", message).toString(), keepCallback);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void send(String json, CallbackContext callback) {
        callback.sendResult("{\"code\":0,\"data\":" + json + "}", false);
    }
}
