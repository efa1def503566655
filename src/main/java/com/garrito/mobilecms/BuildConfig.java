package com.garrito.mobilecms;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
