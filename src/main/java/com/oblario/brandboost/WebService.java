/*
 * Runs each request on a new thread. It does one GET, reads the status code, the body as UTF-8 and
 * any exception, then posts all of them to the main looper, where the callback runs. enabled
 * starts false, so until a caller sets it every request fails at once with an
 * IllegalStateException, which is still delivered through the main thread. Cancellation is one
 * flag for the whole service.
 */
package com.oblario.brandboost;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with an HTTP GET on a background thread and hands the result to a Callback on the
 * main thread. A cancelled request reports nothing.
 */
public class WebService {

    public interface Callback {
        void onResult(int requestType, int responseCode, String responseData, Bundle callbackData, Throwable exception);
    }

    public boolean enabled = false;
    private final Handler mainHandler;
    private String userAgent;
    /**
     * Volatile because cancel may run on any thread while the posted runnables read it on the main
     * thread. Once set it is never cleared, so results of later requests are dropped too.
     */
    private volatile boolean cancelled = false;

    public WebService(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void request(final URL url, final Callback callback, final int requestType, final Bundle callbackData) {
        if (!enabled) {
            deliver(callback, requestType, 0, null, callbackData, new IllegalStateException("Web service is disabled"));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 0 when no status was read, for example when opening the connection throws.
                int responseCode = 0;
                String data = null;
                Throwable failure = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    if (userAgent != null) {
                        connection.setRequestProperty("User-Agent", userAgent);
                    }
                    responseCode = connection.getResponseCode();
                    // Throws for an HTTP error status, so a missing page is a failure.
                    try (InputStream in = connection.getInputStream()) {
                        data = new String(in.readAllBytes(), "UTF-8");
                    }
                } catch (Exception e) {
                    failure = e;
                }
                // Delivered on failure too: a 404 arrives with responseCode 404, null data and the
                // exception from getInputStream.
                deliver(callback, requestType, responseCode, data, callbackData, failure);
            }
        }).start();
    }

    public void cancel() {
        cancelled = true;
    }

    private void deliver(final Callback callback, final int requestType, final int responseCode, final String data,
                         final Bundle callbackData, final Throwable failure) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, so a cancel after the thread finished but before
                // delivery still drops the result.
                if (!cancelled) {
                    callback.onResult(requestType, responseCode, data, callbackData, failure);
                }
            }
        });
    }
}
