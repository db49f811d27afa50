package com.obvaro.pbffactivity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
