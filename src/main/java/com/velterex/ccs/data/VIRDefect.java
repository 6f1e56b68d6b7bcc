/*
 * Serializable record of one vehicle inspection defect. It can be built empty, from explicit
 * values, as a copy of another defect, or from a server record hashtable that also prepares the
 * display text.
 */
package com.velterex.ccs.data;

import android.content.Context;

import com.velterex.ccs.R;
import com.velterex.ccs.utils.HashtableUtils;

import java.io.Serializable;
import java.util.Hashtable;

public class VIRDefect implements Serializable {
	public long id;
	public String remark;
	public int notDefect;
	public int repaired;
	public String code;
	public Object tag;
	
	public String VIRVehicleDefectID;
	public String VIRVehicleID;
	public String VIRDefectID;
	public long CreatedDateTime;
	public String defectType;
	public String defectName;
	public String defectFormatted;

	public VIRDefect() {
		// An id of -1 marks a defect with no id; the value constructors that take no id leave it
		// at 0.
		id = -1;
		code = "";
		notDefect = 0;
		repaired = 0;
	}
	
	public VIRDefect(String code, String remark, int repaired, int notDefect) {
		this.remark = remark;
		this.repaired = repaired;
		this.notDefect = notDefect;
		this.code = code;
	}
	
	public VIRDefect(long id, String code, String remark, int repaired, int notDefect, Object tag) {
		this.id = id;
		this.repaired = repaired;
		this.remark = remark;
		this.notDefect = notDefect;
		this.code = code;
		this.tag = tag;
	}
	
	/**
	 * Copies only the server ids, remark, flags, code and creation time; id, tag and the type,
	 * name and formatted text keep their default values.
	 */
	public VIRDefect(VIRDefect defect) {
		this.VIRVehicleID = defect.VIRVehicleID;
		this.VIRDefectID = defect.VIRDefectID;
		this.VIRVehicleDefectID = defect.VIRVehicleDefectID;
		this.remark = defect.remark;
		this.repaired = defect.repaired;
		this.notDefect = defect.notDefect;
		this.code = defect.code;
		this.CreatedDateTime = defect.CreatedDateTime;
	}
	
	public VIRDefect(Hashtable h, Context context) {
        code = HashtableUtils.safeGetStr(h, "DefectCode");
        defectName = HashtableUtils.safeGetStr(h, "DefectName");
        defectType = HashtableUtils.safeGetStr(h, "DefectType");
        // Any type that does not start with "M", including an empty one, gets the minor label.
        if (defectType.startsWith("M"))
        	defectType = context.getString(R.string.label_major);
        else
        	defectType = context.getString(R.string.label_minor);
        
        // For example, code "B12" gives "B12", a space, the localized type label, a newline, then
        // the defect name.
        defectFormatted = code + " " + defectType + "\n" + defectName;
        
        String repairRequired = HashtableUtils.safeGetStr(h, "RepairRequired");
        // A value of "1" sets both repaired and notDefect to 1; any other value sets both to 0.
        if (repairRequired.equalsIgnoreCase("1")) {
        	repaired = 1;
        	notDefect = 1;
        }
        else {
        	repaired = 0;
        	notDefect = 0;
        }
        
        remark = HashtableUtils.safeGetStr(h, "Notes");
        String strTime = HashtableUtils.safeGetStr(h, "CreatedDateTime");
        // An empty time leaves CreatedDateTime at 0; non-numeric text makes Long.parseLong throw
        // NumberFormatException out of the constructor.
        if (strTime.length() > 0)
        	CreatedDateTime= Long.parseLong(strTime) ;
        VIRDefectID = HashtableUtils.safeGetStr(h, "VIRDefectID");
        VIRVehicleID = HashtableUtils.safeGetStr(h, "VIRVehicleID");
        VIRVehicleDefectID = HashtableUtils.safeGetStr(h, "VIRVehicleDefectID");
	}
	
	/**
	 * Fixed so that serialized defects stay readable across compatible class changes.
	 */
	private static final long serialVersionUID = 1113799434508676095L;
}
