/*
 * Stand-in for the integration server's API: creates IData documents, empty or from rows of
 * key and value.
 */
package com.wm.data;

public class IDataFactory {

    public static IData create()
    {
        return new MemData();
    }

    public static IData create(Object[][] rows)
    {
        MemData data = new MemData();
        for(Object[] row : rows) {
            data.put((String)row[0], row[1]);
        }
        return data;
    }
}
