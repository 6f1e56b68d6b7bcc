/*
 * Serializable holder for a list of image data strings and the report text, identifiers, driver
 * number and local file name that go with them.
 */
package com.velterex.ccs.data;

import java.io.Serializable;
import java.util.ArrayList;

public class LocalImageData implements Serializable{

	private static final long serialVersionUID = 1113799434508676095L;
	public ArrayList<String> mBitmapDataArray = new ArrayList<String>();
	public String reportTo = "";
	public String reportNotes = "";
	public String virID = "";
	public String imageID = "";
	public String timesheetID = "";
	public String tripID = "";
	public String driverNumber = "";
	public String localImageName = "";
} // end of LocalImageData class
