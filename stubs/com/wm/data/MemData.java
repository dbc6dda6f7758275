/*
 * Stand-in for the integration server's API: the IData that IDataFactory creates, an ordered list
 * of key/value entries kept in memory.
 */
package com.wm.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keys and values sit in parallel lists at matching indexes; put on an existing key replaces its
 * value in place.
 */
class MemData implements IData, Serializable {

    final ArrayList<String> keys = new ArrayList<String>();
    final ArrayList<Object> values = new ArrayList<Object>();

    @Override
    public IDataCursor getCursor()
    {
        return new IDataCursor(this);
    }

    void put(String key, Object value)
    {
        int i = keys.indexOf(key);
        if(i < 0) {
            keys.add(key);
            values.add(value);
        } else {
            values.set(i, value);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("{");
        for(int i = 0; i < keys.size(); i++) {
            Object value = values.get(i);
            sb.append(i > 0 ? ", " : "").append(keys.get(i)).append('=')
                .append(value instanceof Object[] ? Arrays.deepToString((Object[])value) : value);
        }
        return sb.append('}').toString();
    }
}
