package com.weldenor.aladdinsettopbox.activity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Changes a device state at the gateway stand-in the gateway's way: SET the state key, then
 * PUBLISH the value on its name (through webdis).
 */
final class CameraStates {

    private CameraStates() {
    }

    static void set(String id, String field, String value) throws Exception {
        String key = "device:" + id + ":state:" + field;
        webdis("SET/" + key + "/" + value);
        webdis("PUBLISH/" + key + "/" + value);
    }

    /** The state as webdis answers it: {"GET":value} (null when unset). */
    static String get(String id, String field) throws Exception {
        return webdis("GET/device:" + id + ":state:" + field);
    }

    /** Drops a state the sample home does not have. */
    static void remove(String id, String field) throws Exception {
        webdis("DEL/device:" + id + ":state:" + field);
    }

    private static String webdis(String command) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:7379/" + command).openConnection();
        StringBuilder reply = new StringBuilder();
        try (InputStream in = connection.getInputStream()) {
            int c;
            while ((c = in.read()) != -1) {
                reply.append((char) c);
            }
        }
        connection.disconnect();
        return reply.toString();
    }
}
