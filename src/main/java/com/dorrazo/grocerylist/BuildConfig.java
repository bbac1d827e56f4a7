package com.dorrazo.grocerylist;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
