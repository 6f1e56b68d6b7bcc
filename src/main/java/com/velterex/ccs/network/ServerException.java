/*
 * Carries an HTTP status code and optional server message; a null message is stored as empty, and
 * the exception text reads like "HTTP status 404: Not Found".
 */
package com.velterex.ccs.network;

/** Exception which server reports via HTTP. */
public class ServerException extends Exception {
	private String _httpMessage;
	private int _httpCode;
	
	public ServerException(int httpCode, String httpMessage) {
		super("HTTP status "+httpCode+(httpMessage != null ? ": "+httpMessage : ""));
		_httpMessage = (httpMessage != null) ? httpMessage : "";
		_httpCode = httpCode;
	}

	public int getHttpCode() {
		return _httpCode;
	}

	public String getHttpMessage() {
		return _httpMessage;
	}
}
