package com.obvaro.polarbowler;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
