package com.ralsaria.pflotsh.library_a;

/**
 * Ensemble member values at one point, in product units. chosenMemberIndex is the member picked
 * in StormView, -1 while none is.
 */
public class Variants {
    double[] members;
    transient int chosenMemberIndex = -1;

    public Variants() {
    }
}
