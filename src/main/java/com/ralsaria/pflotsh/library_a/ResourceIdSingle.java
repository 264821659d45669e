package com.ralsaria.pflotsh.library_a;

/**
 * Compile-time constant, inlined into callers, so changing it requires recompiling users.
 */
public final class ResourceIdSingle {

    public static final int value = 2131820545;

}
