package com.velterex.ccstrack.net;

/**
 * Exception indicated server network or applications problem.
 */
public class ServerException extends Exception {
    private int _httpCode;
    private String _httpMessage;
    
    /**
     * The message reads "HTTP status 404: Not Found", or just "HTTP status 500" when the text is
     * null. getHttpMessage returns "" in place of null.
     */
    public ServerException(int httpCode, String httpMessage) {
        super("HTTP status "+httpCode+(httpMessage != null ? ": "+httpMessage : ""));
        this._httpMessage = httpMessage == null ? "" : httpMessage;
        this._httpCode = httpCode;
    }
    
    /**
     * Returns a HTTP status-code of server failure.
     */
    public int getHttpCode() {
        return _httpCode;
    }
    
    public String getHttpMessage() {
        return _httpMessage;
    }
}
