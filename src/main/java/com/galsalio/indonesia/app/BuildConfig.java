package com.galsalio.indonesia.app;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
