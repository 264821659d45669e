package com.ralsaria.pflotsh.library_a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ImmutableLists {
    /**
     * Copies the elements into an unmodifiable list. A null array or any null element throws
     * NullPointerException, so no partial list escapes.
     */
    public static List listOf(Object[] elements) {
        ArrayList list = new ArrayList(elements.length);
        Object[] array = elements;
        int count = elements.length;

        for(int index = 0; index < count; ++index) {
            Object element = array[index];
            list.add(Objects.requireNonNull(element));
        }
        return Collections.unmodifiableList(list);
    }
}
