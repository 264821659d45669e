package com.ralsaria.pflotsh.library_a;

/**
 * Compile-time constants are inlined into callers, so changing them requires recompiling users.
 */
public final class ResourceIdPair {

    public static final int first = 2131623937;
    public static final int second = 2131623938;

}
