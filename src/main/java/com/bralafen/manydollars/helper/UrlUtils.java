/*
 * Converts between a URL and a task id by encoding the URL's UTF-8 bytes as URL-safe Base64 with
 * no padding or line breaks.
 */
package com.bralafen.manydollars.helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class UrlUtils {
    /**
     * NO_PADDING drops trailing '=' and NO_WRAP drops newlines; decoding must use the same flags
     * to accept the ids made here.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static String toTaskId(String url) {
        return Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    // "" when the id does not decode to an http(s) URL.
    public static String fromTaskId(String taskId) {
        try {
            String url = new String(Base64.decode(taskId, FLAGS), StandardCharsets.UTF_8);
            return url.startsWith("http://") || url.startsWith("https://") ? url : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
