/*
 * Stand-in for the integration server's API: an ordered table of named values, as flow steps keep
 * their settings in.
 */
package com.wm.util;

import java.util.LinkedHashMap;

public class Values extends LinkedHashMap<String, Object> {

    public Values() {}

    public Values(Object[][] rows)
    {
        for(Object[] row : rows) {
            put((String)row[0], row[1]);
        }
    }
}
