package com.ralsaria.pflotsh.library_a;

import java.util.List;

public final class SingletonListUtils {

    public static List singletonList(final Object value)
    {
        // Unmodifiable one-element list; a null value throws NullPointerException.
        return ImmutableLists.listOf(new Object[]{value});
    }

}
