/*
 * Wraps HttpURLConnection for the library's requests: both getSUI variants and fireTpRequest go
 * through the private send, which writes a UTF-8 JSON body when one is given and then reads the
 * whole response as one string. The Callable variant leaves threading and failure handling to its
 * caller. The Consumer variant runs on a new thread and turns an IOException into an empty string.
 * fireTpRequest blocks its caller and ignores the response. No state is kept between calls, so
 * each method can be used from any thread.
 */
package com.cyvinex.pelrerex.transmitter;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Sends the SUI generator and tp.gif requests. A stored SUI goes along as a JSON POST body, without
 * one the request is a GET.
 */
public class Transmitter {

    /**
     * The returned Callable sends the request on the thread that calls it and returns the response
     * body; a failed request throws.
     */
    public Callable<String> getSUI(String url, String extSui) {
        return () -> send(url, extSui);
    }

    /**
     * Sends the request on a background thread and hands the response body to the callback there,
     * or an empty string when the request failed.
     */
    public void getSUI(String url, String extSui, Consumer<String> callback) {
        new Thread(() -> {
            String sui = "";
            try {
                sui = send(url, extSui);
            } catch (IOException e) {
                Log.e("SuiLog", "SUI request failed: " + e);
            }
            // Runs after a failure too, so the callback always gets exactly one value, on the
            // background thread rather than the caller's.
            callback.accept(sui);
        }).start();
    }

    /**
     * Blocks the calling thread until the response has been read; the body is dropped and an
     * IOException is only logged, never rethrown.
     */
    public void fireTpRequest(String url) {
        try {
            send(url, null);
        } catch (IOException e) {
            Log.e("SuiLog", "tp request failed: " + e);
        }
    }

    private String send(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Throws for an error status, so only a successful response body is returned.
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter matches only at the start of input, so next() returns the
                // entire stream as one token; an empty body yields no token, hence the
                // empty-string fallback.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next() : "";
            }
        } finally {
            // Runs on success, on an error status and on a write failure alike, so no connection
            // is left open.
            connection.disconnect();
        }
    }
}
