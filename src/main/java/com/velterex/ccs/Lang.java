/*
 * Returns each key unchanged, so get("x") yields "x".
 */
package com.velterex.ccs;

public class Lang {
    public static String get(String key) {
        return key;
    }
}
