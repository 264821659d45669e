package com.ralsaria.pflotsh.library_a;

import java.util.List;

public final class ObjectListUtils {

    /**
     * Unmodifiable one-element list; a null value throws NullPointerException.
     */
    public static List singletonList(final Object value)
    {
        return ImmutableLists.listOf(new Object[]{value});
    }
}
