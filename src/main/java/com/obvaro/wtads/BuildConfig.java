package com.obvaro.wtads;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
