/*
 * Starts a URI for a fixed VEX host, choosing https or http from the flag and setting the given
 * path, so callers can extend it.
 */
package com.oblario.brandboost.util;

import android.net.Uri;

/**
 * Utility for building VEX API URL's.
 */
public class VexUrlBuilder {

    public static Uri.Builder buildVexUri(String path, boolean shouldUseSsl) {
        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.scheme(shouldUseSsl ? "https" : "http");
        uriBuilder.authority("vex.acme.example");
        uriBuilder.path(path);

        return uriBuilder;
    }
}
