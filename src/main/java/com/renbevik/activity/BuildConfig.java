package com.renbevik.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
