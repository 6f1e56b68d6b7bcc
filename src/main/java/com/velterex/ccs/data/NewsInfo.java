/*
 * Serializable description of one news file: its name, title, type, upload date, size, saved and
 * temporary file names, download flag and start point, plus three reserved string and long slots.
 */
package com.velterex.ccs.data;

import java.io.Serializable;

public class NewsInfo implements Serializable{

	private static final long serialVersionUID = 1113799434508676095L;
	public String FileName = "";
	public String Title = "";
	public String Type = "";
	public String DateUpload = "";
	public String SavedFileName = "";
	public String SavedTempFileName = "";
	public String reservedString0 = "";
	public String reservedString1 = "";
	public String reservedString2 = "";
	public long reservedLong0 = 0;
	public long reservedLong1 = 0;
	public long reservedLong2 = 0;
	public long SizeInBytes = 0;
	public boolean isDownload = false;
	public long startPoint = 0;
} // end of NewsInfo class
