/*
 * Stand-in for the integration server's API: a map view of an IData, itself an IData, with typed
 * getters that return null when a key is absent or holds another type.
 */
package com.softwareag.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class IDataMap implements IData, Serializable {

    private final IData data;

    public IDataMap()
    {
        this(IDataFactory.create());
    }

    public IDataMap(IData data)
    {
        this.data = data;
    }

    @Override
    public IDataCursor getCursor()
    {
        return data.getCursor();
    }

    @Override
    public String toString()
    {
        return data.toString();
    }

    public IData getIData()
    {
        return data;
    }

    public Object get(Object key)
    {
        return IDataUtil.get(data.getCursor(), (String)key);
    }

    public void put(String key, Object value)
    {
        IDataUtil.put(data.getCursor(), key, value);
    }

    public boolean containsKey(Object key)
    {
        return data.getCursor().first((String)key);
    }

    public Set<String> keySet()
    {
        Set<String> keys = new LinkedHashSet<String>();
        IDataCursor cursor = data.getCursor();
        while(cursor.next()) {
            keys.add(cursor.getKey());
        }
        return keys;
    }

    public int size()
    {
        return keySet().size();
    }

    public String getAsString(String key)
    {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public String getAsNonEmptyString(String key)
    {
        String value = getAsString(key);
        return value == null || value.isEmpty() ? null : value;
    }

    public String getAsNonEmptyString(String key, String defaultValue)
    {
        String value = getAsNonEmptyString(key);
        return value == null ? defaultValue : value;
    }

    public String[] getAsStringArray(String key)
    {
        Object value = get(key);
        if(value instanceof String) return new String[] { (String)value };
        return value instanceof String[] ? (String[])value : null;
    }

    public IData getAsIData(String key)
    {
        Object value = get(key);
        return value instanceof IData ? (IData)value : null;
    }

    public IData[] getAsIDataArray(String key)
    {
        Object value = get(key);
        if(value instanceof IData) return new IData[] { (IData)value };
        return value instanceof IData[] ? (IData[])value : null;
    }

    public Boolean getAsBoolean(String key)
    {
        Object value = get(key);
        return value == null ? null : Boolean.valueOf(value.toString());
    }
}
