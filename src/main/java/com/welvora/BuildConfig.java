package com.welvora;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
