/*
 * An exception that carries only an integer code and no message.
 */
package com.velterex.ccstrack.net;

class QuietException extends Exception {
    
    private int code;
    
    public QuietException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
