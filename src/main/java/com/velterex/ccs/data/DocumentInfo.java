/*
 * Serializable record of one document file: its name, send and failure flags, and sending start
 * time.
 */
package com.velterex.ccs.data;

import android.graphics.Bitmap;

import java.io.Serializable;

public class DocumentInfo implements Serializable
{
	private static final long serialVersionUID = 1113799434508676235L;
	public String FileName = "";
	/**
	 * Transient, so the image is never written out and comes back null after deserialization.
	 */
	public transient Bitmap DocumentImage = null;
	public boolean isSend = false;
	public boolean isFaild = false;
	public long StartSendingTime = 0;	
	public long reserveLong = 0;	
	public String reserveString = "";	
	public long reserveLong1 = 0;	
	public String reserveString1 = "";
}
