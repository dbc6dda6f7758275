/*
 * Stand-in for the integration server's API: a position in an IData. A new cursor stands before
 * the first entry, so next() moves it onto the first one.
 */
package com.wm.data;

public class IDataCursor {

    final MemData data;
    private int pos = -1;

    IDataCursor(MemData data)
    {
        this.data = data;
    }

    public boolean first()
    {
        pos = 0;
        return data.keys.size() > 0;
    }

    public boolean first(String key)
    {
        int i = data.keys.indexOf(key);
        if(i >= 0) pos = i;
        return i >= 0;
    }

    public boolean next()
    {
        return ++pos < data.keys.size();
    }

    public boolean hasMoreData()
    {
        return pos + 1 < data.keys.size();
    }

    public String getKey()
    {
        return data.keys.get(pos);
    }

    public Object getValue()
    {
        return data.values.get(pos);
    }

    public void insertAfter(String key, Object value)
    {
        pos++;
        data.keys.add(pos, key);
        data.values.add(pos, value);
    }

    public void destroy() {}
}
