package com.ixtefen.pna;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
