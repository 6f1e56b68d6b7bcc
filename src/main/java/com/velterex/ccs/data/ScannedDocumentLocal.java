/*
 * Serializable record holding a Vector of DocumentInfo entries together with trip, driver,
 * file-name and serial-number fields and spare reserve slots.
 */
package com.velterex.ccs.data;

import java.io.Serializable;
import java.util.Vector;

public class ScannedDocumentLocal implements Serializable
{
	/**
	 * Kept fixed so that copies serialized earlier can still be read after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1113700434008676095L;

	// common
	public Vector<DocumentInfo>  mLocalDocumentList = new Vector<DocumentInfo>();	
	public int    TripID               = 0;
	public String DriverID             = "";
	public String DocumentObjFileName  = "";  
	public String SerialNumber         = "";
	public String reserveString        = "";
	public long   reserveLong          = 0L;
	public String reserveString1       = "";
	public long   reserveLong1         = 0L;


}
