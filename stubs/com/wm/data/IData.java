/*
 * Stand-in for the integration server's API: a pipeline document, an ordered list of key/value
 * entries read and written through IDataCursor.
 */
package com.wm.data;

public interface IData {

    IDataCursor getCursor();
}
