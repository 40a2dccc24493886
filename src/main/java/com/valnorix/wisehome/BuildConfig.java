package com.valnorix.wisehome;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
