package com.lt.plugin;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Stand-in for the host app's plug-in API (no registry serves it): JSON through Gson, and Base64
 * data.
 */
public final class JsonUtils {
    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    /** Gives null where the text does not parse as a T. */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /** Decodes Base64 text; null gives an empty array. */
    public static byte[] toBytes(String base64) {
        return base64 == null ? new byte[0] : Base64.decode(base64, Base64.DEFAULT);
    }
}
