/*
 * Feeds a String to stream readers one char per read. A null source reads as empty.
 */
package com.velterex.ccstrack.utils;

import java.io.IOException;
import java.io.InputStream;

public class StringInputStream extends InputStream {
    int _pos;
    int _len;
    String _data;

    public StringInputStream(String src) {
        _data = src == null ? "" : src;
        _pos = 0;
    } // StringInputStream
    
    /**
     * Returns the whole char value, which may exceed 255, rather than a byte.
     */
    public int read() throws java.io.IOException {
        if (_pos >= _data.length())
            return -1;
        char res = _data.charAt(_pos);
        ++_pos;
        return res;
            
    }

    public void close() throws java.io.IOException {
    }


}
