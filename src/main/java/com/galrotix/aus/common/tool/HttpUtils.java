/*
 * Sends GET and POST requests through java.net's HttpURLConnection and returns the response body
 * decoded as UTF-8. Both go through open, which gives connecting and reading the same timeout.
 * Both then go through read, which drains the body and disconnects in a finally block, so the
 * connection is dropped even when reading fails.
 */
package com.galrotix.aus.common.tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP calls that return the response body as text.
 */
public class HttpUtils {

    /**
     * timeout is in milliseconds, as HttpURLConnection takes it; zero means no limit.
     */
    public static String sendGet(String url, int timeout) throws IOException {
        HttpURLConnection conn = open(url, timeout);
        conn.setRequestMethod("GET");
        return read(conn);
    }

    public static String sendPost(String url, String json, int timeout) throws IOException {
        HttpURLConnection conn = open(url, timeout);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        // The body is written and its stream closed before read asks for the response; a null json
        // sends an empty body.
        try (OutputStream out = conn.getOutputStream()) {
            if (json != null) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return read(conn);
    }

    private static HttpURLConnection open(String url, int timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        return conn;
    }

    private static String read(HttpURLConnection conn) throws IOException {
        // getInputStream throws an IOException for an error status such as 404, so callers get an
        // exception rather than the error body.
        try (InputStream in = conn.getInputStream(); ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
