package com.squareup.a;

/**
 * Stand-in for an obfuscated library class that the app reads only as a singleton through its
 * static field a.
 */
public final class a {
    public static final a a = new a();

    private a() {
    }
}
