/*
 * A checked exception that carries only an integer code, read back through getCode.
 */
package com.velterex.ccs.network;

class QuietException extends Exception
{
	private int code;
	
	public QuietException(int code)
	{
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
}
