/*
 * Holds a static argument check that throws NullPointerException naming the null argument.
 */
package com.lormebex.sdk.passport;

public final class Validator {

    private Validator() {
    }

    public static void notNull(Object arg, String name) {
        if (arg == null) {
            throw new NullPointerException("Argument '" + name + "' cannot be null");
        }
    }
}
