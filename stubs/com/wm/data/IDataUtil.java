/*
 * Stand-in for the integration server's API: reads and writes IData values by key, merges one
 * document into another and copies a document deeply through serialization.
 */
package com.wm.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class IDataUtil {

    public static Object get(IDataCursor cursor, String key)
    {
        return cursor.first(key) ? cursor.getValue() : null;
    }

    public static IData getIData(IDataCursor cursor, String key)
    {
        Object value = get(cursor, key);
        return value instanceof IData ? (IData)value : null;
    }

    public static void put(IDataCursor cursor, String key, Object value)
    {
        cursor.data.put(key, value);
    }

    /**
     * Copies every entry of from into to, replacing the values of keys that to already has.
     */
    public static void merge(IData from, IData to)
    {
        IDataCursor cursor = from.getCursor();
        while(cursor.next()) {
            put(to.getCursor(), cursor.getKey(), cursor.getValue());
        }
    }

    public static IData deepClone(IData data) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(data);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (IData)in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
