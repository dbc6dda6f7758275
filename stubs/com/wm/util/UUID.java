/*
 * Stand-in for the integration server's API: random unique identifiers.
 */
package com.wm.util;

public class UUID {

    public static String generate()
    {
        return java.util.UUID.randomUUID().toString();
    }
}
