package com.lannorel.android.screeeeenshot;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
