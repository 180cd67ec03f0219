package com.telrilin.zhaonimeigonglue;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
